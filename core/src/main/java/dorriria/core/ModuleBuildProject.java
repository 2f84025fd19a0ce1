/*
 * Builds one configuration of a module: it gives builders the module's sources, dependencies and
 * release locations, and runs the module's builder chain. buildRun creates the release directory
 * and has each release subsume its MAIN dependencies. It then builds the chain, and for each
 * builder it creates an argument that maps the gen, export and intermediate paths, logs the
 * builder's properties and calls build. Afterwards it copies each MAIN source artifact type that
 * the module also releases into its export directory. Dependency queries walk the ModuleDeps graph
 * held by the ModuleC, using a gatherer and a recurse rule that decides which dependencies are
 * skipped.
 */
package dorriria.core;

import dorriria.api.IArtifact;
import dorriria.api.IModuleBuildProject;
import dorriria.api.IModuleProject;
import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IPropertyMap;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.compat.IModuleProjectInCompat;
import dorriria.core.ModuleDeps.GathererOfFiles;
import dorriria.core.ModuleDeps.ModuleDep;
import dorriria.core.ModuleDeps.RecurseRule;
import dorriria.core.ModuleProjectHelper.AbstractBuilderArgument;
import dorriria.core.impl.Exclude;
import dorriria.util.FileUtil;
import dorriria.util.ObjectUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * {@link IModuleBuildProject} implementation for building a {@link Module} instance.
 */
public class ModuleBuildProject extends BuildProject<Module> implements IModuleBuildProject, IModuleProjectInCompat {

    public String getJavaVersion() {
        return helper.getJavaVersion();
    }

    public boolean isWorkspace() {
        return getPart().isWorkspace();
    }

    public File getSrcDirectory(final Scope s, final String artifactType) {
        return helper.getSrcDirectory(s, artifactType);
    }

    public IElementKey getKey() {
        return module.key;
    }

    public Collection<File> getCheckedInArtifacts(final Scope s, final String artifactType) {
        return ModuleProjectHelper.getCheckedInArtifacts(elementC, s, artifactType);
    }

    public String filePrefix() {
        // The key's full name and version, followed by the selected configuration's file trailing
        // part; getOutputArtifact uses it as the file name of grouped artifacts.
        return getKey().fullnameAndVersion() + getConfigurationSelected().asFileTrailingPart();
    }

    public ModuleBuildMeta getMETA() {
        return module.getProject().getMETA();
    }

    private final Module module;
    private final ModuleC moduleC;
    private final ModuleProjectHelper helper;

    /**
     * The ElementC passed in must be a ModuleC, or the cast fails; the helper is the one the
     * module itself holds.
     */
    public ModuleBuildProject(final ElementC<Module> ec) {
        super(ec);
        this.module = ec.getPart();
        this.moduleC = (ModuleC)ec;
        helper = module.getProjectHelper();
    }

    public Collection<String> getLoadGroups(final Scope scope) {
        return moduleC.getDependencies(scope).getLoadGroups();
    }

    public Collection<File> getBuildDependencies(final Scope scope, final String artifactType) {
        final ModuleDeps deps = moduleC.getDependencies(scope);

        final GathererOfFiles gatherer = new GathererOfFiles(true, artifactType);
        // The walk skips every dependency that belongs to a loadgroup, so only the files of
        // loadgroup-free dependencies of the given type are gathered.
        deps.doDeepGather(gatherer, new RecurseRule() {
            @Override
            public boolean ignore(final ModuleDep md) {
                if (md.loadgroup != null)
                    return true;
                return false;
            }
        }, Exclude.NONE);

        // The gatherer's own set is extended in place and returned, so checked-in files and
        // released files join the gathered dependency files without duplicates.
        final Set<File> artifacts = gatherer.files;
        artifacts.addAll(getCheckedInArtifacts(scope, artifactType));

        //Add released artifacts for each parent scope
        final Artifact.Module release = moduleC.getRelease(artifactType);
        // For a scope without a parent, or a type this module does not release, the loop never
        // runs. Because artifacts is a Set, passes after the first add nothing new.
        for(Scope s = scope.getParent(); s != null && release != null; s = s.getParent())  {
        	artifacts.addAll(release.getArtifactFiles());
        }
        return artifacts;
    }

