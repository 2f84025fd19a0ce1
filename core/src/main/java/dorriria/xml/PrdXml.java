package dorriria.xml;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB bindings of the product meta files: product.xml and product-assembly.xml.
 */
public class PrdXml {

	/**
	 * product.xml: the product's artifacts (release types).
	 */
	@XmlRootElement(name = "product")
	public static class DorririaProduct extends CmnXml.DorriRiaRoot {
		@XmlElement(name = "artifact") public List<Artifact> artifacts = new ArrayList<Artifact>();
	}

	public static class Artifact {
		@XmlAttribute public String name;
	}

	/**
	 * product-assembly.xml: named targets, each a tree of assemblers, sub-products and module
	 * selections.
	 */
	@XmlRootElement(name = "product-assembly")
	public static class DorririaProductAssembly extends CmnXml.DorriRiaRoot {
		@XmlElement(name = "target") public List<Target> targets = new ArrayList<Target>();
	}

	/**
	 * Members of an assembly group, visited in this order: ref attribute, refs, assemblers,
	 * products, module selections, ifs.
	 */
	public static class AssemblyGroup {
		@XmlAttribute public String ref;
		@XmlElement(name = "ref") public List<Ref> refs = new ArrayList<Ref>();
		@XmlElement(name = "assembler") public List<Assembler> assemblers = new ArrayList<Assembler>();
		@XmlElement(name = "product") public List<Product> products = new ArrayList<Product>();
		@XmlElement(name = "modules") public List<ModuleSelection> moduleSelections = new ArrayList<ModuleSelection>();
		@XmlElement(name = "if") public List<If> ifs = new ArrayList<If>();

		public int count() {
			return (ref == null ? 0 : 1) + refs.size() + assemblers.size() + products.size()
					+ moduleSelections.size() + ifs.size();
		}
	}

	public static class Target extends AssemblyGroup {
		@XmlAttribute public String name;
	}

	/** Refers to a target by name. */
	public static class Ref {
		@XmlAttribute public String name;
	}

	/** An assembler run on its inputs. */
	public static class Assembler extends CmnXml.SelectBuildPlugin {
		@XmlElement(name = "input") public List<Input> inputList = new ArrayList<Input>();
	}

	/** An assembler input, named so the assembler can tell its inputs apart. */
	public static class Input extends AssemblyGroup {
		@XmlAttribute public String name;

		/** The path of this input's subtree, beside (not inside) the assembler's path. */
		public String appendToPath(String path) {
			return path + "." + (name == null ? "anonymous" : name);
		}
	}

	/** Picks the then or else group by evaluating cond against the configuration. */
	public static class If {
		@XmlAttribute public String cond;
		public AssemblyGroup then = new AssemblyGroup();
		@XmlElement(name = "else") public AssemblyGroup else_ = new AssemblyGroup();
	}

	/** The artifact of a sub-product, included when conf matches. */
	public static class Product extends CmnXml.SelectWithConf {
		@XmlAttribute public String conf;
		@XmlAttribute public String artifact;
	}

	/**
	 * The artifacts (comma-separated types) of the included modules, and of their dependencies, for
	 * the confs the group mapping gives.
	 */
	public static class ModuleSelection {
		@XmlAttribute public String confMapping;
		@XmlAttribute public String artifact = "java_classes.jar";
		@XmlElement(name = "include") public List<Include> includes = new ArrayList<Include>();
		@XmlElement(name = "our-module") public OurModule ourModule;
		@XmlElement(name = "exclude") public List<CmnXml.Exclude> excludes = new ArrayList<CmnXml.Exclude>();
	}

	/** Includes the product's own module (same org, name and version). */
	public static class OurModule {
		@XmlAttribute public String confMapping;
		@XmlAttribute public String conf;
		@XmlAttribute public boolean dependencies = true;
	}

	/** A module of a module selection, with its dependencies unless dependencies="false". */
	public static class Include extends CmnXml.SelectWithConf {
		@XmlAttribute public String conf;
		@XmlAttribute public boolean dependencies = true;
	}
}
