package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.Version;
import dorriria.util.FileUtil;
import dorriria.util.StringUtil;
import dorriria.xml.CmnXml;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An element is basically a (source) directory, with a given
 * name (description), version, revision, etc.
 * <br><br>
 * Typically, an element has meta XML files at its root.
 */
abstract public class Element {

	final public DorriRia dorriria;

	final public DorriRiaContextOfXml context;

	private RepositoryInstance repository = null;

	/** Workspace project the element is packaged in.
	 * null if element is not packaged in workspace.
	 */
	private WorkspaceProject workspaceProject = null;

	/** Key of the element: universe, org, name and version. */
	final public KeyE key;

	final public ElementMeta META;
	final public ElementProject PROJECT;
	final public ElementRelease RELEASE;

	/** Set only for source elements. */
	private ProjectHelper projectHelper;

	/**
	 * Eclipse project associated with this element.
	 *
	 *  Each build element can have only one Eclipse project
	 *  associated, which can be recovered with
	 *  {@link #expectEclipseProject()}.
	 */
	private WorkspaceElementProject eclipseProject;

	/* <building> */

	/** Element of C type.  */
	private Map<ConfKey, ElementC> elementCs = new HashMap<>();

	abstract public ElementC newCElement(ConfKey subKey, ConfMap confs);

	/**
	 * dorriria, key and META are assigned before the context is built, because the
	 * DorriRiaContextOfXml constructors read element.dorriria and element.META. The assert is checked
	 * only with assertions enabled.
	 */
	public Element(DorriRia dorriria, KeyE key, ElementMeta meta, ElementProject project, ElementRelease release, DorriRiaContextOfXml.Type contextType)
			throws DorriRiaException 
	{
		assert key.universe!=null;
		this.dorriria = dorriria;
		this.key = key;
		this.META = meta;
		this.PROJECT = project;
		this.RELEASE = release;

		// The context receives this element before any subclass constructor has run.
		this.context = new DorriRiaContextOfXml(this, contextType);

		if (isSource()) {
			// newProjectHelper() is called from this constructor, so a subclass override runs
			// before that subclass's own field initializers. Non-source elements keep a null
			// project helper.
			projectHelper = newProjectHelper();
		}
	}

	public abstract ProjectHelper newProjectHelper() throws DorriRiaException;

	/** @return the element type (module or product). */
	public abstract ElementType getType();

	public DorriRiaMode getMode() {
		return getMETA().getMode();
	}

	public ElementMeta getMETA() {
		return META;
	}

	/**
	 * @return If builds for the element should linked against packaged libraries (<code>false</code>) or
	 * workspace dependencies (<code>true</code>).
	 */
	public boolean isWorkspace() {
		return getMode()==DorriRiaMode.workspace;
	}

	/**
	 * @return The repository from where element was resolved (null if not directly resolved
	 *    from any such, i.e. resolved the build-dependencies context.
	 */
	public RepositoryInstance getRepository() {
		return repository;
	}

	public void setRepository(RepositoryInstance repository) {
		this.repository = repository;
		context.addLocalRepository(repository, key.org);
		
		// A source element with a build context registers the repository there too, so build
		// dependencies resolve against the same local repository.
		if (isSourceWithBuild())
			getProjectHelper().contextOfBuild.addLocalRepository(repository, key.org);
	}

	/**
	 * @return the project in which is packaged the module, if it
	 *   is included in the workspace.
	 *   Null if the module is consumed as a packaged jar
	 */
	public WorkspaceProject getWorkspaceProject() {
		return workspaceProject;
	}

	/**
	 * Set the workspace working copy to be used to
	 * build this element.
	 */
	public void setWorkspaceProject(WorkspaceProject workspaceProject) {
		this.workspaceProject = workspaceProject;
	}

	public String getName() {
		return key.fullname();
	}

	public Version getVersion() {
		return key.version;  
	}

	@Override
	public String toString() {
		return ""+key;
	}


	/**
	 * @return Is there a directory storing build artifacts
	 * with this element.
	 */
	public boolean hasBuildDirectory() {
		return RELEASE.buildDir.exists();
	}

	/**
	 * @return directory storing geneerated build artifacts
	 * for this element
	 */
	public File getBuildDirectory() {
		return RELEASE.buildDir;
	}

	/**
	 * @return Is there a directory storing packaged artifacts
	 */
	public boolean hasReleaseDirectory() {
		return RELEASE.releaseDir.exists();
	}