    public File getCorespondingBuildDependency(final Scope scope, final String artifactType, final File artifact) {
        return null;
    }

    /**
     * Files of artifactType from the MAIN dependency graph, walking only the members of the given
     * loadgroup (null: of no loadgroup).
     */
    public Collection<File> getDependencyArtifacts(final String loadgroup, final String artifactType) {
        final GathererOfFiles g = new GathererOfFiles(true, artifactType);
        ((ModuleDeps) elementC.getDependencies(Scope.MAIN)).doDeepGather(g, new RecurseRule() {
            @Override
            public boolean ignore(final ModuleDep md) {
                return !ObjectUtil.areEqual(loadgroup, md.loadgroup);
            }
        }, Exclude.NONE);
        return g.files;
    }

    public Collection<File> getBuildArtifactDependencies(final String artifactType) {
        return getDependencyArtifacts(null, artifactType);
    }

    private File getGenDirectory(final Scope s, final String name) {
        // For example, a scope named "main" and name "classes" give
        // <intermediate>/gen/main/classes.
        return new File(getIntermediateDirectory(), "gen/" + s.getName() + "/" + name);
    }

    private File getIntermediateDirectory(final String uniquePath) {
        // Private per-builder scratch space under <intermediate>/int/, keyed by the caller's
        // unique path.
        return new File(getIntermediateDirectory(), "int/" + uniquePath);
    }

    /**
     * Return the last deep and recursive modification date of the release directory.
     */
    @Override
    public long releaseLastModified() {
        return FileUtil.deepLastModified(moduleC.getReleaseDirectory());
    }

    @Override
    public ModuleC getCPart() {
        return (ModuleC)super.getCPart();
    }

    private File getExportDirectory(final Scope s, final String name) {
        // Exports sit inside this configuration's release directory as <release>/<scope
        // name>/<name>, so they ship with the release.
        return new File(moduleC.getReleaseDirectory(), s.getName() + "/" + name);
    }

