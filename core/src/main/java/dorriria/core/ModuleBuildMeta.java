package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.xml.ModXml;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Build metadata of a module: the builders of module-build.xml.
 */
public class ModuleBuildMeta extends ElementBuildMeta {

	public ModuleBuildMeta(MetaDir dir) {
		super(dir);
	}

	/** Builder ids must be unique, since build contexts register builders by id. */
	@Override
	public void check() throws DorriRiaException {
		Set<String> ids = new HashSet<String>();
		for (ModXml.Builder b : expectBuildXml().builders) {
			if (b.id != null && !ids.add(b.id))
				throw DorriRiaException.newConfProblem("Duplicate builder id '" + b.id + "' in " + dir.getFile(getMetaType()));
		}
	}

	@Override
	public MetaType getMetaType() {
		return MetaType.MODULE_BUILD;
	}

	@Override
	public ModXml.DorririaModuleBuild expectBuildXml() {
		return (ModXml.DorririaModuleBuild) super.expectBuildXml();
	}

	/**
	 * Local keys are the builders' positions in the file, so they are the same whatever the
	 * configuration. Builders whose conf does not hold for subKey are left out.
	 */
	@Override
	public Map<Object, ? extends ModXml.Builder> getBuildDependencies(ConfKey subKey) throws DorriRiaException {
		List<ModXml.Builder> builders = expectBuildXml().builders;
		Map<Object, ModXml.Builder> r = new LinkedHashMap<Object, ModXml.Builder>(builders.size());
		for (int i = 0; i < builders.size(); i++) {
			ModXml.Builder b = builders.get(i);
			if (subKey == null || DorriRiaUtil.evaluateExpr(b.conf, subKey.conf))
				r.put(i, b);
		}
		return r;
	}
}
