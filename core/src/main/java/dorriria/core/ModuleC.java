/*
 * Holds a module's per-configuration state: its releases, its dependency graph for each scope, its
 * builder chain and its cached plugin instance. Dependencies are stored once per scope by
 * setDependencies and read by getDependencies or expectDependencies, which ModuleBuildProject
 * walks. configureAndParameterizeBuilderChain turns the builder entries in the module meta into
 * instances and stores the resulting chain. For plugin modules, getClassPath gathers
 * java_classes.jar files from the release and its dependencies. instantiatePlugin goes to the
 * compiled configuration, which instantiates once and caches the instance or a failure marker,
 * while registerRelease registers system plugins instead.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.base.BuildPluginType;
import dorriria.base.DorriRiaException;
import dorriria.core.ModuleDeps.GathererOfFiles;
import dorriria.core.ModuleDeps.ModuleDep;
import dorriria.core.ModuleDeps.RecurseRule;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.Exclude;
import dorriria.util.CollectionUtil;
import dorriria.xml.ModXml;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * C object for {@link Module}.
 */
public class ModuleC extends ElementC<Module> {

	/**
	 * Typed version of {@link ElementC#getRelease(String)}.
	 * @param artifactType
	 * @return the release, or null
	 */
	@Override
	public Artifact.Module getRelease(String artifactType) {
		return (Artifact.Module) super.getRelease(artifactType);
	}

	@Override
	public ModuleBuildProject newBuildProject() {
		return new ModuleBuildProject(this);
	}

	@Override
	public ModuleWorkspaceProject newEclipseProject() {
		return new ModuleWorkspaceProject(this);
	}

	@Override
	public ModuleWorkspaceProject getWorkspaceProject() {
		return (ModuleWorkspaceProject) eclipse;
	}

	private final DorriRia dorriria;
	private BuilderChain buildChain;
	private Map<Scope, ModuleDeps> dependenciesMap = new HashMap<Scope, ModuleDeps>();

	private Artifact.Module newRelease(String artifactType) {
		String filepart = artifactType;
		// When is0_7() holds, the java_classes.jar release is stored under the file part
		// "java.classes.jar".
		if ("java_classes.jar".equals(artifactType) && is0_7()) {
			filepart = "java.classes.jar";
		}
		return element.getMETA().newModuleRelease(this, artifactType, filepart, Scope.MAIN, getReleaseDirectory());
	}

	public ModuleC(Module element, ConfKey subKey, ConfMap configurationSelected) {
		super(element, subKey, configurationSelected);
		this.dorriria = element.dorriria;
	}

	public Module getModule() {
		return element;
	}

	@Override
	public File getReleaseFile() {
		return getReleaseDirectory();
	}

	public File getReleaseDirectory() {
		// Each configuration gets its own subdirectory of the module's release directory, named
		// after the configuration.
		return new File(getPart().getReleaseDirectory(), getConfiguration().asDirectoryName());
	}

	@Override
	public List<Artifact.Module> listReleases() {
		// Under is0_7() there is exactly one release, java_classes.jar; otherwise there is one
		// release per artifact declared in the main XML, in declaration order.
		if (is0_7()) {
			return CollectionUtil.newList(new Artifact.Module[] {
				newRelease("java_classes.jar")
			});
		} else {
			ModXml.DorririaModule meta = getModule().getMETA().expectMainXml();
			List<Artifact.Module> r = new ArrayList<Artifact.Module>(meta.artifacts.size());
			for (ModXml.Artifact artifact: meta.artifacts) {
				r.add(newRelease(artifact.name));
			}
			return r;
		}
	}

	public BuilderChain getBuildChain() {
		return buildChain;
	}

	@Override
	public ModuleDeps getDependencies(Scope scope) {
		// Returns null for a scope that has not been set.
		return dependenciesMap.get(scope);
	}

