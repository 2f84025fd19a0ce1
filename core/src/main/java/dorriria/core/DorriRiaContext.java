/*
 * A named scope holding repository refs and build plugin definitions, each in a PObject slot that
 * takes the matching slots of parent contexts as prototypes through addParents. Plugins can also
 * be registered under a caller-chosen local key, kept only in this context. resolveElement looks
 * up the source's repository, defaults the version to TRUNK_HEAD, and for moving versions pins the
 * key to the repository's head revision before library resolution. Results are cached per source
 * and key, and each call is reported to dorriria.report.
 */
package dorriria.core;

import dorriria.api.common.IVersion;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.Version;
import dorriria.core.util.PObject;
import dorriria.util.Callable;
import dorriria.util.tuple.Pair;
import dorriria.xml.CmnXml;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DorriRiaContext {

	/**
	 * Slot indices into pobjs; SIZE must equal the number of slots.
	 */
	private static final int REPOSITORIES = 0;
	private static final int BUILDERS = 1;

	private static final int SIZE = 2;

	/**
	 * Keyed by caller-chosen objects and never passed to parents or children.
	 */
	private Map<Object, BuildPluginDef> localBuildPluginDefMap = new HashMap<Object, BuildPluginDef>(0);

	private final PObject[] pobjs = new PObject[SIZE];

	final String name;
	final DorriRia dorriria;

	{
		// Instance initializer that fills each slot before any constructor body runs, so
		// addParents and lookups never see a null slot.
		for (int i = 0; i < SIZE; i++) {
			pobjs[i] = new PObject<Object>();
		}
	}

	public DorriRiaContext(String name, DorriRia dorriria) {
		this.name = name;
		this.dorriria = dorriria;
	}

	public DorriRiaContext(DorriRia dorriria) {
		this("root context", dorriria);
	}

	// API

	public Version assignDefaults(RepositoryRef repoRef, KeyE dkey) throws DorriRiaException {
		Version dversion = (Version) dkey.getVersion();
		// A key with no version gets TRUNK_HEAD, per Version.withDefault.
		dversion = dversion.withDefault(Version.TRUNK_HEAD);
		return dversion;
	}

	/**
	 * Only changes which error lookupRepository throws for an unknown source.
	 */
	private boolean inited = false;

	public boolean isInited() {
		return inited;
	}

	public void init() {
		inited = true;
	}

	public boolean isXmlContext() {
		return this instanceof DorriRiaContextOfXml;
	}

	private List<DorriRiaContext> parents = new LinkedList<DorriRiaContext>();

	/**
	 * Parents are appended; then for each slot index the parents' matching PObjects, in argument
	 * order, are added as prototypes, so repositories link only to repositories and builders only
	 * to builders.
	 */
	public void addParents(DorriRiaContext... parentContexts) {
		for (DorriRiaContext parentContext : parentContexts) {
			parents.add(parentContext);
		}
		for (int i = 0; i < SIZE; i++) {
			PObject[] prototypes = new PObject[parentContexts.length];
			int j = 0;
			for (DorriRiaContext parentContext : parentContexts) {
				prototypes[j++] = parentContext.pobjs[i];
			}
			pobjs[i].addPrototypes(prototypes);
		}
	}

	// Build Plugin Defs

	public BuildPluginDef getBuildPluginDefById(String id) {
		return (BuildPluginDef) pobjs[BUILDERS].get(id);
	}

	public void addBuildPluginDef(Object localKey, String id, BuildPluginDef value) {
		// A null id registers the plugin only under its local key, so it cannot be found by id.
		if (id != null) {
			pobjs[BUILDERS].put(id, value);
		}
		localBuildPluginDefMap.put(localKey, value);
	}

	public BuildPluginDef expectBuildPluginDefById(String id) throws DorriRiaException {
		BuildPluginDef plugin = getBuildPluginDefById(id);
		if (plugin == null) {
			throw DorriRiaException.newConfProblem("No such build plugin in scope: " + id);
		}
		return plugin;
	}

	public BuildPluginDef expectBuildPluginDefByLocalKey(Object localKey) throws DorriRiaException {
		BuildPluginDef plugin = localBuildPluginDefMap.get(localKey);
		if (plugin == null) {
			// This throws Error, not DorriRiaException, so handlers for configuration problems do
			// not catch it.
			throw new Error("Build plugin not registered: " + localKey);
		}
		return plugin;
	}

	// Repositories

	public RepositoryRef getRepository(String key) {
		return (RepositoryRef) pobjs[REPOSITORIES].get(key);
	}

	public RepositoryRef addRepository(RepositoryRef value) {
		pobjs[REPOSITORIES].put(value.name, value);
		return value;
	}

	public RepositoryRef addLocalRepository(RepositoryInstance repository, String defaultOrg) {
		RepositoryRef ref = new RepositoryRef.LocalRef(this, repository);
		ref.setDefaultOrg(defaultOrg);
		return addRepository(ref);
	}

	public RepositoryRef addNamedRepository(String name, RepositoryInstance repository, String defaultOrg) throws DorriRiaException {
		// "local" is reserved and cannot be used as a named repository.
		if ("local".equals(name)) {
			throw DorriRiaException.newConfProblem("Cannot name a repository 'local'");
		}
		RepositoryRef ref = new RepositoryRef.NamedRef(this, name, repository);
		ref.setDefaultOrg(defaultOrg);
		return addRepository(ref);
	}

	public void addRepository(final CmnXml.Repository repoXml) throws DorriRiaException {
		// validate returns null when the definition is valid, otherwise a message.
		String msg = repoXml.validate();
		if (msg != null) {
			throw DorriRiaException.newConfProblem("Invalid repository definition: " + msg);
		}

		RepositoryRef ref;
		// With ref, the new repository derives from one found in this scope, and deriving from a
		// local ref needs an explicit version. Without ref, a LazyRef is added that fetches the
		// instance from REPOS by type and url only when its callable runs.
		if (repoXml.ref != null) {
			RepositoryRef prototype = getRepository(repoXml.ref);
			if (prototype == null)
				throw DorriRiaException.newConfProblem("No repository '" + repoXml.ref + "' to derive '" + repoXml.name + "' from");
			IVersion version = DorriRiaUtil.asVersion(repoXml);
			if (version == null && prototype.isLocal()) {
				throw DorriRiaException.newConfProblem("Unsupported operation. Not currently possible to derive from a local reference: " + prototype.name);
			}
			ref = new RepositoryRef.DerivedRef(prototype, this, repoXml.name);
			addRepository(ref);
		} else {
			ref = new RepositoryRef.LazyRef(this, repoXml.name, null, new Callable<RepositoryInstance, DorriRiaException>() {
				public RepositoryInstance run() throws DorriRiaException {
					return dorriria.REPOS.getRepository(repoXml.type, repoXml.url);
				}
			});
			addRepository(ref);
		}
		// The default org and version are applied to the ref in both branches.
		ref.setDefaultOrg(repoXml.org);
		ref.setDefaultVersion(DorriRiaUtil.asVersion(repoXml));
	}

	public RepositoryRef lookupRepository(String source) throws DorriRiaException {
		// "system" maps to no repository; resolveElementInner then rejects moving versions for it.
		if ("system".equals(source)) {
			return null;
		} else {
			RepositoryRef repo = getRepository(source);
			if (repo == null) {
				// A missing repository before init is an Error; after init it is a configuration
				// problem.
				if (!isInited()) {
					throw new Error("Context not initialised " + this + " " + source);
				}
				throw DorriRiaException.newConfProblem("Bad source, no repository defined in scope '" + this + "'for '" + source + "'");
			}
			return repo;
		}
	}

	// Backref for overriding
	protected Element resolveMoving(RepositoryRef repoRef, KeyE dkey) throws DorriRiaException {
		// Fetches the head revision from the repository's source and pins the key to it, so the
		// library resolves a fixed revision.
		String revision = repoRef.getRepo().asSource().getRevisionOfHead();
		dkey = dkey.withRevision(revision);
		return resolveLibraryPart(repoRef, dkey);
	}

	/**
	 * Cache keyed by source and the key before defaults are applied, so the same key from two
	 * sources is resolved separately.
	 */
	private Map<Pair<String, KeyE>, Element> resolvedElements = new HashMap<Pair<String, KeyE>, Element>();

	public Element resolveElement(final String source, KeyE dkey) throws DorriRiaException {
		Backtrace.start("resolve", dkey);
		try {
			Pair<String, KeyE> key = new Pair<String, KeyE>(source, dkey);
			Element element = resolvedElements.get(key);
			if (element == null) {
				element = resolveElementInner(source, dkey);
				resolvedElements.put(key, element);
			}
			// Reported on every call, whether the element came from the cache or not.
			dorriria.report.resolve(dkey, element);
			return element;
		} finally {
			Backtrace.end(dkey);
		}
	}

	public Module resolveModule(final String source, KeyE dkey) throws DorriRiaException {
		// The cast throws ClassCastException if the resolved element is not a Module.
		return (Module) resolveElement(source, dkey);
	}

	Element resolveLibraryPart(RepositoryRef repoRef, KeyE key) throws DorriRiaException {
		return dorriria.LIBRARY.resolveElement(repoRef, key);
	}

	Element resolveElementInner(String source, KeyE dkey0) throws DorriRiaException {

		// populate known source
		RepositoryRef repoRef = lookupRepository(source);

		// populate default default
		KeyE dkey = dkey0.withVersion(assignDefaults(repoRef, dkey0));

		// further process moving versions
		if (dkey.version.isMoving()) {
			// Moving versions are only allowed for sources that carry xmlContextTrait ("system" has
			// no repository).
			if (repoRef == null || repoRef.xmlContextTrait == null) {
				throw DorriRiaException.newConfProblem("Element source '" + source + "' does not support moving version '" + dkey.version.getRevision() + "'");
			}
			////// Moving 'upstream' part resolution
			return resolveMoving(repoRef, dkey);
		} else {
			///// Fixed version, 'library' part resolution
			return resolveLibraryPart(repoRef, dkey);
		}
	}

	public String toString() {
		return name;
	}

}
