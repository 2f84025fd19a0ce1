/*
 * Builds a dependency graph of modules and products for one build plan and drives it through
 * resolution, configuration and action planning. A root selection node points at the requested
 * modules; resolving walks outgoing edges, loads each target and turns each module's declared
 * dependencies into further nodes and edges, reusing a node when two modules depend on the same
 * key. Configuration then runs in dependency order: a node is configured only after every node
 * with an edge into it, merging the configurations those edges hand to it, after which each module
 * node records its dependency lists per scope. Builder resolution and action planning recurse from
 * the root, with dependencies planned before the node itself and product subplans before the whole
 * graph. The order resolve, configure, then builders and actions matters, because later steps read
 * the elementC and conf values that configuration fills in.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfExpr;
import dorriria.core.conf.ConfMap;
import dorriria.core.conf.ConfMapping;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.Exclude;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.Task;
import dorriria.core.impl.TaskSet;
import dorriria.xml.ModXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleBuildPlan extends BuildPlan
{
    /**
     * All graph nodes: module nodes keyed by their KeyE, product nodes keyed by their role string,
     * plus the root under INITNODE_KEY; lookups here make repeated dependencies share one node.
     */
    private final Map<Object, Node> nodes = new HashMap<Object, Node>();

    /**
     * Root of the graph; its outgoing edges are the modules the plan was asked for, and every
     * traversal starts here.
     */
    private final SelectionNode initialNode;

    /**
     * Excludes applied to every module node in the graph, on top of the per-node excludes gathered
     * from incoming edges.
     */
    final Exclude excludeDeep;

    /**
     * Added to the configuration of every source module during configure(); empty unless
     * setGroupConfs is called.
     */
    private ConfMap groupConfs = ConfMap.EMPTY;

    /** tasks for which resolve() and configure() has been called */
    private TaskSet resolvedFor = TaskSet.NONE;

    /**
     * Node backed by a loaded element; element is set when the edge into it resolves its target,
     * and elementC only once configure() has run.
     */
    private abstract class ElementNode<K, E extends Element, EC extends ElementC>
            extends Node<K>
    {
        protected E element;

        protected EC elementC;

        ElementNode(K key)
        {
            super(key);
        }

        @Override
        DorriRiaContextOfXml getContext()
        {
            return element.context;
        }

        @Override
        void resolve(TaskSet tasks) throws DorriRiaException
        {
            // External elements get no dependency traversal, so their declared dependencies never
            // enter the graph.
            if (element.META.isExternal())
                return;
            super.resolve(tasks);
        }

        @Override
        void configure() throws DorriRiaException
        {
            super.configure();
            // elementC is the configured part chosen by this node's merged configuration, so two
            // plans reaching the same element with different confs get different parts.
            report.configure(element.key, conf_node);
            elementC = (EC) element.getCPart(new ConfKey(conf_node));
        }
    }

    /**
     * Fixed key for the root so it fits in the same nodes map as real modules without clashing
     * with them.
     */
    private static final KeyE INITNODE_KEY = KeyE.newUnversioned(null,
            "-system-", "-dummy-");

    /**
     * Root node with no element of its own; it only supplies the context used to resolve the
     * top-level modules and holds their edges.
     */
    private class SelectionNode extends Node<KeyE>
    {
        final DorriRiaContextOfXml context;

        SelectionNode(DorriRiaContextOfXml context)
        {
            super(INITNODE_KEY);
            this.context = context;
        }

        @Override
        DorriRiaContextOfXml getContext()
        {
            return context;
        }
    }

    /**
     * Directed dependency from one node to an element node, carrying the scope and condition under
     * which it applies and the mapping that turns the source node's configuration into the
     * target's.
     */
    private abstract class Edge
    {
        final KeyE dkey;

        final Node from;

        final ElementNode to;

        final String source;

        final Scope scope;

        final ConfExpr confExpr;

        final ConfMapping confMapping;

        /**
         * Stays null when confExpr is false for the source's configuration, so the target then
         * receives nothing from this edge.
         */
        ConfMap conf; // after configure()

        abstract Object getKey();

        abstract void resolveTarget(DorriRiaContextOfXml from)
                throws DorriRiaException;

        Edge(Node from, ElementNode to, KeyE dkey, ConfExpr confExpr,
                Scope scope, ConfMapping mapping, String source)
        {
            this.from = from;
            this.to = to;
            this.dkey = dkey;
            this.confExpr = confExpr;
            this.scope = scope;
            confMapping = mapping;
            this.source = source;
        }

        /**
         * Returns null for product edges, which callers use to tell the two edge kinds apart.
         */
        public ModuleEdge castToModuleEdge()
        {
            if (this instanceof ModuleEdge)
                return (ModuleEdge) this;
            return null;
        }

        ElementNode getNode()
        {
            return to;
        }

        @Override
        public String toString()
        {
            return from.key + "->" + dkey;
        }
    }

    /**
     * Edge to a module; subsumed, loadgroup and exclude are passed through to the recorded
     * ModuleDeps entries.
     */
    private class ModuleEdge extends Edge
    {
        final boolean subsumed;

        final String loadgroup;

        final Exclude exclude;

        ModuleEdge(Node from, ModuleNode to, KeyE dkey, ConfExpr conf,
                Scope scope, ConfMapping mapping, boolean subsumed,
                String loadgroup, Exclude exclude)
        {
            this(from, to, dkey, conf, scope, mapping, subsumed, loadgroup,
                    null, exclude);
            // This constructor is only for edges whose target is already loaded, as for the
            // modules added directly to the plan.
            assert to.element != null;
        }

        ModuleEdge(Node from, ModuleNode to, KeyE dkey, ConfExpr conf,
                Scope scope, ConfMapping mapping, boolean subsumed,
                String loadgroup, String source, Exclude exclude)
        {
            super(from, to, dkey, conf, scope, mapping, source);
            this.subsumed = subsumed;
            this.loadgroup = loadgroup;
            this.exclude = exclude;
            assert exclude != null;
        }

        @Override
        Object getKey()
        {
            return dkey;
        }

        @Override
        ModuleNode getNode()
        {
            return (ModuleNode) to;
        }

        @Override
        void resolveTarget(DorriRiaContextOfXml from) throws DorriRiaException
        {
            // The target node is shared, so only the first edge reaching it loads the module;
            // later edges only intersect their excludes in when they are the ones that set it.
            if (getNode().element == null) {
                Module dmodule = from.resolveModule(source, dkey);
                getNode().set(dmodule, exclude);
            }
        }
    }

    /**
     * Edge to a product; its target node is keyed by role, so all products with one role share a
     * node.
     */
    private class ProductEdge extends Edge
    {
        final String role;

        final String artifact;

        ProductEdge(Node from, ProductNode to, KeyE dkey, ConfExpr conf,
                Scope scope, ConfMapping mapping, String source,
                String artifact, String role)
        {
            super(from, to, dkey, conf, scope, mapping, source);
            this.role = role;
            this.artifact = artifact;
        }

        @Override
        Object getKey()
        {
            return role;
        }

        @Override
        ProductNode getNode()
        {
            return (ProductNode) to;
        }

        @Override
        void resolveTarget(DorriRiaContextOfXml from) throws DorriRiaException
        {
            if (getNode().element == null) {
                // Loads the product through the source node's context the first time any edge
                // reaches this role.
                getNode().element = (Product) from.resolveElement(source, dkey);
            }
        }
    }

    protected Collection<ElementC> gatherReleases()
    {
        // A HashSet, so a configured part reachable through several nodes is returned once.
        Collection<ElementC> r = new HashSet<ElementC>();
        for (Node n : nodes.values()) {
            if (n instanceof ModuleNode) {
                ModuleNode mn = (ModuleNode) n;
                // A node never configured (excluded or out of scope) has no release.
                if (mn.elementC != null)
                    r.add(mn.elementC);
            }
        }
        return r;
    }

    public ModuleBuildPlan(DorriRia dorriria, ElementC<Module> cmodule)
    {
        // No deep excludes: only the excludes on individual dependency edges apply.
        this(dorriria, cmodule, Exclude.NONE);
    }

    public ModuleBuildPlan(DorriRia dorriria, ElementC<Module> cmodule,
            Exclude excludes)
    {
        // The given excludes become excludeDeep for the whole graph, while the module's own root
        // edge uses Exclude.NONE.
        this(dorriria, cmodule.element.context, cmodule.key, excludes);
        addModule(cmodule.element, cmodule.getConfiguration(), Exclude.NONE);
    }

    public ModuleBuildPlan(DorriRia dorriria, DorriRiaContextOfXml context,
            Object key, Exclude excludeDeep)
    {
        // Registers the root first so later node lookups and configure() see it alongside module
        // nodes.
        super(dorriria, key);
        initialNode = new SelectionNode(context);
        nodes.put(initialNode.key, initialNode);
        this.excludeDeep = excludeDeep;
    }

    public void addModule(Module m, ConfMap confs, Exclude exclude)
    {
        // Reuses the node if the module is already in the graph, intersecting this call's excludes
        // into it.
        ModuleNode mnode = addModuleNode(m, exclude);
        ConfMapping mapping = DorriRiaUtil.newMapping(confs);
        // The edge condition is ConfExpr.TRUE, so the module is taken for any root configuration,
        // in MAIN scope, with the mapping built from confs.
        initialNode.addEdge(new ModuleEdge(initialNode, mnode, m.key,
                ConfExpr.TRUE, Scope.MAIN, mapping, false, null, exclude));
    }

    public void setGroupConfs(ConfMap groupConfs)
    {
        this.groupConfs = groupConfs;
    }

    public Module expectModule()
    {
        // Fails the same way as expectLoneCPart when the plan has other than one primary module.
        return expectLoneCPart().element;
    }

    public ModuleC expectLoneCPart()
    {
        Collection<ModuleCDep> cElements = getPrimaryModules();
        // Holds only for plans built around one selected module; zero or several MAIN-scope root
        // edges raise an Error rather than a checked exception.
        if (cElements.size() != 1) {
            throw new Error("Expected single module, got '" + cElements.size()
                    + ". Is plan ModuleSelection?");
        }
        return cElements.iterator().next().moduleC;
    }

    private ModuleNode addModuleNode(Module module, Exclude exclude)
    {
        ModuleNode r = addModuleNode(module.key);
        r.set(module, exclude);
        return r;
    }

    private ModuleNode addModuleNode(KeyE key)
    {
        // Cast assumes the key belongs to a module node; product roles are strings, so they do not
        // collide with KeyE keys here.
        ModuleNode r = (ModuleNode) nodes.get(key);
        if (r == null) {
            r = new ModuleNode(key);
            nodes.put(r.key, r);
        }
        return r;
    }

    private ProductNode addProductNode(String role)
    {
        ProductNode r = (ProductNode) nodes.get(role);
        if (r == null) {
            r = new ProductNode(role);
            nodes.put(r.key, r);
        }
        return r;
    }

    public Collection<ModuleCDep> getPrimaryModules()
    {
        // Root edges in insertion order; product edges and non-MAIN module edges are skipped
        // below.
        Map os = initialNode.outgoing;
        List<ModuleCDep> r = new ArrayList<ModuleCDep>(os.size());
        for (Object ekey : os.keySet()) {
            Edge o = (Edge) os.get(ekey);
            ModuleEdge mEdge = o.castToModuleEdge();
            if (mEdge == null || mEdge.scope != Scope.MAIN)
                continue;
            ModuleNode node = mEdge.getNode();
            // elementC is null before configure(), so this is only meaningful after
            // resolveAndConfigure.
            r.add(new ModuleCDep(node.elementC, mEdge.exclude));
        }
        return r;
    }

    /**
     * Unlike other plans, a module plan shared by several parents is resolved again for tasks an
     * earlier call did not cover: a build plug-in's plan is first resolved for build_release alone.
     */
    @Override
    public void resolveAndConfigure(TaskSet tasks) throws DorriRiaException
    {
        // A call for a task set already covered is a no-op; a wider set re-runs resolution for the
        // tasks not yet seen.
        if (resolvedFor.includes(tasks))
            return;
        resolveAndConfigureDependencies(tasks);
        resolveBuilders(tasks);
    }

    @Override
    public void resolveAndConfigureDependencies(TaskSet tasks)
            throws DorriRiaException
    {
        // Recorded before resolving so setDependencies, which reads the combined scope, sees every
        // requested task.
        resolvedFor = resolvedFor.combine(tasks);
        initialNode.resolve(tasks);
        configure();
    }

    @Override
    protected void resolveBuilders(TaskSet tasks) throws DorriRiaException
    {
        // Needs elementC on every module node reached, so it must follow configure().
        initialNode.resolveBuilders(tasks);
    }

    Map<String, BuildPlan> collectProductPlans(TaskSet tasks)
            throws DorriRiaException
    {
        Map<String, BuildPlan> plans = new LinkedHashMap<String, BuildPlan>();
        // Order follows the first time each role is reached depth-first, since the map keeps
        // insertion order.
        initialNode.collectProductPlans(plans, tasks.getScope());
        return plans;
    }

    /**
     * Configures nodes in dependency order: each pass removes skipped or already configured nodes,
     * then configures the first node whose incoming sources are all configured and starts a new
     * pass. The loop stops when a whole pass changes nothing. For example with root R, modules A
     * and B and edges R->A, A->B: R, then A, then B are configured, and reverseOrder ends as B, A,
     * R.
     */
    private void configure() throws DorriRiaException
    {
        // A working copy, so removals here leave the plan's node map intact.
        Set<Node> nodes = new HashSet<Node>(this.nodes.values());

        LinkedList<Node> reverseOrder = new LinkedList<Node>();

        int sizeBefore;
        int sizeAfter;

        do {
            sizeBefore = nodes.size();

            for (Iterator<Node> iterator = nodes.iterator(); iterator.hasNext();) {
                Node n = iterator.next();

                // Ignored nodes are module nodes whose element was never loaded, because every
                // edge to them was skipped.
                if (n.ignore() || n.isConfigured()) {
                    // Nodes configured by an earlier call still get the dependencies of new scopes.
                    if (n.isConfigured())
                        reverseOrder.addLast(n);
                    iterator.remove();
                    continue;
                }

                // Waits for a later pass, after its sources have been configured.
                if (!n.isConfigurable())
                    continue;

                Backtrace.start("configure module", n.key);
                try {
                    n.configure();
                } finally {
                    Backtrace.end(n.key);
                }

                iterator.remove();
                // Adding at the front puts dependencies ahead of their dependents, so
                // setDependencies runs leaves first and finds their ModuleDeps already in place.
                reverseOrder.addFirst(n);
                // Restarting the pass after each configured node lets newly configurable nodes be
                // found from the start of the set.
                break;

            }

            sizeAfter = nodes.size();
            // All nodes handled: only now are dependency lists built, because they need elementC
            // and conf_node of every node reached.
            if (sizeAfter == 0) {
                for (Node n : reverseOrder) {
                    if (n instanceof ModuleNode) {
                        ModuleNode mn = (ModuleNode) n;
                        mn.setDependencies();
                    }
                }
                break;
            }
        } while (sizeAfter != sizeBefore);

        // Remaining nodes each have an unconfigured source, which with resolution finished only a
        // cycle of edges leaves behind.
        if (sizeAfter != 0) {
            throw DorriRiaException.newConfProblem(
                    "Could not configure due to cyclical dependency: " + nodes);
        }
    }

    @Override
    protected void buildActionListForPlan(ActionQueue queue, TaskSet tasks)
            throws Exception
    {
        // Products always plan as release builds, whatever tasks were asked for the module plan
        // itself.
        Map<String, BuildPlan> plans = collectProductPlans(tasks);
        TaskSet ptasks = tasks.with(Task.build_release);
        for (BuildPlan subplan : plans.values()) {
            subplan.buildActionList(queue, ptasks);
        }
        // Module actions are queued after all product subplans, so products are ready before
        // modules that use them.
        initialNode.buildActionList(queue, tasks);
    }

    /**
     * Graph node of type K key; keeps edges in both directions, incoming for configuration order
     * and outgoing for traversal.
     */
    private abstract class Node<K>
    {
        final K key;

        final Set<Edge> incoming = new HashSet<Edge>();

        /**
         * Keyed by the edge's dkey, so a second edge with the same key replaces the first here.
         */
        final Map<Object, Edge> outgoing = new LinkedHashMap<Object, Edge>();

        /**
         * Null until configure(); isConfigured() and the edge conditions all read it.
         */
        ConfMap conf_node = null; // after configure()

        /** tasks for which resolve() has been called */
        private TaskSet resolvedFor = TaskSet.NONE;

        Node(K key)
        {
            this.key = key;
        }

        abstract DorriRiaContextOfXml getContext();

        public boolean ignore()
        {
            return false;
        }

        protected boolean skipDependency(Edge o)
        {
            return false;
        }

        /**
         * Full filter used after configuration: the scope must cover the edge, its condition must
         * hold for this node's configuration, and the subclass filter must not drop it.
         */
        private boolean skipDependency(Edge o, Scope scope)
        {
            if (!scope.includes(o.scope))
                return true;
            // Needs conf_node, so this overload may only be used after configure().
            if (!o.confExpr.evaluate(conf_node))
                return true;
            if (skipDependency(o))
                return true;
            return false;
        }

        void addOutgoing(Edge e)
        {
            // Uses dkey, not getKey(), so product edges are keyed by their product key here while
            // their nodes are keyed by role.
            outgoing.put(e.dkey, e);
        }

        void addIncoming(Edge e)
        {
            incoming.add(e);
        }

        void addEdge(Edge e)
        {
            addOutgoing(e);
            // Both ends are wired together so configure() can see the edge from the target side.
            e.to.addIncoming(e);
        }

        void resolve(TaskSet tasks) throws DorriRiaException
        {
            // Stops repeat visits along shared paths and cycles; a wider task set visits again for
            // the tasks not yet covered.
            if (resolvedFor.includes(tasks))
                return;
            resolvedFor = resolvedFor.combine(tasks);
            // Subsumed dependencies are kept when IDE tasks are requested, and for modules built
            // from source, which merge them into their release.
            resolveSelf(!tasks.hasIDE());
            resolveDependencies(tasks);
        }

        void resolveSelf(boolean ignoreSubsumed) throws DorriRiaException
        {
        }

        /**
         * Resolves in two phases: first loads the targets of all edges in scope that survive the
         * skip filter, inside one report block, then recurses into them. Edge conditions are not
         * checked here because no node is configured yet, so targets are loaded for every
         * condition.
         */
        void resolveDependencies(TaskSet tasks) throws DorriRiaException
        {
            DorriRiaContextOfXml context = getContext();
            Scope scope = tasks.getScope();

            Backtrace.start("resolve dependencies"
                    + ((this == ModuleBuildPlan.this.initialNode) ? " top"
                            : ""), context);
            try {

                report.startResolve(context, "module dependencies");
                List<Edge> resolved = new ArrayList<Edge>(outgoing.size());
                for (Edge o : outgoing.values()) {
                    // Scope is checked here separately because skipDependency(o) is only the
                    // subclass filter.
                    if (!scope.includes(o.scope))
                        continue;
                    if (skipDependency(o))
                        continue;
                    o.resolveTarget(context);
                    resolved.add(o);
                }
                report.endResolve();

                for (Edge o : resolved) {
                    // Recursion happens after the report block closes, so report calls for one
                    // node do not nest inside another's.
                    o.getNode().resolve(tasks);
                }
            } finally {
                Backtrace.end(context);
            }
        }

        /**
         * Walks the same edges as planning, after configuration, so only dependencies that apply
         * to this configuration reach their builders.
         */
        void resolveBuilders(TaskSet tasks) throws DorriRiaException
        {
            Backtrace.start("resolve builders", key);
            try {
                Scope scope = tasks.getScope();
                for (Edge o : outgoing.values()) {
                    if (skipDependency(o, scope))
                        continue;
                    o.getNode().resolveBuilders(tasks);
                }
            } finally {
                Backtrace.end(key);
            }
        }

        boolean isConfigured()
        {
            if (conf_node != null)
                return true;
            return false;
        }

        /**
         * True only when every incoming edge's source has a configuration, so the edges' conf
         * values are final; a node with no incoming edges, such as the root, is configurable at
         * once.
         */
        boolean isConfigurable()
        {
            for (Iterator iterator = incoming.iterator(); iterator.hasNext();) {
                Edge e = (Edge) iterator.next();
                if (!e.from.isConfigured())
                    return false;
            }
            return true;
        }

        /**
         * Merges the confs of every incoming edge whose condition held, adds groupConfs for source
         * modules, then computes each outgoing edge's conf. For example with edges giving {a} and
         * {b}, conf_node becomes the union of both, and an outgoing edge whose confExpr fails on
         * it keeps conf null.
         */
        void configure() throws DorriRiaException
        {
            ConfMap.Builder builder = new ConfMap.Builder();
            for (Edge e : incoming) {
                if (e.conf != null) {
                    builder.addAll(e.conf);
                }
            }
            // The instanceof check also excludes the root, whose element is absent.
            if (this instanceof ModuleBuildPlan.ModuleNode) {
                Module m = ((ModuleNode) this).element;
                if (m.isSource())
                    builder.addAll(groupConfs);
            }
            conf_node = builder.build();

            for (Edge o : outgoing.values()) {
                if (o.confExpr.evaluate(conf_node))
                    o.conf = o.confMapping.evaluate(conf_node);
            }
        }

        /**
         * Depth-first over applicable edges; ProductNode overrides this to record its own plan
         * instead of recursing.
         */
        void collectProductPlans(Map<String, BuildPlan> plans, Scope scope)
                throws DorriRiaException
        {
            Backtrace.start("collect product plans", key);
            try {
                for (Edge o : outgoing.values()) {
                    if (skipDependency(o, scope))
                        continue;
                    o.to.collectProductPlans(plans, scope);
                }
            } finally {
                Backtrace.end(key);
            }
        }

        /**
         * Tasks passed to a dependency: modules outside the workspace get clean and release builds
         * in place of eclipse unsetup and setup.
         */
        private TaskSet requiredTasks(ElementC elementC, TaskSet tasks)
        {
            if (!elementC.element.isWorkspace()) {
                // outside the workspace, eclipse tasks become release builds
                tasks = tasks.replace(Task.eclipse_unsetup, Task.build_clean);
                tasks = tasks.replace(Task.eclipse_setup, Task.build_release);
            }
            return tasks;
        }

        public void buildActionListForNode(ActionQueue queue, TaskSet tasks)
                throws Exception
        {
        }

        /**
         * Plans applicable module dependencies depth-first before this node's own actions, so a
         * dependency is queued before anything that needs it; product edges are not recursed here.
         */
        public void buildActionList(ActionQueue queue, TaskSet tasks)
                throws Exception
        {
            Backtrace.start("plan", key);
            try {
                // -- Dependencies

                Scope scope = tasks.getScope();

                for (Edge o : outgoing.values()) {
                    if (skipDependency(o, scope))
                        continue;

                    // Product edges are skipped here; their plans are added by
                    // buildActionListForPlan.
                    ModuleEdge me = o.castToModuleEdge();
                    if (me != null) {
                        ModuleC moduleC = me.getNode().elementC;
                        TaskSet depTasks = requiredTasks(moduleC, tasks);
                        me.getNode().buildActionList(queue, depTasks);
                    }
                }

                buildActionListForNode(queue, tasks);

            } finally {
                Backtrace.end(key);
            }
        }

        @Override
        public String toString()
        {
            return key
                    + " "
                    + (conf_node == null ? "[unconfigured]" : conf_node
                            .toString());
        }

    }

    /**
     * Node for one module; reads the module's dependency XML once and records its dependency lists
     * per scope after configuration.
     */
    private class ModuleNode extends ElementNode<KeyE, Module, ModuleC>
    {
        /**
         * Makes resolveSelf parse the XML only once, so the ignoreSubsumed value of the first call
         * decides which edges exist.
         */
        private boolean processed = false;

        /**
         * Starts at ALL so the first set() call's excludes become the node's excludes after
         * intersection.
         */
        private Exclude exclude = Exclude.ALL;

        @Override
        DorriRiaContextOfXml getContext()
        {
            return element.context;
        }

        public ModuleNode(KeyE key)
        {
            super(key);
        }

        void set(Module element, Exclude exclude)
        {
            this.element = element;
            // Each edge that loads the node narrows its excludes to what it and the earlier ones
            // have in common.
            this.exclude = Exclude.intersection(this.exclude, exclude);
        }

        @Override
        protected boolean skipDependency(Edge o)
        {
            ModuleEdge me = o.castToModuleEdge();
            if (me == null)
                return false;
            // Decides on the target's key and whether the dependency is subsumed.
            return skipDependency(me.getNode().key, me.subsumed);
        }

        /**
         * If we have a source module as input for dependency resolution, we
         * also want source dependencies.
         */
        private boolean hasSourceInput()
        {
            if (element.isSource())
                return true;
            // Checks the elements of the modules the plan was asked for, reached through the
            // root's edges.
            for (Object edge : initialNode.outgoing.values()) {
                Edge o = (Edge) edge;
                ModuleEdge me = o.castToModuleEdge();
                if (me.getNode().element.isSource())
                    return true;
            }
            return false;
        }

        /**
         * With any source module involved nothing is skipped; otherwise subsumed dependencies,
         * this node's excludes and the plan-wide deep excludes each drop the dependency.
         */
        private boolean skipDependency(KeyE dkey, boolean subsumed)
        {
            if (hasSourceInput())
                return false;
            if (subsumed)
                return true;
            if (exclude.match(dkey))
                return true;
            if (excludeDeep.match(dkey))
                return true;
            return false;
        }

        /**
         * Turns each declared module and product dependency into a node and an edge from this
         * node, reusing existing nodes with the same key or role.
         */
        private void processDependencies(DorriRiaContextOfXml context,
                boolean ignoreSubsumed) throws DorriRiaException
        {
            Iterable<ModXml.Dependency> deps = element.xmlOfModuleDependencies();
            for (Iterator<ModXml.Dependency> iterator = deps.iterator(); iterator.hasNext();) {
                ModXml.Dependency d = iterator.next();

                String source = d.source;
                // Dependencies with source "system" get no edge here; system entries are handled
                // from the XML in setDependencies.
                if ("system".equals(source))
                    continue;

                if (d.subsumed && ignoreSubsumed)
                    continue;

                KeyE dkey = context.newModuleKeyE(d);
                // A dependency without a scope counts as MAIN.
                Scope dscope = DorriRiaUtil.getScope(d.scope, Scope.MAIN);
                ConfExpr dconfs = DorriRiaUtil.parseConfExpr(d.conf);
                Exclude dexcludes = Exclude.newExclude(d.excludes);

                Backtrace.start("process dependency", dkey);
                try {
                    // Target element stays unset until the edge's resolveTarget loads it.
                    ModuleNode dnode = addModuleNode(dkey);
                    ConfMapping dmapping = DorriRiaUtil.parseMapping(
                            d.confMapping, ConfMapping.EMPTY);
                    addEdge(new ModuleEdge(this, dnode, dkey, dconfs, dscope,
                            dmapping, d.subsumed, d.loadgroup, source, dexcludes));
                } finally {
                    Backtrace.end(dkey);
                }

            }

            Iterable<ModXml.Product> pdeps = element.xmlOfProductDependencies();
            for (Iterator<ModXml.Product> iterator = pdeps.iterator(); iterator.hasNext();) {
                ModXml.Product d = iterator.next();

                String source = d.source;
                KeyE dkey = context.newProductKeyE(d);
                ConfExpr dconfs = DorriRiaUtil.parseConfExpr(d.conf);

                Backtrace.start("process dependency", dkey);
                try {
                    ProductNode dnode = addProductNode(d.role);
                    ConfMapping dmapping = DorriRiaUtil.parseMapping(
                            d.confMapping, ConfMapping.EMPTY);
                    // Product dependencies are always in MAIN scope.
                    addEdge(new ProductEdge(this, dnode, dkey, dconfs,
                            Scope.MAIN, dmapping, source, d.artifact, d.role));
                } finally {
                    Backtrace.end(dkey);
                }

            }
        }

        @Override
        void resolveSelf(boolean ignoreSubsumed) throws DorriRiaException
        {
            if (processed)
                return;
            processed = true;

            DorriRiaContextOfXml context = element.context.resolveSelf();

            Backtrace.start("process dependencies", context);
            try {

                // Source modules keep their subsumed dependencies even when the caller would drop
                // them.
                processDependencies(context, ignoreSubsumed && !element.isSource());

            } finally {
                Backtrace.end(context);
            }
        }

        @Override
        public boolean ignore()
        {
            // A module node reached only through skipped edges never gets an element and is left
            // out of configuration.
            if (element == null)
                return true;
            return false;
        }

        public void setDependencies() throws DorriRiaException
        {
            // Builds lists for the broadest scope requested so far on this plan.
            setDependencies(ModuleBuildPlan.this.resolvedFor.getScope());
        }

        /**
         * Builds this node's ModuleDeps for the scope, building the parent scope's first and
         * passing it in as the base. Already built scopes return at once, so repeated configure()
         * calls only add lists for new scopes.
         */
        public void setDependencies(Scope scope) throws DorriRiaException
        {
            if (elementC.getDependencies(scope) != null)
                return;
            Scope pscope = scope.getParent();
            ModuleDeps pdeps = null;
            if (pscope != null) {
                setDependencies(pscope);
                pdeps = elementC.getDependencies(pscope);
            }
            ModuleDeps deps = new ModuleDeps(elementC, scope, pdeps);
            setDependencies(scope, deps);
            elementC.setDependencies(scope, deps);
        }

        private void setDependencies(Scope scope, ModuleDeps deps)
                throws DorriRiaException
        {
            // External modules get an empty list for the scope.
            if (element.META.isExternal())
                return;
            Backtrace.start("setup dependencies", element.context);
            try {

                for (Edge o : outgoing.values()) {

                    // Exact scope match: dependencies of parent scopes come through the parent
                    // ModuleDeps instead.
                    if (o.scope != scope)
                        continue;

                    if (!o.confExpr.evaluate(conf_node))
                        continue;

                    if (skipDependency(o))
                        continue;

                    ModuleEdge me = o.castToModuleEdge();
                    if (me != null) {
                        // The target's elementC is set, as setDependencies runs only after every
                        // node has been configured.
                        ModuleC elementC = me.getNode().elementC;
                        deps.addModule(new ModuleDeps.ModuleDep(o.scope,
                                elementC, me.subsumed, me.loadgroup, me.exclude));
                    } else {
                        ProductEdge pe = (ProductEdge) o;
                        ProductC elementC = pe.getNode().elementC;
                        deps.addProduct(new ProductDeps.ProductDep(pe.role,
                                elementC, pe.artifact));
                    }
                }

                ModXml.Dependencies dependenciesXml = element.getMETA()
                        .expectMainXml().dependencies;
                // Checked-in and system dependencies do not appear as graph edges, so they are
                // read straight from the module's main XML with the same scope and condition
                // tests.
                for (ModXml.CheckedIn d : dependenciesXml.checkedIns) {
                    Scope dscope = DorriRiaUtil.getScope(d.scope, Scope.MAIN);
                    if (scope != dscope)
                        continue;
                    if (DorriRiaUtil.evaluateExpr(d.conf, conf_node))
                        deps.addCheckedIn(deps.new CheckedInDep(dscope, d.name,
                                d.type));
                }

                for (ModXml.System d : dependenciesXml.systems) {
                    Scope dscope = DorriRiaUtil.getScope(d.scope, Scope.MAIN);
                    if (scope != dscope)
                        continue;
                    if (DorriRiaUtil.evaluateExpr(d.conf, conf_node))
                        deps.addSystem(deps.new SystemDep(dscope, d.name,
                                d.tag));
                }
            } finally {
                Backtrace.end(element.context);
            }
        }

        @Override
        void resolveBuilders(TaskSet tasks) throws DorriRiaException
        {
            // Plug-ins for this module are resolved before those of its dependencies.
            resolveBuildPluginsForPart(elementC);
            super.resolveBuilders(tasks);
        }

        @Override
        public void buildActionListForNode(ActionQueue queue, TaskSet tasks)
                throws Exception
        {
            buildActionListForPart(queue, elementC, tasks);
        }
    }

    /**
     * Node for a product role; it hands its product to a separate build plan instead of planning
     * actions itself.
     */
    private class ProductNode extends ElementNode<String, Product, ProductC>
    {
        ProductNode(String key)
        {
            super(key);
        }

        @Override
        DorriRiaContextOfXml getContext()
        {
            return element.context;
        }

        @Override
        void configure() throws DorriRiaException
        {
            super.configure();
            BuildPlan subplan = dorriria.getBuildPlan(elementC);
            // The product's own plan is resolved and configured as soon as this node is
            // configured, for release builds only.
            subplan.resolveAndConfigure(TaskSet.NONE.with(Task.build_release));
        }

        @Override
        void collectProductPlans(Map<String, BuildPlan> plans, Scope scope)
                throws DorriRiaException
        {
            BuildPlan subplan = dorriria.getBuildPlan(elementC);
            // Keyed by role, so a role reached along several paths is recorded once, at its first
            // position.
            plans.put(key, subplan);
        }
    }
}
