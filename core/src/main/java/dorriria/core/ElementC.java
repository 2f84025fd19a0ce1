/*
 * An abstract, per-configuration view of an element whose identity comes only from a KeyC built
 * from the element's key and a sub key. Subclasses supply the release list, release file,
 * dependencies and the build and workspace projects. This class caches the releases by name on
 * first access and caches input modification times per scope. lastModification combines the input
 * time with the release file time, and reports Long.MAX_VALUE when the queue says this instance is
 * due.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.KeyC;
import dorriria.util.FileUtil;
import dorriria.version.DorriRiaVersion;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ElementC<P extends Element> {

	/**
	 * equals, hashCode and toString all use only this key, so two instances with the same element
	 * key and sub key are equal whatever their other fields hold.
	 */
	public final KeyC key;
	public final P element;
	public final ConfMap configurationSelected;

	/**
	 * Filled lazily by getReleases from listReleases and then kept, so later changes to what
	 * listReleases would return are not seen.
	 */
	private Map<String, Artifact> releases;
	
	public BuildProject<P> build;
	public WorkspaceElementProject<P> eclipse;

	public BuildProject<P> createBuildProject() {
		return build = newBuildProject();
	}	
	public WorkspaceElementProject<P> createEclipseProject() {
		return eclipse = newEclipseProject();
	}	
	/**
	 * Returns null until createEclipseProject has run.
	 */
	public WorkspaceElementProject getWorkspaceProject() {
		return eclipse;
	}
	/**
	 * Calls the subclass factory only when no build project is set yet; createBuildProject, by
	 * contrast, always replaces it.
	 */
	public BuildProject<P> getOrCreateBuildProject() {
		if (build==null) return createBuildProject();
		return build;
	}
	
	
	public ElementC(P element, ConfKey subKey, ConfMap configurationSelected) {
		super();
		this.key = new KeyC(element.key, subKey);
		this.element = element;
		this.configurationSelected = configurationSelected;
	}
	protected boolean is0_7() {
		if (element.META.expectMainXml().getDorriRiaVersion() == DorriRiaVersion._0_7) {
			return true;
		}
		return false;
	}
	
	public abstract WorkspaceElementProject newEclipseProject();
	public abstract BuildProject newBuildProject();
	
	
	///////////////////////////////////////////////////////////////////////////////////
	//	Input/Output
	///////////////////////////////////////////////////////////////////////////////////
	
	public abstract File getReleaseFile();

	public abstract List listReleases();
	
	public abstract ElementDeps getDependencies(Scope scope);

	
	///////////////////////////////////////////////////////////////////////////////////
	//	Basics
	///////////////////////////////////////////////////////////////////////////////////
	
	public ConfKey getSubKey() {
		return key.subkey;
	}
	public P getPart() {
		return element;
	}
	/**
	 * The configuration carried by the sub key, which can differ from configurationSelected passed
	 * to the constructor.
	 */
	public ConfMap getConfiguration() {
		return key.subkey.conf;
	}
	public ConfMap getConfigurationSelected() {
		return configurationSelected;
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////
	//	Releases
	///////////////////////////////////////////////////////////////////////////////////

	public Artifact expectRelease(String artifact) throws DorriRiaException {
		// A null name picks the first release in listReleases order, because the cache keeps
		// insertion order; with no releases this raises a configuration error instead of returning
		// null.
		if (artifact==null) {
			if (getReleases().size()==0) 
				throw DorriRiaException.newConfProblem("No default artifact, because there are no released artifacts: "+this);
			artifact = getReleases().keySet().iterator().next();
		}
		Artifact release = getRelease(artifact);
		if (release==null) throw DorriRiaException.newConfProblem("No such released artifact '"+artifact+"': "+this);
		return release;
	}
	public Artifact getRelease(String artifact) {
		return getReleases().get(artifact);
	}
	public Map<String,Artifact> getReleases(String... artifactTypes) {
		// An explicit null array returns the whole cached map, and an empty array gives an empty
		// map. Each string is looked up as a release name and missing ones are skipped:
		// ("jar","zip") with only jar released yields {jar}.
		if (artifactTypes==null) return getReleases();
		Map<String,Artifact> result = new LinkedHashMap<String,Artifact>(artifactTypes.length);
		for (String type: artifactTypes) {
			Artifact release = getRelease(type);
			if (release!=null)
				result.put(type, release);
		}
		return result;
	}
	public Map<String,Artifact> getReleases() {
		if (releases==null) {
			List<Artifact> list = listReleases();
			releases = new LinkedHashMap<String,Artifact>(list.size());
			for (Artifact release: list) {
				// If two releases share a name, the later value replaces the earlier one but keeps
				// the earlier position in iteration order.
				releases.put(release.getName(), release);
			}
		}
		return releases;
	}
	public Collection<ElementReleaseArtifact> iterateReleases() {
		// Unchecked cast that relies on every release from listReleases being an
		// ElementReleaseArtifact.
		return (Collection<ElementReleaseArtifact>) (Collection) getReleases().values();
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////
	//	Time of last change
	///////////////////////////////////////////////////////////////////////////////////
	
	private final Map<Scope, Long> lastModificationOfInput = new HashMap<Scope, Long>();
	
	public long lastModificationOfInput(Scope scope) throws DorriRiaException {
		// Computed on the first call for a scope and kept. Source elements also count the meta
		// directory and project, so deps at 100 and a meta dir at 250 give 250.
		if (!lastModificationOfInput.containsKey(scope)) {
			long last = getDependencies(scope).lastModified();
			if (element.isSource()) {
				last = Math.max(last, element.META.getMetaDir().lastModification());
				last = Math.max(last, element.PROJECT.lastModification());
			}
			lastModificationOfInput.put(scope, last);
		}
		return lastModificationOfInput.get(scope);
	}
	
	public long lastModification(Scope scope) throws DorriRiaException {
		// A release to be built in this run counts as changed, so its dependents are built again.
		if (element.dorriria.queue.isDue(this)) return Long.MAX_VALUE;
		long last = lastModificationOfInput(scope);
		// deepLastModified covers the whole release file or directory tree, so a release newer
		// than its inputs raises the result.
		last = Math.max(last, FileUtil.deepLastModified(getReleaseFile()));
		return last;
	}

	
	
	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ElementC)) return false;
		ElementC other = (ElementC) obj;
		return key.equals(other.key);
	}

	@Override
	public String toString() {
		return key.toString();
	}
	
	/**
	 * The base behaviour returns this same instance.
	 */
	public ElementC getCompiled() throws DorriRiaException {
		return this;
	}
	
}