	/**
	 * @return directory storing the element packaged artifacts.
	 */
	public File getReleaseDirectory() {
		return RELEASE.releaseDir;
	}

	/**
	 * @return true if the element has a project.
	 */
	public boolean hasProjectDirectory() {
		return PROJECT!=null;
	}

	/** Project directory in a workspace directory or in a
	 * specific projects directory */
	public File getProjectDirectory() {
		return PROJECT.dir;
	}

	/** @return true if build and release directory of element do no exist. */
	public boolean buildIsClean() {
		return !hasBuildDirectory() && !hasReleaseDirectory();
	}

	/** Clear build and release directory of element. */
	public void buildClean() {
		FileUtil.deleteDir(getBuildDirectory());
		FileUtil.deleteDir(getReleaseDirectory());
	}

	
	/**
	 * Get main build context of element, i.e. the context
	 * in which the (first) build of the artifact is made
	 * @return null if not known
	 */
	public ProjectHelper getProjectHelper() {
		return projectHelper;
	}

	/**
	 * Get main build context of element, i.e. the context
	 * in which the (first) build of the artifact is made
	 * @throws DorriRiaException if not known
	 */
	public ProjectHelper expectProjectHelper() throws DorriRiaException {
		ProjectHelper r = getProjectHelper();
		if (r==null)
			throw DorriRiaException.newConfProblem("Build context unavailable: "+key);
		return r;
	}


	/* <configuration> */

	final private Map<String,ConfMap> confMap = new HashMap<>();
	final private Set<String> confNorecur = new LinkedHashSet<>();

	/**
	 * Expands a configuration name into the set of confs it stands for, caching each result.
	 * confNorecur holds the names being expanded, so meeting one again means an include or exclude
	 * cycle, reported in visiting order. The finally block removes the name again, so one conf may
	 * appear in several branches.
	 */
	private ConfMap getConfs(String conf) throws DorriRiaException {
		if (confNorecur.contains(conf)) {
			throw DorriRiaException.newConfProblem("Loop: "+StringUtil.join(",", confNorecur));
		}
		confNorecur.add(conf);
		try {
			ConfMap r = confMap.get(conf);
			if (r==null) {
				ConfMap.Builder b = new ConfMap.Builder();

				CmnXml.Configuration cxml = META.getConfXml(conf);
				boolean isDefault = "[default]".equals(conf);
				// Includes come first, then the conf itself unless it is an alias or "[default]",
				// then excludes are removed. For example, "a" including "b" and excluding "c"
				// yields confs(b) + a - confs(c). A name without XML stands for itself, and
				// "[default]" without XML is empty.
				if (cxml!=null) {
					ConfMap inc = DorriRiaUtil.parseConfMap(cxml.includes);
					for (String c: inc) {
						b.addAll(getConfs(c));
					}

					if (!cxml.alias && !isDefault) {
						b.add(conf);
					}

					ConfMap exc = DorriRiaUtil.parseConfMap(cxml.excludes);
					for (String c: exc.asCollection())
						b.removeAll(getConfs(c));
				} else if (!isDefault) {
					b.add(conf);
				}

				r = b.build();
				// Only completed expansions are cached; a loop exception leaves nothing behind.
				confMap.put(conf, r);
			}
			return r;
		} finally {
			confNorecur.remove(conf);
		}
	}

	/**
	 * @return Compute the actual configuration of an element including:
	 * <ul>
	 * <li>explicit user configurations</li>
	 * <li>default configurations</li>
	 * </ul>
	 * whether it is used as the main module or a dependency.
	 */
	private ConfMap actualConfiguration(ConfMap configurationSelected)
			throws DorriRiaException 
	{
		ConfMap.Builder b = new ConfMap.Builder();

		// default confs are always in
		ConfMap defaultConfs = getConfs("[default]");
		b.addAll(defaultConfs);

		// selected confs (redundant configurations will be eliminated)
		for (String c: configurationSelected) {
			b.addAll(getConfs(c));
		}
		return b.build();
	}

	/*
	 * <C type>
	 */

	/** @return The default C element of module. */
	public ElementC getDefault() throws DorriRiaException {
		return getCPart(ConfKey.DEFAULT);
	}

