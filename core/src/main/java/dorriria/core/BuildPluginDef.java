package dorriria.core;

import dorriria.api.plugin.AbstractPropertyMap;
import dorriria.api.plugin.IPropertyMap;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMap;
import dorriria.core.conf.ConfMapping;
import dorriria.core.impl.ConfKey;
import dorriria.xml.CmnXml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A build plugin (builder or assembler) as used by an element: the plugin module, the mapping
 * from the element's confs to the plugin's, and the properties passed to the plugin.
 */
public abstract class BuildPluginDef {

	final Module module;
	final ConfMapping mapping;
	final List<CmnXml.Property> props;

	BuildPluginDef(Module module, ConfMapping mapping, List props) {
		this.module = module;
		this.mapping = mapping;
		this.props = props;
	}

	/**
	 * @return a definition of the same class and plugin with this mapping, whose properties are
	 *   this definition's followed by props, so that props override them.
	 */
	public abstract BuildPluginDef clone(ConfMapping mapping, List props);

	List<CmnXml.Property> withProps(List props) {
		List<CmnXml.Property> r = new ArrayList<CmnXml.Property>(this.props);
		r.addAll(props);
		return r;
	}

	/** @return the plugin module's C part for the element confs conf, mapped by this definition. */
	ModuleC getPluginC(ConfMap conf) throws DorriRiaException {
		return (ModuleC) module.getCPart(new ConfKey(mapping.evaluate(conf)));
	}

	/** @return the properties by name; of properties with the same name, the last one wins. */
	IPropertyMap newPropertyMap() {
		final Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (CmnXml.Property p : props) {
			map.put(p.name, p.value);
		}
		return new AbstractPropertyMap() {
			public Object get(String key) {
				return map.get(key);
			}

			public Iterable<String> listKeys() {
				return map.keySet();
			}
		};
	}
}
