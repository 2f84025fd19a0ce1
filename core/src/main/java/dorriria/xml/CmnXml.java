package dorriria.xml;

import dorriria.base.DorriRiaException;
import dorriria.version.DorriRiaVersion;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JAXB bindings shared by all DorriRia XML files, and reading of those files.
 */
public class CmnXml {

	private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<Class<?>, JAXBContext>();

	private static JAXBContext context(Class<?> rootType) throws JAXBException {
		JAXBContext c = CONTEXTS.get(rootType);
		if (c == null) {
			// JAXB finds its implementation through the context loader; ours lives in the core loader.
			Thread thread = Thread.currentThread();
			ClassLoader before = thread.getContextClassLoader();
			thread.setContextClassLoader(CmnXml.class.getClassLoader());
			try {
				c = JAXBContext.newInstance(rootType);
			} finally {
				thread.setContextClassLoader(before);
			}
			CONTEXTS.put(rootType, c);
		}
		return c;
	}

	/**
	 * Unmarshals a file whose root element is that of rootType. Unknown elements and bad values
	 * are configuration problems, reported with the file path.
	 */
	public static <T> T read(File file, Class<T> rootType) throws DorriRiaException {
		try {
			Unmarshaller u = context(rootType).createUnmarshaller();
			u.setEventHandler(event -> false);
			return rootType.cast(u.unmarshal(file));
		} catch (JAXBException e) {
			throw DorriRiaException.newConfProblem("Cannot read " + file.getPath() + ": " + e);
		}
	}

	/**
	 * Base of everything that names a version: a tag, a branch and/or a revision (null when not set).
	 */
	@XmlTransient
	public static class Versioned {
		@XmlAttribute public String tag;
		@XmlAttribute public String branch;
		@XmlAttribute public String revision;
	}

	/**
	 * Common part of the meta files: repositories and usings that set up the element's context, and
	 * the configurations of the element.
	 */
	@XmlTransient
	public static class DorriRiaRoot {
		/** Format version of the file, "0.8" when absent. */
		@XmlAttribute public String dorriria = "0.8";
		@XmlElement(name = "repository") public List<Repository> repositories = new ArrayList<Repository>();
		@XmlElement(name = "using") public List<Using> usings = new ArrayList<Using>();
		@XmlElement(name = "configuration") public List<Configuration> configurations = new ArrayList<Configuration>();

		/** E.g. "0.7" gives DorriRiaVersion._0_7. */
		public DorriRiaVersion getDorriRiaVersion() {
			return DorriRiaVersion.valueOf("_" + dorriria.replace('.', '_'));
		}
	}

	/**
	 * The home's settings.xml: repositories known to every context and named properties.
	 */
	@XmlRootElement(name = "settings")
	public static class Settings {
		@XmlElement(name = "repository") public List<Repository> repositories = new ArrayList<Repository>();
		@XmlElement(name = "property") public List<Property> properties = new ArrayList<Property>();
	}

	public static class Property {
		@XmlAttribute public String name;
		@XmlAttribute public String value;
	}

	/**
	 * A repository, either defined by type and url or derived (ref) from another named repository.
	 * Org and version are the defaults for elements taken from it.
	 */
	public static class Repository extends Versioned {
		@XmlAttribute public String name;
		@XmlAttribute public String ref;
		@XmlAttribute public String type;
		@XmlAttribute public String url;
		@XmlAttribute public String org;

		/** Null when valid, otherwise what is wrong. */
		public String validate() {
			if (name == null)
				return "'name' not set";
			if (ref == null && url == null)
				return "'url' or 'ref' must be set for repository " + name;
			if (ref != null && (url != null || type != null))
				return "'ref' cannot be combined with 'url' or 'type' for repository " + name;
			return null;
		}
	}

	/**
	 * Selects an element by source (a repository name, or "local", "system", "machine"), org, name
	 * and version.
	 */
	@XmlTransient
	public static class SelectWithSource extends Versioned {
		@XmlAttribute public String source;
		@XmlAttribute public String org;
		@XmlAttribute public String name;

		@Override
		public String toString() {
			return "source=" + source + " org=" + org + " name=" + name
					+ " tag=" + tag + " branch=" + branch + " revision=" + revision;
		}
	}

	@XmlTransient
	public static class SelectWithConf extends SelectWithSource {
		@XmlAttribute public String confMapping;
	}

	/**
	 * A build plugin (builder or assembler): either a reference (refid) to a plugin declared by id
	 * in the main meta file, or a module selected by source, org and name. Properties parameterize it.
	 */
	@XmlTransient
	public static class SelectBuildPlugin extends SelectWithConf {
		@XmlAttribute public String id;
		@XmlAttribute public String refid;
		@XmlElement(name = "property") public List<Property> propertiesList = new ArrayList<Property>();
	}

	/**
	 * Uses the context of another element: its main context, or with build="true" its build context.
	 */
	public static class Using extends SelectWithSource {
		@XmlAttribute public boolean build;

		public boolean isBuild() {
			return build;
		}
	}

	public static class Configuration {
		@XmlAttribute public String name;
		@XmlAttribute public String includes;
		@XmlAttribute public String excludes;
		@XmlAttribute public boolean alias;
	}

	/**
	 * Excludes the elements matching org and name (a regular expression), optionally at a version.
	 */
	public static class Exclude extends Versioned {
		@XmlAttribute public String org;
		@XmlAttribute public String name;
	}
}
