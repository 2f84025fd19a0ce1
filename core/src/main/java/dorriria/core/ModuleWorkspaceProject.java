/*
 * Presents a module as a workspace (IDE) project: it answers dependency questions for IDE setup
 * and builds, and generates the Eclipse project through the module's builders. Most queries take
 * the module's ModuleDeps for a scope and walk it with doDeepGather, where a gatherer collects
 * files or workspace projects and RecurseRule objects decide which dependencies to descend into or
 * take. Workspace dependencies are resolved to the gen and src folders inside their own projects
 * rather than gathered as files. setup calls init on the EclipseProject, runs the builders when
 * the module is built from source, then calls commit; unsetup deletes the gen folder and
 * .classpath.
 */
package dorriria.core;

import dorriria.api.IArtifact;
import dorriria.api.IEBuild;
import dorriria.api.IGenConfArgument;
import dorriria.api.IModuleBuildProject;
import dorriria.api.IModuleProject;
import dorriria.api.IModuleWorkspaceProject;
import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;
import dorriria.api.eclipse.IEclipseProject;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IPropertyMap;
import dorriria.base.DorriRiaException;
import dorriria.compat.IModuleProjectInCompat;
import dorriria.core.impl.Exclude;
import dorriria.eclipse.EclipseProject;
import dorriria.util.FileUtil;
import dorriria.util.IOUtil;
import dorriria.util.ObjectUtil;
import dorriria.util.tuple.Pair;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ModuleWorkspaceProject extends WorkspaceElementProject<Module> implements IModuleWorkspaceProject, IModuleBuildProject, IModuleProjectInCompat {

    /**
     * The ElementC passed in must be a ModuleC because it is cast. The fields are set in this
     * order because module comes from moduleC and helper comes from module. The EclipseProject
     * receives this instance before the constructor has finished.
     */
    public ModuleWorkspaceProject(ElementC<Module> eC) {
        super(eC);
        moduleC = (ModuleC) eC;
        module = moduleC.element;
        helper = module.getProjectHelper();
        this.eclipseProject = new EclipseProject(this);
    }

    public final Module module;
    public final ModuleC moduleC;
    private final ModuleProjectHelper helper;
    private final EclipseProject eclipseProject;

    @Override
    public ModuleC getCPart() { return (ModuleC) super.getCPart(); }

    public File getSrcDirectory(Scope scope, String artifactType) { return helper.getSrcDirectory(scope, artifactType); }

    public String getArtifactPath(String kind, Scope scope, String artifact) {
        return helper.getSrcFolder(kind, scope, artifact);
    }

    public Collection<File> getCheckedInArtifacts(Scope scope, String artifact) {
        return ModuleProjectHelper.getCheckedInArtifacts(this.elementC, scope, artifact);
    }

    public String getJavaVersion() {
        return helper.getJavaVersion();
    }

    public IElementKey getKey() {
        return module.key;
    }

	public Collection<String> getLoadGroups(Scope scope) {
        return this.moduleC.getDependencies(scope).getLoadGroups();
	}

     /**
     * Retrieve the build dependencies
     * */
	public Collection<File> getBuildDependencies(Scope scope, String artifactType) {
        ModuleDeps.GathererOfFiles gatherer = new ModuleDeps.GathererOfFiles(true, artifactType);
        ModuleDeps deps = (ModuleDeps) (this.elementC.getDependencies(scope));
        // recursive search, used to include all dependent artifacts.
        deps.doDeepGather(gatherer,
                new ModuleDeps.RecurseRule() {
                    // Returning true skips a dependency during the deep gather. Here workspace
                    // projects and loadgroup members are skipped, and the artifacts of the
                    // workspace projects are added afterwards by addWorkspaceArtifacts.
                    @Override public boolean ignore(ModuleDeps.ModuleDep md) {
                        if(md.isWorkspace()) {
                            return true;
                        }
                        if(md.loadgroup != null) {
                            return true;
                        }
                        return false;
                    }
                }, Exclude.NONE);
        Collection<File> r = gatherer.files;
        // Appends the workspace projects' gen and src artifacts to the gathered files, so the
        // caller gets both in one collection.
        addWorkspaceArtifacts(r, scope, artifactType);
        return r;
    }

    /**
     * Adds the MAIN-scope folder of the given kind (gen or src) for the artifact inside project p,
     * only when it exists on disk, so a project without such a folder contributes nothing.
     */
    private void addWorkspaceArtifacts(Collection<File> r, String kind, String artifact, ModuleWorkspaceProject p) {
        String path = p.getArtifactPath(kind, Scope.MAIN, artifact);
        File f = p.getProjectFile(path);
        if(f.exists()) {
            r.add(f);
        }
    }

    /**
     * For each workspace dependency, adds its gen folder before its src folder, then recurses into
     * that project's own MAIN-scope workspace dependencies so transitive workspace projects are
     * covered. Each dependency must be a ModuleWorkspaceProject, since it is cast.
     */
    private void addWorkspaceArtifacts(Collection<File> r, Scope scope, String artifact) {
        Collection<IModuleWorkspaceProject> projects = this.getWorkspaceDependencies(scope);
        for(IModuleWorkspaceProject ip : projects) {
            ModuleWorkspaceProject p = (ModuleWorkspaceProject) ip;
            addWorkspaceArtifacts(r, "gen", artifact, p);
            addWorkspaceArtifacts(r, "src", artifact, p);
            p.addWorkspaceArtifacts(r, Scope.MAIN, artifact);
        }
    }

	/**
	 * This method and getCorespondingBuildDependency make the same helper call with the same
	 * arguments.
	 */
	public File getCorespondingArtifactDependency(Scope scope, String artifactType,
			File artifact) {
        return ModuleProjectHelper.getCorespondingBuildDependency(this, scope, artifactType, artifact);
	}

	public File getCorespondingBuildDependency(Scope scope, String artifactType,
			File artifact) {
        return ModuleProjectHelper.getCorespondingBuildDependency(this, scope, artifactType, artifact);
	}

    private String getSrcPath(boolean gen, Scope scope, String type) {
        return helper.getSrcFolder(gen, scope, type);
    }

    /**
     * The workspace view has no release artifact; every call throws UnsupportedOperationException.
     */
    public ModuleReleaseArtifact getModuleRelease() { throw new UnsupportedOperationException(); }

    public void addIgnores(String...patterns) { module.addIgnores(patterns); }

    public IEclipseProject asEclipseProject() { return eclipseProject; }

    public String filePrefix() {
       return null;
    }

    /**
     * Scopes each Eclipse builder is run for, in this order; MAIN must come first because
     * isFirstCall is true only for the scope at index 0.
     */
    private final static Scope[] CALL_ORDER = { Scope.MAIN, Scope.TEST, Scope.POKE };

    /**
     * Configures the module's builder chain and splits it with getBuildersForEclipse. Builders in
     * the first collection are run with arguments pointing at gen folders, and those in the second
     * may write Eclipse project settings.
     */
    private void setupBuilders() throws DorriRiaException, BuildPluginException {
        final DorriRia dorriria = this.module.dorriria;
        BuilderChain chain = this.getCPart().configureAndParameterizeBuilderChain();
        Pair<Collection<BuilderInstance>, Collection<BuilderInstance>> builders = chain.getBuildersForEclipse();
        for(final BuilderInstance b : builders.a) {
            for(Scope s : CALL_ORDER) {
                // Each builder is called once per scope with a non-build argument whose export
                // directory is that scope's gen folder inside the project directory; asking this
                // argument for an intermediate directory throws.
                ModuleProjectHelper.AbstractBuilderArgument arg = new ModuleProjectHelper.AbstractBuilderArgument(this, s, b) {
                    public boolean isBuild() { return false; }
                    public boolean isFirstCall() { if(scope == CALL_ORDER[0]) return true; return false; }
                    @Override public File getExportDirectory(String artifactType) {
                        return getGenDirectory(artifactType);
                    }
                    public File getGenDirectory(String artifactType) {
                        return new File(module.getProjectDirectory(), getSrcPath(true, getScope(), artifactType));                }
                    public File getIntermediateDir(String uniquePath) { throw new UnsupportedOperationException(); }
                    public IModuleBuildProject getModuleBuildProject() { return ModuleWorkspaceProject.this; }
                    public File getOutputArtifact(String artifactType, boolean alwaysNamed) {
                        File export = getExportDirectory(artifactType);
                        // With alwaysNamed the output is a file in the gen folder named filePrefix
                        // plus the artifact type's suffix: a prefix of core and a suffix of jar
                        // give core.jar, and with no suffix the bare prefix is used. Without
                        // alwaysNamed the folder itself is returned.
                        if(alwaysNamed) {
                            String suffix = FileUtil.fileSuffix(artifactType);
                            String fileName = this.filePrefix;
                            if(suffix != null) {
                                fileName += "." + suffix;
                            }
                            return new File(export, fileName);
                        }
                        return export;
                    }
                };
                b.build(arg);
            }
        }

        for(final BuilderInstance b : builders.b) {
            // Only builders that report an Eclipse nature generate project settings. Each one gets
            // its own property map and a sub-logger named Eclipse/ followed by the builder name.
            if(b.hasEclipseNature()) {
                b.generateEclipseProjectSettings(new IGenConfArgument() {
                    public IModuleWorkspaceProject getModuleWorkspaceProject() { return ModuleWorkspaceProject.this; }
                    public ILogger getLogger() { return dorriria.logger.newSubLogger("Eclipse/" + b.name()); }
                    public IEBuild getDorriRia() { return dorriria; }
                    public IPropertyMap getPropertyMap() { return b.props; }
                });
            }
        }
    }

    @Override public void setup() throws Exception {
        super.setup();
        // init must come before the builders and commit after them; commit is reached only if
        // setupBuilders returns normally.
        eclipseProject.init();
        if(module.isSourceWithBuild()) {
            setupBuilders();
        }
        eclipseProject.commit();
    }

    @Override
    public void unsetup() throws Exception {
        super.unsetup();
        // Removes the generated gen folder and the .classpath file from the project folder.
        FileUtil.deleteDir(module.PROJECT.getFile("gen"));
        module.PROJECT.getFile(".classpath").delete();
    }

    public String readProjectFile(String path) throws IOException {
        return IOUtil.fileToString(getProjectFile(path));
    }

    public void writeProjectFile(String path, String text) throws IOException {
        IOUtil.stringToFile(text, getProjectFile(path));
    }

    public File getReleaseSubDir() { return null; }

    /**
     * Direct dependencies that have no Eclipse project and are not subsumed, returned as build
     * projects. The LinkedHashSet keeps declaration order and drops duplicates.
     */
    public Collection getReleasedDependencies(Scope scope) {
        Collection r = new LinkedHashSet();
        for(ModuleDeps.ModuleDep pd : ((ModuleC) elementC).getDependencies(scope).getModuleDeps()) {
            if(pd.moduleC.eclipse == null && (!pd.subsumed)) {
                r.add(pd.moduleC.getOrCreateBuildProject());
            }
        }
        return r;
    }

	/**
	 * The Eclipse check comes first, so a subsumed dependency that has an Eclipse project is still
	 * returned; only subsumed ones without an Eclipse project are skipped.
	 */
	public Collection<IModuleProject> getProjectDependencies(Scope scope) {
		Collection<IModuleProject> r = new LinkedHashSet<IModuleProject>();
		for(ModuleDeps.ModuleDep dep : ((ModuleC) elementC).getDependencies(scope).getModuleDeps()) {
			if(dep.moduleC.eclipse != null) {
				r.add((IModuleProject) dep.moduleC.eclipse);
			} else if(dep.subsumed) {
				// placed in jar, fine...
			} else {
				r.add((IModuleProject) dep.moduleC.getOrCreateBuildProject());
			}
		}
		return r;
	}

	/**
	 * Gathers MAIN-scope artifact files over the whole dependency tree. The continue rule defers
	 * to DEFAULT_CONT, and recursion skips only loadgroup members, so unlike getBuildDependencies
	 * this also walks workspace projects.
	 */
	public Collection<File> getBuildArtifactDependencies(String artifactType) {
        ModuleDeps deps = (ModuleDeps) this.elementC.getDependencies(Scope.MAIN);
        ModuleDeps.GathererOfFiles gatherer = new ModuleDeps.GathererOfFiles(true, artifactType);
        gatherer.setContinueRule(new ModuleDeps.RecurseRule() {
            @Override public boolean ignore(ModuleDeps.ModuleDep md) {
                return DEFAULT_CONT.ignore(md);
            }
        });
        deps.doDeepGather(gatherer,
                new ModuleDeps.RecurseRule() {
                    @Override public boolean ignore(ModuleDeps.ModuleDep md) {
                        if(md.loadgroup != null) {
                            return true;
                        }
                        return false;
                    }
                }, Exclude.NONE);
        return gatherer.files;
	}


    /**
     * Looks only at direct dependencies: a workspace dependency is returned as its Eclipse project
     * when its loadgroup matches the argument, compared through ObjectUtil.areEqual.
     */
    public Collection<IModuleWorkspaceProject> getIDESetupProjectDependencies(Scope scope, String loadgroup) {
        Set<IModuleWorkspaceProject> r = new LinkedHashSet<IModuleWorkspaceProject>();
        for(ModuleDeps.ModuleDep pd : moduleC.getDependencies(scope).getModuleDeps()) {
            if(pd.isWorkspace() && ObjectUtil.areEqual(pd.loadgroup, loadgroup)) {
                r.add((IModuleWorkspaceProject) (pd.moduleC.eclipse));
            }
        }
        return r;
    }

    /**
     * Collects the non-workspace artifact files of one loadgroup. Recursion skips members of other
     * loadgroups as well as workspace projects, and both rules refuse to use workspace
     * dependencies.
     */
    public Collection<File> getIDESetupArtifactDependencies(Scope scope, final String loadgroup, String artifactType) {
        ModuleDeps deps = (ModuleDeps) this.elementC.getDependencies(scope);
        ModuleDeps.GathererOfFiles gatherer = new ModuleDeps.GathererOfFiles(true, artifactType);
        gatherer.setContinueRule(new ModuleDeps.RecurseRule() {
            @Override public boolean ignore(ModuleDeps.ModuleDep md) {
                return DEFAULT_CONT.ignore(md);
            }
            @Override public boolean use(ModuleDeps.ModuleDep md) {
                if(md.isWorkspace()) {
                    return false;
                }
                return true;
            }
        });
        deps.doDeepGather(gatherer, new ModuleDeps.RecurseRule() {
            @Override public boolean ignore(ModuleDeps.ModuleDep md) {
                if(!ObjectUtil.areEqual(loadgroup, md.loadgroup)) {
                    return true;
                }
                if(md.isWorkspace()) {
                    return true;
                }
                return false;
            }
            @Override public boolean use(ModuleDeps.ModuleDep md) {
                if(md.isWorkspace()) {
                    return false;
                }
                return true;
            }
        }, Exclude.NONE);
        return gatherer.files;
    }

    /**
     * Passes a null loadgroup, so only workspace dependencies whose loadgroup equals null are
     * returned.
     */
    public Collection<IModuleWorkspaceProject> getWorkspaceDependencies(Scope scope) {
        return getIDESetupProjectDependencies(scope, null);
    }

    public Collection<File> getDependencyArtifacts(String loadgroup, String artifactType) {
        // The files of the loadgroup; its workspace projects are those of getDependencyProjects.
        return getIDESetupArtifactDependencies(Scope.MAIN, loadgroup, artifactType);
    }

    /**
     * Deep-gathers the workspace projects of one MAIN-scope loadgroup, skipping dependencies of
     * other loadgroups, subsumed dependencies and non-workspace dependencies.
     */
    public Collection<IModuleWorkspaceProject> getDependencyProjects(final String loadgroup, String artifact) {
        ModuleDeps deps = (ModuleDeps) this.elementC.getDependencies(Scope.MAIN);
        ModuleDeps.GathererOfWSProjects gatherer = new ModuleDeps.GathererOfWSProjects();
        deps.doDeepGather(gatherer, new ModuleDeps.RecurseRule() {
            @Override public boolean ignore(ModuleDeps.ModuleDep md) {
                if(!ObjectUtil.areEqual(loadgroup, md.loadgroup)) {
                    return true;
                }
                if(md.subsumed) {
                    return true;
                }
                if(!md.isWorkspace()) {
                    return true;
                }
                return false;
            }
        }, Exclude.NONE);
        return gatherer.projects;
    }

    public IArtifact getProductArtifactDependency(String role) {
        return moduleC.getDependencies(Scope.MAIN).getProduct(role);
    }

}
