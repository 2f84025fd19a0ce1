/*
 * Resolves source-folder names and builder-facing information for one module. The folder naming
 * depends on whether the project directory has a src_main entry. If it does, folders are named
 * kind_scope; otherwise kind/scope/type. That check is cached after its first call.
 * AbstractBuilderArgument bundles project, module, builder name, properties and scope for a
 * builder plugin, and derives input directories, checked-in artifacts and archive names through
 * this helper. Static helpers map a dependency jar to its IDE-setup directory and list the
 * checked-in files of a given type.
 */
package dorriria.core;

import dorriria.api.IModuleBuildProject;
import dorriria.api.IModuleWorkspaceProject;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IPropertyMap;
import dorriria.base.DorriRiaException;
import dorriria.compat.BuilderSignature;
import dorriria.compat.IBuilderArgumentInCompat;
import dorriria.core.conf.ConfMapping;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.util.NameTemplate;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.version.DorriRiaVersion;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleProjectHelper extends ProjectHelper {

	abstract static class AbstractBuilderArgument implements IBuilderArgumentInCompat {
		
		final String filePrefix;

		final Project<Module> project;
		final ElementC<Module> cModule;
		final Module module;
		final String builderName;
		final IPropertyMap props;
		final Scope scope;
		
		AbstractBuilderArgument(Project<Module> project, Scope scope, BuilderInstance bi) throws BuildPluginException, DorriRiaException {
			// The project must also implement IModuleBuildProject, or this cast throws
			// ClassCastException.
			this.filePrefix = ((IModuleBuildProject)project).filePrefix();
			this.project = project;
			this.cModule = project.elementC;
			this.module = cModule.element;
			this.builderName = bi.name();
			this.props = bi.props;
			this.scope = scope;
		}
		
		public Map<String, String> getConfs() {
			// Returns a copy, so callers may modify the map without touching the configuration.
			return new HashMap<String, String>(cModule.getConfiguration().asMap());
		}
		
		public DorriRiaVersion getTargetVersion() {
			return module.META.expectMainXml().getDorriRiaVersion();
		}
		
		public abstract File getExportDirectory(String artifactType);
		
		public DorriRia getDorriRia() {
			return module.dorriria;
		}
		
		public ILogger getLogger() {
			// Each call creates a new sub-logger named "Builder/<builderName>".
			return getDorriRia().logger.newSubLogger("Builder/"+builderName);
		}
		
		public IPropertyMap getPropertyMap() {
			return props;
		}
		
		public Scope getScope() {
			return scope;
		}
		
		public List<File> getInputDirs(String artifactType) {
			List<File> r = new ArrayList<File>(2);
			ModuleProjectHelper phelper = module.getProjectHelper();
			// The source directory comes first and the generated directory second; each is
			// included only if it exists, and a null gen directory is skipped.
			File srcDir = project.getProjectFile(phelper.getSrcFolder("src", scope, artifactType));
			if (srcDir.exists()) {
				r.add(srcDir);
			}
			File genDir = getGenDirectory(artifactType);
			if (genDir != null && genDir.exists()) {
				r.add(genDir);
			}
			return r;
		}
		
		public Collection<File> getCheckedInArtifacts(String type) {
			return ModuleProjectHelper.getCheckedInArtifacts(cModule, scope, type);
		}
		
		/**
		 * The purpose of this method is to name archive (jars, wars, rpms,
		 * debs and the like). These names get used to:
		 * <li>create names dirs in local repos for caching</li>
		 * <li>be included in Publications</li>
		 * <li>be uploaded</li>
		 * <li>included in reports</li> 
		 */
		public String getArchiveName(String suffix) {
			// This will be used by all the following in various
			// ways:
			// - cache artifact
			// - publication artifact
			// - artifact name
			try {
				// Any DorriRiaException from parsing or applying is rethrown as an Error.
				NameTemplate nt = NameTemplate.parse(module.key.fullname()+"{-|confs}{-|version}"+"."+suffix);
				return nt.apply(DorriRiaUtil.newNameTemplateModel(module.key.version, cModule.getConfiguration()));
			} catch (DorriRiaException e) {
				throw new Error(e);
			}

		}
		
		public FileFilter getFileFilter() {
			return project.elementC.element.getRepository().getFileFilter();
		}
	}
	
	private final Module module;
	
	ModuleProjectHelper(Module module) throws DorriRiaException {
		super(module);
		this.module = module;
	}
	
	/**
	 * Null means the layout has not been checked yet; after the first check the answer is kept,
	 * even if src_main appears later.
	 */
	private Boolean singleFolderLayout = null;
	
	private boolean isSingleFolderLayout() {
		if (singleFolderLayout == null) {
			singleFolderLayout = new File(module.getProjectDirectory(), "src_main").exists();
		}
		return singleFolderLayout;
	}
	
	private final static FilenameFilter FILTER_HIDDEN = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String name) {
			// Hides names starting with ".", so dot-files and dot-directories are not listed as
			// source artifacts.
			return !name.startsWith(".");
		}
		
	};

	public Collection<String> listSourceArtifacts(Scope scope) {
		// Looks only under src/<scope>; a missing directory gives an empty set.
		File dir = new File(module.getProjectDirectory(), "src/"+scope);
		if (dir.isDirectory()) {
			return CollectionUtil.newSet(dir.list(FILTER_HIDDEN));
		}
		return CollectionUtil.EMPTY_SET;
	}
	
	public File getSrcDirectory(Scope scope, String type) {
		return new File(module.getProjectDirectory(), getSrcFolder(false, scope, type));
	}
	
	public String getSrcFolder(boolean gen, Scope scope, String type) {
		return getSrcFolder(gen ? "gen" : "src", scope, type);
	}
	
	public String getSrcFolder(String kind, Scope scope, String type) {
		// For kind "gen" and type "java_classes.jar", this yields gen_<scope> in single-folder
		// layout, and gen/<scope>/java_classes.jar otherwise.
		if (isSingleFolderLayout()) {
			return kind+"_"+scope;
		} else {
			return kind+"/"+scope+"/"+type;
		}
	}
	
	private Module module() {
		return module;
	}

	public static File getCorespondingBuildDependency(IModuleWorkspaceProject project, Scope scope, String artifactType, File jar) {
		/*
		 * Normal dependency directories are <artifactType>,
		 * but in particular for java_classes.jar, there can be multiple
		 * ones called java_classes.jar.group, so it is best to
		 * determine the jar filename from the filename.
		 */
		Collection<File> lookup = project.getIDESetupArtifactDependencies(scope, null, artifactType);
		// First tries the directory named after the artifact type, next to the jar's parent
		// directory. It is accepted only if the IDE setup lists it.
		File attempt = FileUtil.canonicalFile(new File(jar.getParentFile(), "../"+artifactType));
		if (lookup.contains(attempt)) {
			return attempt;
		}
		// Second attempt: the jar's name without its suffix, plus the artifact type's suffix when
		// FileUtil finds one, inside <artifactType>.group. Null is returned when neither path is
		// listed.
		String filename = FileUtil.removeSuffix(jar.getName());
		String suffix = FileUtil.fileSuffix(artifactType);
		if (suffix != null) {
			filename += "."+suffix;
		}
		attempt = FileUtil.canonicalFile(new File(jar.getParentFile(), "../"+artifactType+".group/"+filename));
		if (lookup.contains(attempt)) {
			return attempt;
		}
		return null;
	}
	
	public static Collection<File> getCheckedInArtifacts(ElementC cElement, Scope s, String type) {
		// Assumes the element's dependencies for this scope are ModuleDeps.
		ModuleDeps mcdeps = (ModuleDeps) cElement.getDependencies(s);
		Iterable<ModuleDeps.CheckedInDep> deps = mcdeps.getCheckedInDeps();
		Collection<File> r = new ArrayList<File>();
		for (ModuleDeps.CheckedInDep d: deps) {
			// A null type keeps every checked-in dependency; a mismatch is skipped and only logged
			// in verbose mode.
			if (type != null && !type.equals(d.type)) {
				DorriRia dorriria = cElement.element.dorriria;
				if (dorriria.isVerbose()) {
					dorriria.log("  [ignoring checkedin] "+type+"!="+d.type+": ");
					dorriria.log("      "+d);
				}
				continue;
			}
			r.add(d.getFile());
		}
		return r;
	}
	
	
	public String getJavaVersion() {
		return module().getJavaVersion();
	}
	
	@Override
	public BuilderDef newBuildPluginDef(Module module, ConfMapping mapping, List props) {
		// The signature comes from the build plugin of the module passed in, not from this
		// helper's module.
		BuilderSignature signature = module.buildPlugin.getBuilderSignature();
		return new BuilderDef(module, mapping, signature, props);
	}
}