    @Override
    public void buildRun() throws Exception {
        // The release directory must exist before builders write exports into it.
        moduleC.getReleaseDirectory().mkdirs();

        //Transfer dependencies into built artifacts.
        for(String artifactType : moduleC.getReleases().keySet()) {
            moduleC.getRelease(artifactType).subsumeDependencies(Scope.MAIN);
        }

        // This call rebuilds the chain and also stores it on the ModuleC, replacing any earlier
        // chain.
        final BuilderChain chain = getCPart().configureAndParameterizeBuilderChain();

        for(final BuilderInstance builder : chain.getBuilders()) {
            // Each builder gets a fresh argument bound to MAIN. isBuild and isFirstCall always
            // answer true here.
            final AbstractBuilderArgument arg = new AbstractBuilderArgument(this, Scope.MAIN, builder) {

                public boolean isBuild() {
                    return true;
                }

                public boolean isFirstCall() {
                    return true;
                }

                public File getGenDirectory(final String name) {
                    // Gen paths use the argument's own scope field, while export paths are fixed
                    // to MAIN.
                    return ModuleBuildProject.this.getGenDirectory(scope, name);
                }

                @Override
                public File getExportDirectory(final String name) {
                    return ModuleBuildProject.this.getExportDirectory(Scope.MAIN, name);
                }

                public File getIntermediateDir(final String uniquePath) {
                    return ModuleBuildProject.this.getIntermediateDirectory(uniquePath);
                }

                private File getOutputDir(final String artifactType) {
                    File rslt;
                    // Types the module does not release go to the gen directory, out of the
                    // release. Released types go to the export directory.
                    if (ModuleBuildProject.this.moduleC.isIntermediate(artifactType)) {
                        rslt = getGenDirectory(artifactType);
                    } else {
                        rslt = getExportDirectory(artifactType);
                    }
                    return rslt;
                }

                public File getOutputArtifact(String artifactType, final boolean alwaysNamed) {
                    File rslt;
                    File export = getOutputDir(artifactType);
                    // For example, with type "java_classes.jar" the directory
                    // .../main/java_classes.jar becomes .../main/java_classes.jar.group. If
                    // fileSuffix yields "jar", the artifact is the file <prefix>.jar inside it.
                    // Without a suffix, the file name is the prefix alone.
                    if (alwaysNamed) {
                        export = new File(export.getParentFile(), export.getName() + ".group");
                        String suffix = FileUtil.fileSuffix(artifactType);
                        artifactType = artifactType + ".group";
                        String fileName = ModuleBuildProject.this.filePrefix();
                        if (suffix != null) {
                            fileName = fileName + "." + suffix;
                        }
                        rslt = new File(export, fileName);
                    } else {
                        // When not always named, the output directory itself is the artifact.
                        rslt = getOutputDir(artifactType);
                    }
                    return rslt;
                }

                public IModuleBuildProject getModuleBuildProject() {
                    return ModuleBuildProject.this;
                }

            };

            final IPropertyMap props = arg.getPropertyMap();

            final ILogger logger = arg.getLogger();
            // Properties are logged under a provisional heading before the builder runs, so the
            // log shows the inputs that a failing builder saw.
            logger.prime();
            logger.setProvisionalHeading("Properties");
            for(String k : props.listKeys()) {
                Object v = props.get(k);
                logger.log("    " + k + ": " + v);
            }
            try {
                // Only BuildPluginException is wrapped with the builder name and element; other
                // exceptions propagate unchanged, because buildRun throws Exception.
                builder.build(arg);
            } catch (BuildPluginException e) {
                throw DorriRiaException.newPluginProblem("Builder '" + builder.name() + "' failed to build " + elementC, e);
            }
        }

        final FileFilter filter = module.getRepository().getFileFilter();

        // Source directories are copied only for types the module also releases, through the
        // repository's file filter, into the same export directory builders use.
        for(final String artifactType : helper.listSourceArtifacts(Scope.MAIN)) {
            if (moduleC.getRelease(artifactType) != null) {
                final File target = getExportDirectory(Scope.MAIN, artifactType);
                target.mkdirs();
                final File source = getSrcDirectory(Scope.MAIN, artifactType);

                final DorriRia dorriria = module.dorriria;
                final ILogger logger = dorriria.logger;
                logger.log("releasing source");
                logger.log("    " + dorriria.formatAsDisplayPath(source));
                logger.log(" -> " + dorriria.formatAsDisplayPath(target));

                FileUtil.copy(source, target, filter);
            }
        }
    }

    @Override
    protected void buildEnd() throws Exception {
        // The superclass end step runs first; the build plugin meta file is then copied into the
        // release directory, only when it is newer.
        super.buildEnd();
        if (module.buildPlugin != null) {
            FileUtil.copyToDirIfNewer(module.META.getMetaDir().getFile(MetaType.BUILD_PLUGIN), getPart().getReleaseDirectory());
        }
    }

    public Collection<IModuleProject> getProjectDependencies(final Scope scope) {
        final Collection<IModuleProject> r = new LinkedHashSet<IModuleProject>();
        // The LinkedHashSet keeps the first-seen dependency order and drops repeated projects;
        // each dependency's build project is created if it does not yet exist.
        for(ModuleDep dep : ((ModuleC)elementC).getDependencies(scope).getModuleDeps()) {
            r.add((IModuleProject)dep.moduleC.getOrCreateBuildProject());
        }
        return r;
    }

    public File getReleaseSubDir() {
        return ((ModuleC)elementC).getReleaseDirectory();
    }

    public Collection getReleasedDependencies(final Scope scope) {
        final Collection r = new LinkedHashSet();
        for(ModuleDep dep : ((ModuleC)elementC).getDependencies(scope).getModuleDeps()) {
            // Only dependencies whose own scope is the requested scope object are kept; inherited
            // ones are skipped.
            if (dep.scope != scope )
                continue;
            r.add(dep.moduleC.getOrCreateBuildProject());
        }
        return r;
    }

    public IArtifact getProductArtifactDependency(final String role) {
        // The product artifact for the role is looked up in the MAIN dependencies only.
        return moduleC.getDependencies(Scope.MAIN).getProduct(role);
    }
}