	public ModuleDeps expectDependencies(Scope scope) {
		ModuleDeps r = getDependencies(scope);
		if (r == null) {
			throw new Error("Depedencies not initialised " + scope + " for " + this);
		}
		return r;
	}

	/**
	 * Should only be called once for a given scope.
	 */
	public void setDependencies(Scope scope, ModuleDeps deps) {
		// The duplicate check runs only with assertions enabled; without them, a second call
		// replaces the earlier deps.
		assert !dependenciesMap.containsKey(scope);
		dependenciesMap.put(scope, deps);
	}

	public AbstractAssembler asAssembler() throws DorriRiaException {
		return (AbstractAssembler) instantiatePlugin();
	}

	public AbstractBuilder asBuilder() throws DorriRiaException {
		return (AbstractBuilder) instantiatePlugin();
	}

	public BuilderChain configureAndParameterizeBuilderChain() throws DorriRiaException {
		ModuleProjectHelper phelper = element.getProjectHelper();
		DorriRiaContextOfXml bcontext = phelper.contextOfBuild;

		Map<Object, ? extends ModXml.Builder> builderXmls = getModule().getProject().getMETA().getBuildDependencies(getSubKey());
		List<BuilderInstance> builders = new ArrayList<BuilderInstance>(builderXmls.size());
		for(Object localKey : builderXmls.keySet()) {
			final BuilderDef builderDef = (BuilderDef) bcontext.expectBuildPluginDefByLocalKey(localKey);

			final BuilderInstance builderInstance;
			//Builders without declared inputs take the outputs of the previous builders
			if (builderDef.signature.inputs == null) {
				final Set<String> inputs = new HashSet<String>();
				for(BuilderInstance previous : builders) {
					inputs.addAll(previous.signature.outputs);
				}
				builderInstance = builderDef.instantiate(getConfiguration(), inputs);
			} else
				builderInstance = builderDef.instantiate(getConfiguration());
			builders.add(builderInstance);
		}

		// getBuildChain returns null until this method has run once.
		buildChain = new BuilderChain(builders);
		return buildChain;
	}

	public boolean isIntermediate(String artifactType) {
		// Any type that is not a key of getReleases counts as intermediate, including types no
		// builder produces.
		return !getReleases().keySet().contains(artifactType);
	}

	/**
	 * For a plugin module, returns the C object of its default configuration; otherwise this.
	 */
	@Override
	public ModuleC getCompiled() throws DorriRiaException {
		if (this instanceof ModuleC) {
			Module module = element;
			// For a plugin module, the default configuration's C object is returned, so the plugin
			// is instantiated and cached on that object.
			if (module.isPlugin()) {
				return (ModuleC) module.getDefault();
			}
		}
		return this;
	}

	/**
	 * In case of failed attempt we cache the result.
	 */
	private static final Object FAILED_PLUGIN_INSTANTIATION = new Object();

	/**
	 * Cached plugin instance, or FAILED_PLUGIN_INSTANTIATION.
	 */
	private Object pluginInstance;

	public Object instantiatePluginInner() throws DorriRiaException {
		// A null result from instantiateBuildPlugin, for system plugins and non-plugins, is not
		// cached, so later calls try again.
		if (pluginInstance == null) {
			try {
				pluginInstance = instantiateBuildPlugin();
			}
			catch (Throwable e) {
				// The failure marker is stored before throwing, so every later call fails at once
				// with "Broken plugin" instead of retrying.
				pluginInstance = FAILED_PLUGIN_INSTANTIATION;
				throw DorriRiaException.newPluginProblem("Unable to register plugin: " + key, e);
			}
		}
		if (pluginInstance == FAILED_PLUGIN_INSTANTIATION) {
			throw DorriRiaException.newPluginProblem("Broken plugin: " + key);
		}
		return pluginInstance;
	}

	/**
	 * Return the cached plugin instance of the compiled module.
	 * @return the plugin instance, or null if none is instantiated.
	 * @throws DorriRiaException If plugin failed to instantiate.
	 */
	public Object instantiatePlugin() throws DorriRiaException {
		return getCompiled().instantiatePluginInner();
	}

