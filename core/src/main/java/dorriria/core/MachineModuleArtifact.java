/*
 * Presents a module artifact listed in the machine options as an Artifact.Module whose roots are
 * file paths read from those options. Existence is always reported as true, and deletion and both
 * subsume methods do nothing.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.core.impl.Exclude;
import dorriria.xml.MachineOptionsXml;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Module artifact provided by the machine; its files are listed in the
 * machine options and are always taken as present.
 */
class MachineModuleArtifact implements Artifact.Module {
    private final String artifact;
    private final ModuleC moduleC;
    private final MachineOptionsXml.Module module;
    
    MachineModuleArtifact(final String artifact, final ModuleC moduleC, final MachineOptionsXml.Module module) {
        this.artifact = artifact;
        this.moduleC = moduleC;
        this.module = module;
    }
    
    public String getName() {
        return this.artifact;
    }
    
    public File[] getRoots() {
        return this.getArtifactFiles().toArray(new File[this.getArtifactFiles().size()]);
    }
    
    public ElementC getElementC() {
        return this.moduleC;
    }
    
    public boolean exists() {
        return true;
    }
    
    public void delete() {
    }
    
    public void subsumeDependencies(final Scope scope) {
    }
    
    public void subsume(final ModuleReleaseArtifact subsumer, final Scope subsumerScope, final Exclude exclude) {
    }
    
    public Collection<File> getArtifactFiles() {
        final List<File> artifactFiles = new ArrayList<File>();
        // Every option artifact whose name equals this artifact adds files, so two matching
        // entries give both lists in order. The files value is split on commas without trimming.
        // For example, "a.jar,b.jar" gives two Files, and "a.jar, b.jar" keeps the leading space
        // in " b.jar".
        for (final MachineOptionsXml.Artifact a : this.module.artifacts) {
            if (a.name.equals(this.artifact)) {
                for (final String s : a.files.split(",")) {
                    artifactFiles.add(new File(s));
                }
            }
        }
        return artifactFiles;
    }
}
