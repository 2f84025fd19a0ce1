package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.core.conf.ConfMap;
import dorriria.core.conf.ConfMapping;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.KeyC;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.UpstreamRevisions;
import dorriria.core.impl.Version;
import dorriria.util.tuple.Pair;
import dorriria.xml.CmnXml;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link DorriRiaContext} based on an XML meta file.
 *
 * <p>There are four of them (sub)types:
 *    product, product build, module, module build.
 */
public class DorriRiaContextOfXml extends DorriRiaContext {

	final public Element element;
	final Type type;

	/** The revision of each source element used by this context */
	final public UpstreamRevisions UPSTREAM_REVISIONS;

	/**
	 * Four context kinds. isMain() holds for module and product, and isBuild() holds for
	 * module_build and product_assembly, so every constant is exactly one of the two.
	 */
	static enum Type {
		product(MetaType.PRODUCT),
		product_assembly(MetaType.PRODUCT_ASSEMBLY),
		module(MetaType.MODULE),
		module_build(MetaType.MODULE_BUILD),
		;
		final MetaType metaType;
		Type(MetaType metaType) {
			this.metaType = metaType;
		}
		/**
		 * The constant name with underscores turned into dashes, e.g. product_assembly gives
		 * "product-assembly context".
		 */
		String displayName() {
			return (this+"").replace('_','-')+" context";
		}
		String filename() {
			return metaType.name;
		}
		boolean isMain() {
			return this==module || this==product;
		}
		boolean isBuild() {
			return this==module_build || this==product_assembly;
		}
		/**
		 * Plural builder noun for build kinds only; main kinds get null.
		 */
		public String builderName() {
			if (this==module_build) return "builders";
			if (this==product_assembly) return "assemblers";
			return null;
		}
		public String elementName() {
			switch (this) {
			case product:
			case product_assembly:
				return "product";
			case module:
			case module_build:
				return "module";
			}
			return null;
		}
	};

	private DorriRiaContextOfXml(DorriRia dorriria, Element element, Type type) {
		super(null, dorriria);
		this.element = element;
		this.type = type;

		// element must be assigned above, because getMetaType() reads element.META. With no meta
		// directory UPSTREAM_REVISIONS stays null.
		MetaDir metaDir = element.META.getMetaDir();
		if (metaDir!=null) {
			UPSTREAM_REVISIONS = new UpstreamRevisions(metaDir.getUpstreamRevisions(getMetaType()));
		} else {	
			UPSTREAM_REVISIONS = null;
		}
	}
	
	public DorriRiaContextOfXml(Element element, Type type) {
		this(element.dorriria, element, type);
	}

	/**
	 * Defaults are tried in order. First comes the repository's named default for the element.
	 * Next comes the version of the element owning this context, but only when the repository is
	 * the instance it was found in. Last comes the inherited rule.
	 */
	@Override
	public Version assignDefaults(RepositoryRef repoRef, KeyE dkey) throws DorriRiaException {
		// first: does this context have a named version specified for that element
		// in its defaults?
		// (source "system" has no repository)
		Version defaultVersion = repoRef == null ? null : repoRef.getDefaultVersion(dkey.org, dkey.name);
		Version dversion = (Version)dkey.getVersion();
		if (defaultVersion!=null) {
			return dversion.withDefault(defaultVersion);
		}

		// second: does the context in which the element was defined have a default
		// version specified?
		Version eversion = (Version)element.key.getVersion();
		if (repoRef != null && repoRef.getRepo()==element.getRepository())
			// we are using using the same repository instance that was used to 
			// *find* the element.
			return dversion.withDefault(eversion);

		// third: assign 'revisions' default for that element's org

		// avoid applying branch 'ours'
		if ("[ours]".equals(dversion.getBranch()))
			dversion = dversion.withBranch(eversion.getBranch());
		return super.assignDefaults(repoRef, dkey.withVersion(dversion));
	}

