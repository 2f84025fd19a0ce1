package dorriria.xml;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB bindings of the module meta files: module.xml, module-build.xml and build-plugin.xml.
 */
public class ModXml {

	/**
	 * module.xml: the module's artifacts (release types) and dependencies.
	 */
	@XmlRootElement(name = "module")
	public static class DorririaModule extends CmnXml.DorriRiaRoot {
		/** Java version the module is written for, e.g. "17"; absent means that of the running java. */
		@XmlAttribute public String java;
		@XmlElement(name = "artifact") public List<Artifact> artifacts = new ArrayList<Artifact>();
		public Dependencies dependencies = new Dependencies();
	}

	/**
	 * module-build.xml: the builders run in order to build the module.
	 */
	@XmlRootElement(name = "module-build")
	public static class DorririaModuleBuild extends CmnXml.DorriRiaRoot {
		@XmlElement(name = "builder") public List<Builder> builders = new ArrayList<Builder>();
	}

	/**
	 * build-plugin.xml: declares the module as a plugin of a type (builder, assembler, repo, compat),
	 * its class and, for builders, the inputs and outputs it works on (inputs absent: the outputs of
	 * the previous builders).
	 */
	@XmlRootElement(name = "build-plugin")
	public static class BuildPlugin {
		@XmlAttribute public String type;
		@XmlAttribute(name = "class") public String pluginClass;
		@XmlElement(name = "input") public List<String> inputs;
		@XmlElement(name = "output") public List<String> outputs = new ArrayList<String>();
	}

	/** A release type of the module, e.g. "java_classes.jar". */
	public static class Artifact {
		@XmlAttribute public String name;
	}

	public static class Dependencies {
		@XmlElement(name = "module") public List<Dependency> modules = new ArrayList<Dependency>();
		@XmlElement(name = "product") public List<Product> products = new ArrayList<Product>();
		@XmlElement(name = "checkedin") public List<CheckedIn> checkedIns = new ArrayList<CheckedIn>();
		@XmlElement(name = "system") public List<System> systems = new ArrayList<System>();
	}

	/**
	 * A module dependency in a scope, for the confs matching conf. A subsumed dependency is
	 * contained in the module's release.
	 */
	public static class Dependency extends CmnXml.SelectWithConf {
		@XmlAttribute public String scope;
		@XmlAttribute public String conf;
		@XmlAttribute public boolean subsumed;
		@XmlAttribute public String loadgroup;
		@XmlElement(name = "exclude") public List<CmnXml.Exclude> excludes = new ArrayList<CmnXml.Exclude>();
	}

	/** A product dependency: the product's artifact is available to the builders under role. */
	public static class Product extends CmnXml.SelectWithConf {
		@XmlAttribute public String conf;
		@XmlAttribute public String role;
		@XmlAttribute public String artifact;
	}

	/** A file checked in with the module sources. */
	public static class CheckedIn {
		@XmlAttribute public String scope;
		@XmlAttribute public String conf;
		@XmlAttribute public String name;
		@XmlAttribute public String type;
	}

	/** A library provided by the system. */
	public static class System {
		@XmlAttribute public String scope;
		@XmlAttribute public String conf;
		@XmlAttribute public String name;
		@XmlAttribute public String tag;
	}

	/** A builder, run for the confs matching conf. */
	public static class Builder extends CmnXml.SelectBuildPlugin {
		@XmlAttribute public String conf;
	}
}
