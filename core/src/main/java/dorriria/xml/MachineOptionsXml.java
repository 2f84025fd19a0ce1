package dorriria.xml;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB binding of the home's machine-options.xml: modules provided by the machine (source "machine")
 * with the files of each of their artifacts.
 */
@XmlRootElement(name = "machine-options")
public class MachineOptionsXml {

	@XmlElement(name = "module") public List<Module> modules = new ArrayList<Module>();

	public static class Module {
		@XmlAttribute public String org;
		@XmlAttribute public String name;
		@XmlElement(name = "artifact") public List<Artifact> artifacts = new ArrayList<Artifact>();
	}

	/** An artifact (release type) of a machine module and its comma-separated file paths. */
	public static class Artifact {
		@XmlAttribute public String name;
		@XmlAttribute public String files;
	}
}