	public DorriRiaContextOfXml  resolveSelf() throws DorriRiaException {
		// A context resolves once. resolveSelf(CmnXml.DorriRiaRoot) marks it inited even when
		// resolution throws.
		if (isInited())
			return this;

		if (type.isBuild()) {
			// resolve build dependencies
			resolveSelfBuild(element.expectProjectHelper());
		} else {
			// resolve "main" dependencies
			resolveSelf(element.getMETA().expectMainXml());
		}
		return this;
	}
	
	/**
	 * A build context first resolves the build XML like a main context. It then turns each build
	 * dependency into a plugin definition, registered under its map key and id.
	 */
	private DorriRiaContextOfXml resolveSelfBuild(ProjectHelper phelper)
			throws DorriRiaException {
		
		resolveSelf(element.PROJECT.META.expectBuildXml());
		
		Backtrace.start("resolve "+element.builderName()+"s", this);
		dorriria.report.startResolve(this, element.builderName()+"s");
		try {
			Map<Object,? extends CmnXml.SelectBuildPlugin> bdeps = element.PROJECT.META.getBuildDependencies();
			for (Object k: bdeps.keySet()) {
				CmnXml.SelectBuildPlugin bxml = bdeps.get(k);
				ConfMapping mapping = DorriRiaUtil.parseMapping(bxml.confMapping);

				BuildPluginDef pluginDef;

				// A refid clones a plugin definition declared in the main confs, applying this
				// mapping and these properties; otherwise the plugin is resolved as a module from
				// its source.
				if (bxml.refid!=null) {
					// reference build plugin options from main confs
					BuildPluginDef prototype = expectBuildPluginDefById(bxml.refid);
					pluginDef = prototype.clone(mapping, bxml.propertiesList);
				} else {
					// look for unique plugin with possible properties overriding
					KeyE  bkeyE = newModuleKeyE(bxml);
					Module bmodule = resolveModule(bxml.source, bkeyE);
					pluginDef = phelper.newBuildPluginDef(bmodule, mapping, bxml.propertiesList);
				}
				addBuildPluginDef(k, bxml.id, pluginDef);
			}
		} finally {
			Backtrace.end(this);
		}
		dorriria.report.endResolve();
		
		return this;
	}

	private DorriRiaContextOfXml resolveSelf(CmnXml.DorriRiaRoot xml) throws DorriRiaException {
		String contextNoun = type.name()+" context";
		Backtrace.start("resolving "+contextNoun, this);
		try {
			return resolveSelfInner(xml, contextNoun);
		} finally {
			Backtrace.end(this);
			// init() runs in finally, so a failed resolution still counts as inited, and a later
			// resolveSelf() returns this context without retrying.
			init();		
		}
	}

	private DorriRiaContextOfXml resolveSelfInner(CmnXml.DorriRiaRoot xml, String contextNoun) throws DorriRiaException {
		// Repositories are registered before the usings loop because newElementKeyE looks up each
		// using's source among them.
		addParents(dorriria.context);
		for (CmnXml.Repository c: xml.repositories) {
			addRepository(c);
		}

		int usingCount = xml.usings.size();
		DorriRiaContextOfXml[] add = new DorriRiaContextOfXml[usingCount];

		dorriria.report.startResolve(this, contextNoun);
		for (int i=0; i<usingCount; i++) {
			CmnXml.Using d = xml.usings.get(i);
			Element delement = resolveModule(d);
			DorriRiaContextOfXml dcontext;
			// A build using pulls in the dependency's build context, a plain one its main context;
			// each is resolved recursively first.
			if (d.isBuild()) {
				dcontext = delement.expectProjectHelper().contextOfBuild.resolveSelf();
			} else {
				dcontext = delement.context.resolveSelf();
			}
			add[i] = dcontext;
		}
		dorriria.report.endResolve();
		// Resolved contexts become parents only after every using has resolved, kept in
		// declaration order.
		addParents(add);
		return this;
	}
		