	/**
	 * Register the module as a system plugin if applicable.
	 */
	public void registerRelease() throws DorriRiaException {
		// Registration failures, including an empty classpath, are only logged as warnings and
		// never thrown to the caller.
		if (element.isPlugin()) {
			try {
				BuildPluginType type = element.buildPlugin.getType();
				if (type.isSystemPlugin()) {
					Collection<String> classpath = getClassPath(Scope.MAIN);
					if (classpath.size() == 0) {
						throw DorriRiaException.newInternalError("Empty classpath!");
					}
					dorriria.PLUGINS.registerSystemPlugin(this, classpath);
				}
			} catch (Exception e) {
				dorriria.logger.warn("Unable to register plugin: " + key, e);
			}
		}
	}

	public Object instantiateBuildPlugin() throws DorriRiaException {
		if (element.isPlugin()) {
			BuildPluginType type = element.buildPlugin.getType();
			// System plugins are not instantiated here; registerRelease hands their classpath to
			// PLUGINS instead.
			if (!type.isSystemPlugin()) {
				Collection<String> classpath = getClassPath(Scope.MAIN);
				if (classpath.size() == 0) {
					throw DorriRiaException.newInternalError("Empty classpath!");
				}
				return element.buildPlugin.instantiate(dorriria, dorriria.apiClassLoader, classpath);
			}
		}
		return null;
	}

	private void logPluginPath(Collection<String> elements) {
		ILogger logger = dorriria.logger;
		logger.log("plugin runtime path for '" + key + "': ");
		for(String s : elements) {
			logger.log("    " + dorriria.formatAsDisplayPath(new File(s)));
		}
	}

	/**
	 * Dependencies matching these "dorriria" rules for "api.*" and "compat" are kept off plugin
	 * class paths.
	 */
	public static final Exclude NOAPI = Exclude.newExclude(
			new Exclude.Rule("dorriria", "api.*", null, null, null),
			new Exclude.Rule("dorriria", "compat", null, null, null));

	public Collection<String> getClassPath(Scope scope) throws DorriRiaException {
	    /*
		The java_classes.jar release plus its dependencies, except api,
		subsumed and load group dependencies
		 */
		Artifact.Module release = getRelease("java_classes.jar");
        if (release == null) {
            throw DorriRiaException.newPluginProblem("Build plugin " + key + " does not have a java_classes.jar artifact");
        }
		ModuleDeps mcdeps = getDependencies(Scope.MAIN);
		GathererOfFiles gatherer = new GathererOfFiles(false, "java_classes.jar");
        // The same rule skips subsumed, loadgroup and NOAPI-matching dependencies, both when
        // deciding whether to recurse and when deciding whether to continue; NOAPI is also passed
        // as the exclude set.
        final RecurseRule rule = new RecurseRule() {
            @Override
            public boolean ignore(ModuleDep md) {
                if (md.subsumed) {
                    return true;
                }
                if (md.loadgroup != null) {
                    return true;
                }
                if (NOAPI.match(md.key)) {
                    return true;
                }
                return false;
            }
        };
        gatherer.setContinueRule(rule);
		mcdeps.doDeepGather(gatherer,
				rule,
				NOAPI);
		// The module's own release is added after the dependency walk; MAIN dependencies are used
		// whatever scope is passed.
		gatherer.add(release);

		// Files become absolute path strings; the LinkedHashSet keeps the gatherer's order and
		// merges files that resolve to the same path.
		Set<String> elements = new LinkedHashSet<String>(gatherer.files.size());
		for(File f : gatherer.files) {
			elements.add(f.getAbsolutePath());
		}
		// The path is logged only in debug or verbose mode.
		if (dorriria.isDEBUG() || dorriria.isVerbose()) {
			logPluginPath(elements);
		}
		return elements;
	}

}
