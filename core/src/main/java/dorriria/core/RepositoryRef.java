/*
 * Gives a named handle to a repository inside a DorriRia context, keeping a default org and a
 * default version and passing repository questions such as source, universe and URI to the
 * RepositoryInstance that getRepo returns. LocalRef and NamedRef hold an instance directly.
 * DerivedRef forwards its repository to a prototype and falls back to the prototype's defaults.
 * LazyRef asks a locator for the instance on first use. In an XML context an XmlContextRefTrait is
 * attached, which reads and writes the revision an upstream dependency is pinned to, or the
 * "workspace" marker that means following the workspace head.
 */
package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.Version;
import dorriria.util.Callable;

public abstract class RepositoryRef {

    /**
     * Stored in UPSTREAM_REVISIONS in place of a revision to mean that the dependency follows the
     * workspace head revision instead of a fixed one.
     */
    private static final String WORKSPACE = "workspace";
    public final DorriRiaContext context;
    public final String name;
    /**
     * Set only when context.isXmlContext() is true, otherwise null, so callers must check before
     * use.
     */
    public final XmlContextRefTrait xmlContextTrait;

    /**
     * Not inherited by subclasses as a value; DerivedRef reaches its prototype's value only
     * through the getDefaultOrg override.
     */
    private String defaultOrg;

    private Version defaultVersion;

    public RepositoryRef(DorriRiaContext context, String name) {
        this.context = context;
        this.name = name;
        if (context.isXmlContext()) {
            xmlContextTrait = new XmlContextRefTrait(this, (DorriRiaContextOfXml) context);
        } else {
            xmlContextTrait = null;
        }
    }

    public abstract RepositoryInstance getRepo() throws DorriRiaException;

    public abstract boolean isLocal();

    public boolean isSource() throws DorriRiaException {
        return getRepo().isSource();
    }

    public boolean hasRepo() throws DorriRiaException {
        return getRepo().hasRepo();
    }

    /**
     * Same contract as expectOrg(null): the default org, or a configuration error when none is
     * set.
     */
    public String expectDefaultOrg() throws DorriRiaException {
        String r = getDefaultOrg();
        if (r == null) throw DorriRiaException.newConfProblem( //
                "\"org\" must be specified for repository: " + name);
        return r;
    }

    /**
     * Becomes true only through setMandatoryOrg and never goes back to false; a later
     * setDefaultOrg still changes the org that expectOrg compares against.
     */
    private boolean defaultOrgIsMandatory = false;

    public void setMandatoryOrg(String mandatoryOrg) {
        defaultOrgIsMandatory = true;
        setDefaultOrg(mandatoryOrg);
    }

    public String getDefaultOrg() {
        return defaultOrg;
    }

    public void setDefaultOrg(String defaultOrg) {
        this.defaultOrg = defaultOrg;
    }

    /**
     * The org and name arguments are ignored here, so one default applies to every module;
     * DerivedRef passes them on to its prototype.
     */
    public Version getDefaultVersion(String org, String name) {
        return defaultVersion;
    }

    public void setDefaultVersion(Version defaultVersion) {
        this.defaultVersion = defaultVersion;
    }

    /**
     * A null org falls back to the default and fails if there is none; a given org is returned as
     * is unless an org was made mandatory and differs. Example: after setMandatoryOrg("a"),
     * expectOrg(null) gives "a", expectOrg("a") gives "a" and expectOrg("b") throws.
     */
    public String expectOrg(String org) throws DorriRiaException {
        if (org == null) {
            String r = getDefaultOrg();
            if (r == null) throw DorriRiaException.newConfProblem( //
                    "'org' must be specified for repository: " + name);
            return r;
        } else {
            if (defaultOrgIsMandatory && !getDefaultOrg().equals(org))
                throw DorriRiaException.newConfProblem( //
                        "'org' must be '" + getDefaultOrg() + "' for repository: " + name);
            return org;
        }
    }

    public String getUniverse() throws DorriRiaException {
        return getRepo().getUniverse();
    }

    public RepositoryInstance.Source expectSourceRepo() throws DorriRiaException {
        return getRepo().asSource();
    }

    @Override
    public String toString() {
        return context + "--" + name;
    }