	/*
	 * <API adding module/product/module C>
	 */
	
	/**
	 * Create the key of a Module in cxml given the configurations it's 
	 * used with (confs, as a configuration mapping might be 
	 * applied before).
	 */
	public KeyC newModuleKeyC(CmnXml.SelectWithConf select, ConfMap inputConfs) throws DorriRiaException {
		// A missing conf mapping counts as empty; the mapping is applied to the input confs before
		// they enter the key.
		ConfMapping dmapping = DorriRiaUtil.parseMapping(select.confMapping, ConfMapping.EMPTY);
		ConfMap confs = dmapping.evaluate(inputConfs);
		return new KeyC(newElementKeyE(ElementType.module, select), confs);
	}

	public KeyE  newProductKeyE(CmnXml.SelectWithSource select) throws DorriRiaException {
		return newElementKeyE(ElementType.product, select);
	}

	public KeyE  newModuleKeyE(CmnXml.SelectWithSource select) throws DorriRiaException {
		return newElementKeyE(ElementType.module, select);
	}

	public KeyE newElementKeyE(ElementType type, CmnXml.SelectWithSource select) throws DorriRiaException {
		String source = select.source;
		String name = select.name;

		if (source==null)
			throw DorriRiaException.newConfProblem("'source' not set: "+select);
		if (name==null)
			throw DorriRiaException.newConfProblem("'name' not set: "+select);

		// "local" reuses this element's universe. Any other source must name a known repository,
		// except "system", which may have none and then becomes the universe itself.
		boolean local = "local".equals(select.source);
		String org  = select.org;

		Version version = DorriRiaUtil.asVersion(select);

		KeyE ourKey = element.key;

		String universe;
		if (local) {
			// local means we are referring to an element defined in same repository
			// and org, so get those
			universe = ourKey.universe;

			// Without an explicit version, a local reference follows our own. A tag with a sub
			// gives the tag without its sub, a tag without a sub is reused, and any non-tag
			// becomes revision "head".
			if (version==null) { // no revision or branch specified
				Version ourV=ourKey.version;
				if (ourV.isTag()) {
					// when same repository, use same tag, unless we have a sub
					if (ourV.hasTagSub()) {
						version = ourV.withoutTagSub();
					} else {
						version = ourV;
					}
				} else
					// when same repository and current version is no a tag, refer to current head
					version = ourV.withRevision("head");
			}
		} else {
			RepositoryRef repoRef = lookupRepository(select.source);
			if (repoRef==null) {
				// repoRef==null: repos are optional for tag/revisions
				if (!"system".equals(source))
					throw DorriRiaException.newConfProblem("Unknown source: "+source);
				universe = source;
			} else {
				universe = repoRef.getUniverse();
				if (org==null) org = repoRef.getDefaultOrg();
				if (version==null) version = repoRef.getDefaultVersion(org,name);
			}
		}
		// Org falls back to the repository default org, then to our own org.
		if (org==null) org = ourKey.org;

		// Still no version: source "machine" gets tag "*", everything else gets Version.DEFAULT.
		if (version==null) {
			if ("machine".equals(source))
				version = Version.newTag("*");
			else // default version
				version = Version.DEFAULT;
		}

		return new KeyE(type, universe, org, name, version);
	}

	/**
	 * Cache of resolved elements per (source, key). resolveElement never stores null; it throws
	 * instead.
	 */
	private Map<Pair<String,KeyE>,Element> resolvedElements = new HashMap<Pair<String,KeyE>,Element>();

	/* <public element api> */

