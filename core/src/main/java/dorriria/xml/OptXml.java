package dorriria.xml;

import dorriria.api.common.ElementType;
import dorriria.base.DorriRiaException;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JAXB bindings of the release options file.
 */
public class OptXml {

	public static DorriRiaReleaseOptions deserialize(File file) throws DorriRiaException {
		return CmnXml.read(file, DorriRiaReleaseOptions.class);
	}

	/**
	 * Release options: option values (as on the command line), extra repositories and the
	 * selection of the elements to release.
	 */
	@XmlRootElement(name = "release-options")
	public static class DorriRiaReleaseOptions {
		@XmlElement(name = "option") private List<CmnXml.Property> optionList = new ArrayList<CmnXml.Property>();
		/** The option elements by name, in file order. */
		@XmlTransient public Map<String, String> options = new LinkedHashMap<String, String>();
		@XmlElement(name = "repository") public List<CmnXml.Repository> repositories = new ArrayList<CmnXml.Repository>();
		@XmlElement(name = "select") public List<Select> selects = new ArrayList<Select>();

		void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
			for (CmnXml.Property p : optionList) {
				options.put(p.name, p.value);
			}
		}
	}

	/**
	 * Selects elements to release. Nested selects inherit every attribute they do not set;
	 * name="*" selects all elements the source repository lists.
	 */
	public static class Select extends CmnXml.SelectWithSource {
		@XmlAttribute(name = "type") public ElementType elementType;
		@XmlAttribute public String artifact;
		@XmlAttribute public String confs;
		@XmlElement(name = "select") public List<Select> subSelects = new ArrayList<Select>();

		/**
		 * A new select with this one's values overridden by those set in other. The version is
		 * taken as a whole: from other if it sets any of tag, branch or revision. No sub-selects.
		 */
		public Select clone(Select other) {
			Select r = new Select();
			r.elementType = other.elementType != null ? other.elementType : elementType;
			r.source = other.source != null ? other.source : source;
			r.org = other.org != null ? other.org : org;
			r.name = other.name != null ? other.name : name;
			r.artifact = other.artifact != null ? other.artifact : artifact;
			r.confs = other.confs != null ? other.confs : confs;
			Select v = other.tag != null || other.branch != null || other.revision != null ? other : this;
			r.tag = v.tag;
			r.branch = v.branch;
			r.revision = v.revision;
			return r;
		}
	}
}