    /**
     * Always named "local" and always reports isLocal, which makes the XML trait take revisions
     * from the element itself or from the workspace head.
     */
    public static class LocalRef extends RepositoryRef {

        final RepositoryInstance repo;

        public LocalRef(DorriRiaContext context, RepositoryInstance repo) {
            super(context, "local");
            this.repo = repo;
        }

        @Override
        public boolean isLocal() {
            return true;
        }

        @Override
        public RepositoryInstance getRepo() throws DorriRiaException {
            return repo;
        }
    }

    public static class NamedRef extends RepositoryRef {

        /**
         * Holds the same value as the inherited name field, which this field hides inside NamedRef
         * and its subclasses.
         */
        final String name;
        final RepositoryInstance repo;

        NamedRef(DorriRiaContext context, String name, RepositoryInstance repo) {
            super(context, name);
            this.name = name;
            this.repo = repo;
        }

        @Override
        public RepositoryInstance getRepo() throws DorriRiaException {
            return repo;
        }

        @Override
        public boolean isLocal() {
            return false;
        }

        @Override
        public String toString() {
            return context + "--" + name;
        }

    }

    /**
     * Its own defaults win when set; unset ones are taken from the prototype at each call, so
     * later changes to the prototype show through. Locality and the repository itself always come
     * from the prototype.
     */
    public static class DerivedRef extends RepositoryRef {

        final RepositoryRef prototype;

        DerivedRef(RepositoryRef prototype, DorriRiaContext context, String name) {
            super(context, name);
            this.prototype = prototype;
        }

        @Override
        public boolean isLocal() {
            return prototype.isLocal();
        }

        @Override
        public RepositoryInstance getRepo() throws DorriRiaException {
            return prototype.getRepo();
        }

        @Override
        public String getDefaultOrg() {
            String r = super.getDefaultOrg();
            if (r == null) return prototype.getDefaultOrg();
            return r;
        }

        @Override
        public Version getDefaultVersion(String org, String name) {
            Version r = super.getDefaultVersion(org, name);
            if (r == null) return prototype.getDefaultVersion(org, name);
            return r;
        }

    }

    /**
     * Passes a null instance to NamedRef and keeps its own repo field, which getRepo fills on
     * demand.
     */
    public static class LazyRef extends NamedRef {
        final Callable<RepositoryInstance, DorriRiaException> locator;

        final String universe;
        private RepositoryInstance repo;

        LazyRef(DorriRiaContext context, String name, String universe, //
                Callable<RepositoryInstance, DorriRiaException> locator) {
            super(context, name, null);
            this.universe = universe;
            this.locator = locator;

        }

        @Override
        public RepositoryInstance getRepo() throws DorriRiaException {
            // The locator runs on the first call and again on any later call while it has returned
            // null; an exception from it propagates and nothing is cached.
            if (repo == null) {
                repo = locator.run();
            }
            return repo;

        }

        @Override
        public String getUniverse() throws DorriRiaException {
            // A universe known up front answers without running the locator.
            if (universe != null) return universe;
            return getRepo().getUniverse();
        }
    }

    public static class XmlContextRefTrait {

        final RepositoryRef ref;
        final DorriRiaContextOfXml context;

        /**
         * Cache of the revision read from UPSTREAM_REVISIONS or last written by
         * writeFixedRevision; it may hold the WORKSPACE marker.
         */
        private String fixedRevision;

        XmlContextRefTrait(RepositoryRef ref, DorriRiaContextOfXml context) {
            this.ref = ref;
            this.context = context;
        }

        /**
         * For a local ref that has a repository which is not a source, the revision is looked up
         * by the element key and, when the entry is missing, a warning is logged and the context
         * element's own revision is used. Any other local ref uses that element revision directly.
         * Non-local refs need a stored pin that is not the workspace marker.
         */
        public String expectFixedRevision(KeyE dkey) throws DorriRiaException {
            if (ref.isLocal()) // workspace is local and can be assumed to fixed
            {
                if (ref.hasRepo() && !ref.isSource()) {
                    String r = context.UPSTREAM_REVISIONS.get(dkey);
                    if (r == null) {
                        context.dorriria.logger.warn("Expected entry '" + //
                                context.UPSTREAM_REVISIONS.lookup(dkey) + //
                                "' in '" + context.element.key.fullnameAndVersionAndUniverse()
                                + ":meta/" + context.UPSTREAM_REVISIONS.getFileName() + "'");
                        return context.element.key.version.getRevision();
                    }
                    return r;
                } else {
                    return context.element.key.version.getRevision();
                }
            }

            // Read once and kept; a null result is not cached, so a later call reads the stored
            // value again.
            if (fixedRevision == null) {
                fixedRevision = readFixedRevision();
            }
            if (fixedRevision == null) throw DorriRiaException.newConfProblem(
                    "Upstream dependency not fixed to a revision: " + context + "-" + ref.name);
            if (fixedRevision.equals(WORKSPACE))
                throw DorriRiaException.newConfProblem( //
                        "Upstream dependency fixed to workspace: " + context + "-" + ref.name);
            return fixedRevision;
        }