	/** 
	 * @return Get the C element corresponding to the 
	 * given key, whether it is used as the main module or a dependency.
	 */
	public ElementC getCPart(ConfKey wantedSubKey) throws DorriRiaException {
		// The cache key is the expanded configuration, so wanted keys that expand to the same set
		// share one ElementC.
		ConfMap configuration = actualConfiguration(wantedSubKey.conf);
		ConfKey subKey = new ConfKey(configuration);
		ElementC r = elementCs.get(subKey);
		if (r==null) {
			// A ElementC for module is created when requested at build.
			r = newCElement(subKey, wantedSubKey.conf);
			elementCs.put(r.key.subkey, r);
		}
		return r;
	}

	/**
	 *   C(subkey1) and C(subkey2) of any given module may share the 
	 *   same Eclipse project, whenever for given confs element,
	 *   the decomposition in modules is the same, the directories
	 *   used to manage resources (sources, etc) are the same, and
	 *   the dependencies used are those of the Eclipse workspace.
	 *   <br><br>
	 *   However when building, C(subkey1) and C(subkey2) may have
	 *   different dependencies, if in one they use workspace elements
	 *   and in the other they use released libraries. Only one
	 *   configuration per element is accepted here.
	 */
	public WorkspaceElementProject createEclipseProject(ElementC cModule) {
		// The first caller fixes the Eclipse project and stores its configuration. A failure to
		// store is raised as an Error.
		if (eclipseProject==null) {
			eclipseProject = cModule.newEclipseProject();
			try {
				eclipseProject.storeConfiguration();
			} catch (IOException e) {
				throw new Error("Unable to store configuration", e);
			}
			return eclipseProject;
		}
		
		// Later callers must bring an equal configuration, otherwise an Error is thrown.
		if (!cModule.getConfiguration().equals(eclipseProject.getConfiguration())) {
			throw new Error("Attempted to have eclipse project for '"+key+"'" +
					"with 2 different configurations: "+
					"\n"+cModule.getConfiguration()+
					"\n"+eclipseProject.getConfiguration());
		}
		
		return eclipseProject;
	}
	
	public WorkspaceElementProject expectEclipseProject() {
		if (eclipseProject==null) {
			throw new RuntimeException("No eclipse project for "+key);
		}
		return eclipseProject;
	}

	
	/**
	 * @return true if this element is built from sources
	 */
	public boolean isSource() { 
		return META.isSource(); 
	}

	/**
	 * @return true if this element is built from sources
	 * AND has a build context.
	 */
	public boolean isSourceWithBuild() {
		// && stops before getProjectHelper() on non-source elements, whose project helper is null.
		return META.isSource() && getProjectHelper().contextOfBuild!=null;
	}

	/**
	 * Add an ignore pattern to the working copy repository if the module is in a repository.
	 * Ignore module pattern otherwise.
	 * @param patterns the patterns to add to the ignore list, using gitignor pattern syntax.
	 */
	public void addIgnores(String ... patterns) {
		if (!isWorkspace())
			throw new Error("Tryed to add a ignores to a non-workspace element: "+this);
		WorkspaceProject wc = getWorkspaceProject();
		// For a workspace-mode element with no working copy, the patterns are dropped silently.
		if (wc==null)
			// element not in workspace, ignore
			return;
		wc.workingCopy.addIgnores(patterns);
	}

	/**
	 * @return date of last commit, for unversioned its date of last modfiication
	 */
	public Date getLastCommitDate() {
		if (isWorkspace())
			return new Date(); // workspace elements always up to date

		Date r = META.getMetaDir().getTimestamp();
		if (r==null) {
			// File.lastModified() returns 0 when the directory is missing, which gives the epoch.
			r = new Date(getProjectDirectory().lastModified());
		}
		return r;
	}

	/* <meta properties> */

	/** @return "module" or "product" */
	public String elementName() {
		return key.type.name();
	}

	/** @return "builder" or "assembler" for module/product resp. */
	public String builderName() {
		// Singular form; DorriRiaContextOfXml appends "s" when reporting.
		if (key.type==ElementType.product)
			return "assembler";
		else
			return "builder";
	}
	
	/**
	 * Delegates to {@link MetaDir#getMetaFiles(ElementType)}.
	 */
	public List<File> getMetaFiles() throws DorriRiaException {
		return this.META.getMetaDir().getMetaFiles(this.key.type);
	}

	/**
	 * Delegates to {@link MetaDir#getMetaFile(ElementType)}.
	 */
	public File getMetaMainFile() throws DorriRiaException {
		return this.META.getMetaDir().getMetaFile(this.key.type);
	}
}
