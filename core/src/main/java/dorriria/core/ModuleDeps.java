/*
 * Holds the dependencies of one module for one scope: module, checked-in, system and product
 * dependencies. Each instance is chained to a parent ModuleDeps for the parent scope, so the
 * dependency getters yield the parent's entries first and then the local ones. doDeepGather walks
 * the dependency graph and passes each system, checked-in and accepted module dependency to a
 * Gatherer. It then recurses into the MAIN-scope dependencies of every module dependency that is
 * not excluded or ignored. The Gatherer subclasses decide what is collected from each visited
 * dependency: releases, files of chosen artifact types, or workspace projects.
 */
package dorriria.core;

import dorriria.api.IArtifact;
import dorriria.api.IModuleWorkspaceProject;
import dorriria.api.common.Scope;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.Exclude;
import dorriria.core.impl.KeyE;
import dorriria.util.CollectionUtil;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ModuleDeps extends ElementDeps {
	
	public final ModuleDeps parent;
	public final Module module;

	public final Scope scope;
	public final Map<String, ProductDeps.ProductDep> products = new HashMap<String, ProductDeps.ProductDep>();
	
	/**
	 * Load groups are copied from the parent once, in the constructor, so groups the parent adds
	 * later are not seen here.
	 */
	private final Set<String> groups = new HashSet<String>();

	/**
	 * Entries are keyed by KeyE, so adding a dependency with an existing key replaces it; the
	 * linked map keeps first-insertion order for iteration.
	 */
	private final Map<KeyE, ModuleDep> elements = new LinkedHashMap<KeyE, ModuleDep>();

	private final Map<KeyE, CheckedInDep> checkedIns = new LinkedHashMap<KeyE, CheckedInDep>();
	private final Map<KeyE, SystemDep> systems = new LinkedHashMap<KeyE, SystemDep>();
	
	public ModuleDeps(ModuleC moduleC, Scope scope, ModuleDeps parent) {
		this.module = moduleC.element;
		this.scope = scope;
		this.parent = parent;
		if (parent != null) {
			groups.addAll(parent.groups);
		}
		// Together the two asserts require a parent exactly when the scope has a parent scope.
		assert scope.getParent() == null || parent != null;
		assert scope.getParent() != null ||  parent == null;
	}

	public Collection<String> getLoadGroups() {
		return groups;
	}
	
	public Iterable<ModuleDep> getModuleDeps() {
		if (parent == null) {
			return elements.values();
		}
		// Recurses up the parent chain, so the root scope's entries come first and this scope's
		// entries come last.
		return CollectionUtil.concat(parent.getModuleDeps(), elements.values());
	}

	public Iterable<CheckedInDep> getCheckedInDeps() {
		if (parent==null)
			return checkedIns.values();
		return CollectionUtil.concat(parent.getCheckedInDeps(), checkedIns.values());
	}

	public Iterable<SystemDep> getSystemDeps() {
		if (parent==null)
			return systems.values();
		return CollectionUtil.concat(parent.getSystemDeps(), systems.values());
	}
	
	public void addModule(ModuleDep pe) {
		if (pe.loadgroup != null) {
			groups.add(pe.loadgroup);
		}
		elements.put(pe.key, pe);
	}
	
	public void addCheckedIn(CheckedInDep cd) {
		checkedIns.put(cd.key, cd);
	}

	public void addSystem(SystemDep cd) {
		systems.put(cd.key, cd);
	}

	public void addProduct(ProductDeps.ProductDep cd) {
		products.put(cd.key, cd);
	}
	
	@Override
	public long lastModified() throws DorriRiaException {
		// Starts at Long.MIN_VALUE, so the result is MIN_VALUE when there are no builders, module
		// deps or checked-in deps. Only local entries count; parent and system dependencies are
		// not consulted, and each module is checked in MAIN scope.
		long r = Long.MIN_VALUE;
		for (ModuleC m : builders.values() ) {
			r = Math.max(r, m.lastModification(Scope.MAIN));
		}
		for (ModuleDep pd : elements.values()) {
			r = Math.max(r, pd.moduleC.lastModification(Scope.MAIN));
		}
		for (CheckedInDep cid : checkedIns.values()) {
			// File.lastModified yields 0 for a missing file, so a missing checked-in file does not
			// raise the result above 0.
			r = Math.max(r, cid.getFile().lastModified());
		}
		return r;
	}
	
	/**
	 * Returns a fresh map holding only this scope's module dependencies, without checked-in,
	 * system or parent entries.
	 */
	public Map<KeyE, AbstractDep> getAll() {
		Map<KeyE, AbstractDep> r = new HashMap<KeyE, AbstractDep>();
		r.putAll(elements);
		return r;
	}
	
	abstract static class AbstractDep {

		public final Scope scope;

		public final KeyE key;
		
		AbstractDep(Scope scope, KeyE key) {
			this.scope = scope;
			this.key = key;
		}
	}
	
	public static class ModuleDep extends AbstractDep {

		public final ModuleC moduleC;
		public final boolean subsumed;
		public final String loadgroup;
		public final Exclude exclude;
		
		public ModuleDep(Scope scope, ModuleC cElement, boolean subsumed, String loadgroup, Exclude exclude) {
			// The key comes from the module's part, so two ModuleDeps for the same part collide
			// when added to one ModuleDeps.
			super(scope, cElement.getPart().key);
			this.moduleC = cElement;
			this.subsumed = subsumed;
			this.loadgroup = loadgroup;
			this.exclude = exclude;
			assert exclude != null;
		}
		
		public ModuleDeps getDependencies() {
			return moduleC.getDependencies(Scope.MAIN);
		}
		
		public Artifact.Module getRelease(String artifact) {
			return moduleC.getRelease(artifact);
		}
		
		public boolean isWorkspace() {
			// A dependency counts as a workspace dependency when its ModuleC has an eclipse value.
			if (moduleC.eclipse != null)
				return true;
			return false;
		}
		
		@Override
		public String toString() {
			return "subsumed=" + subsumed + " " + moduleC;
		}
	}
	
	/**
	 * This is an inner, non-static class, because getFile needs the enclosing ModuleDeps' module
	 * to find the project directory.
	 */
	public class CheckedInDep extends AbstractDep {

		String type;
		
		public CheckedInDep(Scope scope, String name, String type) {
			super(scope, KeyE.newUnversioned("checkedin", null, name));
			this.type = type;
		}
		
		File getFile() {
			File dir = new File(module.getProjectDirectory(), "checkedin");
			// Resolves to <projectDir>/checkedin/<name>; the file is not checked for existence
			// here.
			return new File(dir, key.name);
		}
		
	}
	
	public class SystemDep extends AbstractDep {

		public SystemDep(Scope scope, String name, String tag) {
			super(scope, KeyE.newTagged(null, "system", "system", name, tag));
		}
		
		public String name() {
			return key.name;
		}
		
		public File getFile(String artifactType) {
			// Only the java_classes.jar type of the dependency named java.jdk.tools resolves,
			// through the java.jdk.tools setting. Every other combination, or an unset property,
			// returns null.
			if ("java_classes.jar".equals(artifactType) 
					&& "java.jdk.tools".equals(name())) {
					String prop = module.dorriria.getSettingProp("java.jdk.tools");
					if (prop != null) {
						return new File(prop);
					}
			}
			return null;
		}
	}
	
	static public abstract class RecurseRule {
		
		/**
		 * Default rule for recursion below the top level: it skips subsumed dependencies and
		 * load-group dependencies, together with everything beneath them.
		 */
		protected static final RecurseRule DEFAULT_CONT = new RecurseRule() {
			@Override
			public boolean ignore(ModuleDep md) {
				if (md.subsumed) {
					return true;
				}
				if (md.loadgroup != null) {
					// These are only loaded if needed. 
					// For javadoc they are not needed.
					// For building of this module or a module
					// depending on this module they are also not
					// required, since they are not compiled against it
					// nor do they end up inside of it.
					return true;
				}
				return false;
			}

		};
		
		/** 
		 * Return true to ignore this module, 
		 * i.e. don't recurse, don't use
		 */
		public boolean ignore(ModuleDep md) {
			return false;
		}
		
		/** 
		 * Return true to use this dependency
		 */
		public boolean use(ModuleDep md) {
			return true;
		}
	}
	
	public static abstract class Gatherer {

		Gatherer() {
		}
		
		/**
		 * doDeepGather uses the caller's rule only for the first level and this rule for every
		 * level below it.
		 */
		private RecurseRule continueRule = RecurseRule.DEFAULT_CONT;

		public void setContinueRule(RecurseRule continueRule) {
			this.continueRule = continueRule;
		}
		
		public abstract boolean isBuild();
		
		public abstract void add(ModuleDep dep);
		
		public abstract void add(SystemDep dep);

		public abstract void add(CheckedInDep dep);
	}
	
	/**
	 * Gather releases
	 */
	public static class GathererOfReleases extends Gatherer {

		public final Set<Artifact> releases = new LinkedHashSet<Artifact>();

		public GathererOfReleases() {
		}

		@Override
		public void add(ModuleDep dep) {
			releases.addAll(dep.moduleC.getReleases().values());
		}

		@Override
		public boolean isBuild() {
			return false;
		}

		@Override
		public void add(SystemDep dep) {
		}

		@Override
		public void add(CheckedInDep dep) {
		}
		
	}
	
	public static class GathererOfModuleSelection extends Gatherer {

		final String[] artifactTypes;
		
		public final Set<File> files = new LinkedHashSet<File>();
		public final Map<KeyE, Collection<Artifact.Module>> releases = new LinkedHashMap<KeyE, Collection<Artifact.Module>>();
		
		public GathererOfModuleSelection() {
			this(null);
		}
		
		/**
		 * Gather all the specified artifactTypes. If null, 
		 * gather all artifactTypes of the module
		 */
		public GathererOfModuleSelection(String[] artifactTypes) {
			super();
			this.artifactTypes = artifactTypes;
		}

		@Override
		public void add(ModuleDep dep) {
			add(dep.moduleC);
		}
		
		public void add(ModuleC moduleC) {
			KeyE keyE = moduleC.key.ekey;
			// Keyed by module key, so gathering the same module twice keeps only the last release
			// collection. The double cast goes through the raw Collection type to narrow the value
			// type.
			releases.put(
					keyE, 
					(Collection<Artifact.Module>) (Collection) moduleC.getReleases(artifactTypes).values()
					);			
		}

		@Override
		public void add(SystemDep dep) {
			// null: every type, which for a system dep is the one getFile resolves
			for (String at : artifactTypes == null ? new String[] { "java_classes.jar" } : artifactTypes) {
				File f = dep.getFile(at);
				if (f != null && f.exists()) {
					files.add(f);
				}
			}
		}

		@Override
		public void add(CheckedInDep dep) {
			// When artifactTypes is null, the single candidate is the dependency's own type, so
			// the file always matches.
			for (String at : artifactTypes == null ? new String[] { dep.type } : artifactTypes) {
				if (at.equals(dep.type)) {
					files.add(dep.getFile());
				}
			}
		}

		@Override
		public boolean isBuild() {
			return false;
		}
		
		public Collection<File> getFiles() {
			// r is the files set itself, so calling getFiles adds the release files into files
			// permanently. Repeated calls are harmless because it is a set.
			Set<File> r = files;
			for (Collection<Artifact.Module> artifacts : releases.values()) {
				for (Artifact.Module a : artifacts) {
					r.addAll(a.getArtifactFiles());
				}
			}
			return r;
		}
	}

	public static class GathererOfWSProjects extends Gatherer {
		
		public final Set<IModuleWorkspaceProject> projects = new LinkedHashSet<IModuleWorkspaceProject>();

		public GathererOfWSProjects() {
		}

		@Override
		public void add(ModuleDep dep) {
			ModuleWorkspaceProject wp = dep.moduleC.getWorkspaceProject();
			if (wp != null) {
				projects.add(wp);
			}
		}
		
		@Override
		public boolean isBuild() {
			return true;
		}

		@Override
		public void add(SystemDep dep) {
		}

		@Override
		public void add(CheckedInDep dep) {
		}
	}
	
	public static class GathererOfFiles extends Gatherer {

		public final String[] artifactTypes;
		public final Set<File> files = new LinkedHashSet<File>();
		private final boolean build;
		
		/**
		 * With no artifact types given, the add methods find nothing to loop over and collect no
		 * files.
		 */
		public GathererOfFiles(boolean build, String ... artifactTypes) {
			this.build = build;
			this.artifactTypes = artifactTypes;
		}

		@Override
		public boolean isBuild() {
			return build;
		}
		
		@Override
		public void add(ModuleDep dep) {
			for (String at : artifactTypes) {
				// getRelease may return null for a type the module lacks; add(Artifact.Module)
				// skips null.
				add(dep.getRelease(at));
			}
		}
		
		public void add(Artifact.Module mr) {
			if (mr != null) {
				files.addAll(mr.getArtifactFiles());
			}
		}
		
		@Override
		public void add(SystemDep dep) {
			for (String at : artifactTypes) {
				File f = dep.getFile(at);
				if (f != null && f.exists()) {
					files.add(f);
				}
			}
		}

		@Override
		public void add(CheckedInDep dep) {
			for (String at : artifactTypes) {
				if (at.equals(dep.type)) {
					files.add(dep.getFile());
				}
			}
		}
		
		@Override
		public String toString() {
			String r = "Gathered:-\n";
			for (File f: files) {
				r += "    " + f + "\n";
			}
			return r;
		}
	}
	
	public void doDeepGather(Gatherer gatherer, RecurseRule rule, Exclude exclude) {
		// System and checked-in dependencies are handed over before any module dependencies, and
		// regardless of the rule or exclude.
		for (SystemDep sd : getSystemDeps()) {
			gatherer.add(sd);
		}
		for (CheckedInDep cd : getCheckedInDeps()) {
			gatherer.add(cd);
		}
		for (ModuleDep md: getModuleDeps()) {
			// An excluded or ignored dependency is neither added nor recursed into. A dependency
			// for which use returns false is still recursed into.
			if (exclude.match(md.key) || rule.ignore(md)) { 
				continue;
			}
			if (rule.use(md)) {
				gatherer.add(md);				
			}
			ModuleDeps mddeps = md.getDependencies();
			// The deeper level uses the dependency's own exclude instead of the current one, so an
			// exclude applies only to the level it is passed to.
			mddeps.doDeepGather(gatherer, gatherer.continueRule, md.exclude);
		}
	}
	
	public IArtifact getProduct(String role) {
		IArtifact r = null;
		// Later results overwrite earlier ones. If dependencies A then B both provide role "x",
		// B's artifact wins, and this module's own product for "x" overrides both.
		for (ModuleDep md : getModuleDeps()) {
			ModuleDeps mddeps = md.getDependencies();
			IArtifact p = mddeps.getProduct(role);
			if (p != null) {
				r = p;
			}
		}
		IArtifact p = products.get(role);
		if (p != null) {
			r = p;
		}
		return r;
	}
	
	@Override
	public String toString() {
		return scope + " dependencies of " + module;
	}
}