        /**
         * Non-local pins are keyed by repository URI; getRepo here may run a LazyRef locator.
         */
        private String readFixedRevision() throws DorriRiaException {
            String repoUrl = ref.getRepo().getUri();
            return context.UPSTREAM_REVISIONS.get(repoUrl);
        }

        /**
         * A local ref always yields the current workspace head. A workspace element may refresh
         * its pin as traced below. Any other element can only read an existing pin through
         * expectFixedRevision.
         */
        public String getUpdatedFixedRevision(DorriRiaContext from, KeyE dkey)
                throws DorriRiaException {

            if (ref.isLocal()) return context.dorriria.getWorkspaceHeadRevision(ref.expectSourceRepo());

            if (context.element.isWorkspace()) {
                // With updateUpstream set, a stored revision is bypassed and the head is fetched
                // and written, unless this trait already holds a cached revision.
                if (!context.dorriria.updateUpstream) {
                    String r = readFixedRevision();
                    if ((r != null) && (!WORKSPACE.equals(r))) return r;
                }

                // A stored "workspace" pin is kept. Otherwise writeFixedRevision assigns
                // fixedRevision, so the return below yields the head revision just written.
                if (fixedRevision == null && WORKSPACE.equals(readFixedRevision()))
                    fixedRevision = WORKSPACE;
                if (fixedRevision == null) {
                    DorriRia dorriria = from.dorriria;
                    // The head comes from the caller's DorriRia, and the result is stored through
                    // writeFixedRevision, which also caches it.
                    String latest = dorriria.getWorkspaceHeadRevision(ref.getRepo().asSource());
                    writeFixedRevision(from, dkey, latest);
                    dorriria.logger.log(//
                            "  head revision of '" + ref.name + "' -> " + latest);
                }

                else if (fixedRevision.equals(WORKSPACE))
                    return context.dorriria.getWorkspaceHeadRevision(ref.expectSourceRepo());
                return fixedRevision;
            } else //
            {
                return expectFixedRevision(dkey);
            }
        }

        /**
         * Returns true when the dependency already follows the workspace, either because it is
         * local or because the marker is cached, or when it can be switched: only a source
         * repository inside a workspace element gets the marker written. Otherwise it returns
         * false and nothing changes.
         */
        public boolean fixRevisionToWorkspace(DorriRiaContext from, KeyE key) //
                throws DorriRiaException {
            if (ref.isLocal()) return true;
            if (WORKSPACE.equals(fixedRevision)) return true;

            if (ref.isSource() && context.element.isWorkspace()) {
                writeFixedRevision(from, key, WORKSPACE);
                return true;
            } else
                return false;
        }

        /**
         * Writes only when the value differs from the stored one, and only for a workspace
         * element; any other element gets an internal error on a change. In both the unchanged and
         * the written case the value becomes the cached fixedRevision.
         */
        private void writeFixedRevision(DorriRiaContext from, KeyE dkey, String latest)
                throws DorriRiaException {
            String repoUrl = ref.getRepo().getUri();
            String latestPreviously = context.UPSTREAM_REVISIONS.get(repoUrl);

            if (!latest.equals(latestPreviously)) {
                if (context.element.isWorkspace()) //
                {
                    context.UPSTREAM_REVISIONS.putAndUpdate(repoUrl, latest);
                } else //
                    throw DorriRiaException.newInternalError(//
                            "Cannot update revision for '" + dkey + "' " + latestPreviously + "->"
                                    + latest);
            }
            fixedRevision = latest;
        }

    }

}
