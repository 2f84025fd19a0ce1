package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.base.MetaType;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.KeyE;
import dorriria.xml.MachineOptionsXml;
import dorriria.xml.ModXml;

import java.io.File;

/**
 * Meta of a module the machine provides, as listed in the machine options. It is external, has
 * no meta directory, and declares one artifact per listed artifact, whose releases are the
 * listed files.
 */
class MachineModuleMeta extends ElementMeta<ModXml.DorririaModule> {

	private final MachineOptionsXml.Module module;

	MachineModuleMeta(KeyE key, MachineOptionsXml.Module module) {
		super(key, null, ElementNature.external, DorriRiaMode.library, MetaType.MODULE, moduleXml(module));
		this.module = module;
	}

	/** @return a module XML declaring the machine module's artifacts and no dependencies. */
	private static ModXml.DorririaModule moduleXml(MachineOptionsXml.Module module) {
		ModXml.DorririaModule xml = new ModXml.DorririaModule();
		for (MachineOptionsXml.Artifact a : module.artifacts) {
			ModXml.Artifact artifact = new ModXml.Artifact();
			artifact.name = a.name;
			xml.artifacts.add(artifact);
		}
		return xml;
	}

	@Override
	public Artifact.Module newModuleRelease(ModuleC moduleC, String artifact, String filepart, Scope scope, File releaseConfDir) {
		return new MachineModuleArtifact(artifact, moduleC, module);
	}
}