	@Override
	public Element resolveElement(String source, KeyE dkey) throws DorriRiaException {
		Backtrace.start("resolve", dkey);
		try {
			Pair<String,KeyE> key = new Pair<String,KeyE>(source, dkey);
			Element r = resolvedElements.get(key);
			if (r==null) {
				r = resolveElementInner(source, dkey);
				if (r==null)
					throw DorriRiaException.newConfProblem("No such element: "+dkey);
				resolvedElements.put(key, r);
			}

			// Reported on cache hits too, so every reference shows up in the report.
			dorriria.report.resolve(dkey, r);
			return r;
		} finally {
			Backtrace.end(dkey);
		}
	}

	private Module resolveModule(CmnXml.SelectWithSource d) throws DorriRiaException {
		KeyE dkey = newElementKeyE(ElementType.module, d);
		return  resolveModule(d.source, dkey);
	}

	@Override
	public Module resolveModule(String source, KeyE dkey) throws DorriRiaException {
		// Throws ClassCastException if the key resolves to an element that is not a Module.
		return (Module)resolveElement(source, dkey);
	}


	/* <inner> */

	private Element resolveLibraryWithFixedRevision(RepositoryRef repoRef, KeyE dkey, 
			String revision) throws DorriRiaException
	{
		Version revisedVersion = dkey.version.withRevision(revision);
		KeyE revisedKey = dkey.withVersion(revisedVersion);

		Element r = resolveLibraryPart(repoRef, revisedKey);

		if (repoRef.isLocal()) {
			// if not fixed revision (tag) 
			// add to upstream revisions, so other libraries resolving the same
			// upstream element will be linked to the same revision.
			// Need to be added even if remote project directory not found, so
			// module's upstream revision is saved in META
			UPSTREAM_REVISIONS.putLocal(r.key);
		}
	
		return r;
	}

	@Override
	protected Element resolveMoving(RepositoryRef repoRef, KeyE dkey) throws DorriRiaException 
	{
		// for moving versions such as branches 'head' and 'latest', 
		// we might use another commit than the latest for the given built module.
		//		-> this changes the upstream revision id
		//		-> this might result in different configurations for this very same build.
		//		-> It is harmful for reproductibility.
		// However, we don't have the latest commit available in build xml beforehand.
		//		-> so we need to have the latest commit automatically updated when the build xml is written. 
		//		-> However, this is also harmful for reproductibility when committing without updating metas or without building.
		// So we add the following constraint:
		//     when building, all upstream branch references need to be up to date, or be discarded for the build
		// Exceptions: 
		//     - libraries installed in repository have fixed revision ids
		//     - builds are fine if some up stream branch is outdated, as long as he outdated branch is not referenced

		RepositoryRef.XmlContextRefTrait xrepoRef = repoRef.xmlContextTrait;

		// Elements outside workspace mode never follow a moving branch; their revision comes fixed
		// from their metas.
		if (element!=null && !element.isWorkspace()) {
			// non-workspace elements use the revision fixed in their metas
			String revision = xrepoRef.expectFixedRevision(dkey);
			return resolveLibraryWithFixedRevision(repoRef, dkey, revision);
		}

		WorkspaceProject wsp = dorriria.WORKSPACES.getWorkspaceProject(dkey);
		// The workspace project is used only when the revision can be fixed to it; otherwise
		// resolution falls through to the packaged library.
		if (wsp!=null && xrepoRef.fixRevisionToWorkspace(this, dkey)) // otherwise, use packaged project 
			return wsp.getElement(dkey.type);

		// The remaining path needs a source repository to look up the current revision of the
		// moving version.
		if (!repoRef.isSource()) {
			String msg = "Repository '"+repoRef.name+"' does not support head versions";
			if (!repoRef.hasRepo())
				msg += " (project not connected to a repository)";
			throw DorriRiaException.newConfProblem(msg+":"+dkey);
		}

		String revision = xrepoRef.getUpdatedFixedRevision(this, dkey);
		return resolveLibraryWithFixedRevision(repoRef, dkey, revision);
	}

	MetaType getMetaType() {
		return element.META.getMetaType();
	}

	@Override
	public String toString() {
		return element+","+type.filename();
	}
}
