/*
 * Reads the product assembly descriptor and answers queries about it by walking its targets with
 * AssemblyVisitor. The visitor starts at each target and follows refs to other named targets. It
 * also visits assemblers with their named inputs, products, module selections and if-branches,
 * giving each member a path string derived from the target name. Each query subclasses the
 * visitor, overrides one or two visit hooks and collects what they receive, mostly into maps keyed
 * by that path. A configuration filters products and picks one if-branch; without one, every
 * branch is walked.
 */
package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.Exclude;
import dorriria.core.impl.KeyC;
import dorriria.core.impl.KeyE;
import dorriria.xml.CmnXml;
import dorriria.xml.PrdXml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProductBuildMeta extends ElementBuildMeta {
    public ProductBuildMeta(final MetaDir dir) { super(dir); }

    /**
     * Product assemblies get no extra checks here.
     */
    @Override
    public void check() throws DorriRiaException {
    }

    @Override
    public MetaType getMetaType() {
        return MetaType.PRODUCT_ASSEMBLY;
    }

    /**
     * One module selection ready for resolution: the artifact, the group-level conf mapping, the
     * includes to resolve and the excludes built from the xml.
     */
    static class ModuleSelection {
        ModuleSelection(String artifact, String groupMapping, List<PrdXml.Include> includes, Exclude excludes) {
            this.artifact = artifact;
            this.groupMapping = groupMapping;
            this.includes = includes;
            this.excludes = excludes;
        }
        final String artifact;
        final String groupMapping;
        final List<PrdXml.Include> includes;
        final Exclude excludes;
    }

    /**
     * Collects every module selection reached under the sub-key's configuration, keyed by its
     * visitor path.
     */
    public Map<String, ModuleSelection> getModuleSelections(final KeyC key) throws DorriRiaException {
        final ConfMap conf = key.subkey.conf;
        Map<String, ModuleSelection> r = new HashMap<>();
        new AssemblyVisitor<Object>(conf) {
            @Override public Object visitModuleSelection(String path, PrdXml.ModuleSelection moduleSelectionXml) {
                String groupConfMapping = moduleSelectionXml.confMapping; // conf mapping
                List<PrdXml.Include> includes = moduleSelectionXml.includes;
                PrdXml.OurModule ours = moduleSelectionXml.ourModule;
                Exclude excludes = Exclude.newExclude(moduleSelectionXml.excludes);
                // When the selection names our own module, a local include is built from the
                // element key: org, name, and the version's revision, branch and tag. It is
                // appended after the declared includes, and its conf mapping defaults to ->* when
                // none is given.
                if (ours != null) {
                    String confMapping = ours.confMapping;
                    if(confMapping == null) {
                        confMapping = "->*";
                    }
                    KeyE keye = key.ekey;
                    PrdXml.Include inc = new PrdXml.Include();
                    inc.source = "local";
                    inc.org = keye.org;
                    inc.name = keye.name;
                    inc.conf = ours.conf;
                    inc.confMapping = confMapping;
                    inc.revision = keye.version.getRevision();
                    inc.branch = keye.version.getBranch();
                    inc.tag = keye.version.getTag();
                    inc.dependencies = ours.dependencies;
                    // The declared list is copied rather than appended to, so the parsed xml keeps
                    // its own includes unchanged.
                    List<PrdXml.Include> withOurs = new ArrayList<PrdXml.Include>(includes.size()+1);
                    withOurs.addAll(includes);
                    withOurs.add(inc);
                    includes = withOurs;
                }
                ModuleSelection msi = new ModuleSelection(moduleSelectionXml.artifact, groupConfMapping, includes, excludes);
                r.put(path, msi);
                return null;
            }
        }.goAll();
        return r;
    }

    /**
     * Product components reached under the sub-key's configuration, keyed by path.
     */
    public Map<String, PrdXml.Product> getSelectedComponentsXml(final ConfKey subKey) throws DorriRiaException {
        Map<String, PrdXml.Product> r = new HashMap<>();
        new AssemblyVisitor<Object>(subKey.conf) {
            @Override Object visitProduct(String path, PrdXml.Product component) { r.put(path, component); return null; }
        }.goAll();
        return r;
    }

    @Override
    public PrdXml.DorririaProductAssembly expectBuildXml() { return (PrdXml.DorririaProductAssembly) super.expectBuildXml(); }

    public List<PrdXml.Target> getTargetsXml() throws DorriRiaException { return expectBuildXml().targets; }

    /**
     * Without a configuration, every product and both branches of each if are visited. The result
     * therefore holds, in visiting order, every product and module-selection include that any
     * configuration could select.
     */
    public Iterable<CmnXml.SelectWithSource> getMainDependencies() throws DorriRiaException {
        List<CmnXml.SelectWithSource> r = new ArrayList<>();
        new AssemblyVisitor<Object>(null) {
            @Override
            public Object visitProduct(String path, PrdXml.Product component) throws DorriRiaException {
                return r.add(component);
            }

            @Override
            public Object visitModuleSelection(String path, PrdXml.ModuleSelection moduleSelection) throws DorriRiaException {
                return r.addAll(moduleSelection.includes);
            }
        }.goAll();
        return r;
    }

    /**
     * Assemblers keyed by path. A null sub-key gives a visitor without configuration, so
     * assemblers in both branches of each if are included.
     */
    @Override
    public Map<Object, ? extends PrdXml.Assembler> getBuildDependencies(ConfKey subKey) throws DorriRiaException {
        final Map<Object, PrdXml.Assembler> map = new HashMap<>(10);
        new AssemblyVisitor<Object>(subKey == null? null : subKey.conf) {
            @Override public Object visitAssembler(String path, PrdXml.Assembler assembler, Map<String, Object> inputs) {
                map.put(path, assembler);
                return null;
            }
        }.goAll();
        return map;
    }

    /**
     * Linear search over the targets by name; an unknown name is reported as a configuration
     * problem.
     */
    PrdXml.Target expectTarget(String target) throws DorriRiaException {
        for(PrdXml.Target t : getTargetsXml()) {
            if(target.equals(t.name)) {
                return t;
            }
        }
        throw DorriRiaException.newConfProblem("Bad reference, no <target> for ref: " + target);
    }

    /**
     *
     * This is a helper class to construct Assembly trees. Subclasses may use to convert the rhs into an actual tree data structure.
     * It helps allows us avoid the complexities of the xml structure for short-hands, etc.
     *
     */
    abstract class AssemblyVisitor<R> {
        // Used to evaluate conditions; when null, every branch is visited
        final ConfMap configuration;

        AssemblyVisitor() { this(null); }
        AssemblyVisitor(ConfMap configuration) { this.configuration = configuration; }

        boolean hasConfiguration() { if(configuration != null) return true; return false; }

        /**
         * Visits every target in declaration order. A target already reached through a ref is
         * answered from the cache in recurseNamed instead of being walked again.
         */
        void goAll() throws DorriRiaException {
            for(PrdXml.Target t : getTargetsXml()) {
                go(t.name);
            }
        }

        R go(String target) throws DorriRiaException {
            return recurseNamed(target);
        }

        // Methods to override below..............................
        R visitProduct(String path, PrdXml.Product component) throws DorriRiaException { return null; }
        R visitModuleSelection(String path, PrdXml.ModuleSelection moduleSelection) throws DorriRiaException { return null; }
        R visitAssembler(String path, PrdXml.Assembler assembler, Map<String, R> inputs)  throws DorriRiaException { return null; }
        R visitGroup(String path, PrdXml.AssemblyGroup group, List<R> members)  throws DorriRiaException { return null; }

        // Implementation...............
        Map<String, R> norecurse = new HashMap<>();
        /**
         * Caches results per target name for the life of one visitor, so a target referenced from
         * several groups is walked once and its first result is reused.
         */
        R recurseNamed(String name) throws DorriRiaException {
            if(norecurse.containsKey(name)) {
                return norecurse.get(name);
            }
            R r = recurseGroup(name, expectTarget(name));
            norecurse.put(name, r);
            return r;
        }

        /**
         * A group with a single member passes its own path through unchanged; otherwise the
         * member's position is appended, so path build at index 2 gives build_2.
         */
        private String subpath(int size, String path, int index) {
            if(size==1) return path;
            return path + "_" + index;
        }

        R recurseGroup(String path, PrdXml.AssemblyGroup group) throws DorriRiaException {
            return visitGroup(path, group, recurseGroupMembers(path, group));
        }

        /**
         * Members are visited in a fixed order: the group's ref, further refs, assemblers,
         * products, module selections, then ifs. index counts every member, including refs and
         * skipped products, so a member's path does not depend on which conditions hold. For
         * example, with path t and a count above one, a group with a ref and two assemblers names
         * them t_1 and t_2.
         */
        List<R> recurseGroupMembers(String path, PrdXml.AssemblyGroup group) throws DorriRiaException {
            int size = group.count();
            List<R> r = new ArrayList<>(size);
            int index=0;
            if(group.ref != null) {
                index++;
                r.add(recurseNamed(group.ref));
            }
            for(PrdXml.Ref ref : group.refs) {
                index++;
                r.add(recurseNamed(ref.name));
            }
            for(PrdXml.Assembler ass : group.assemblers) {
                String memberPath = subpath(size, path, index++);
                r.add(visitAssembler(memberPath, ass, recurseInputs(memberPath, ass.inputList)));
            }
            for(PrdXml.Product c : group.products) {
                // A product is visited when its conf expression holds under the configuration, and
                // always when there is no configuration; index advances either way.
                if(hasConfiguration()) {
                    if(DorriRiaUtil.evaluateExpr(c.conf, configuration)) {
                        r.add(visitProduct(subpath(size, path, index), c));
                    }
                } else {
                    r.add(visitProduct(subpath(size, path, index), c));
                }
                index++;
            }
            for(PrdXml.ModuleSelection ms : group.moduleSelections) {
                r.add(visitModuleSelection(subpath(size, path, index++),ms));
            }
            for(PrdXml.If ifStatement : group.ifs) {
                String memberPath = subpath(size, path, index++);
                r.add(recurseIf(memberPath, ifStatement));
            }
            return r;
        }

        /**
         * Each input is walked as a group under the path from appendToPath, and results keep input
         * order. Unnamed inputs all use the null key, so a second unnamed input also fails as a
         * duplicate and is reported as anonymous.
         */
        Map<String, R> recurseInputs(String path, List<PrdXml.Input> inputs) throws DorriRiaException {
            Map<String, R> r = new LinkedHashMap<>(inputs.size());
            for(PrdXml.Input input : inputs) {
                String inputPath = input.appendToPath(path);
                R a = recurseGroup(inputPath, input);
                String name = input.name == null? "anonymous" : input.name;
                if(r.containsKey(input.name)) {
                    throw DorriRiaException.newConfProblem("Multiple inputs must have distinct names: " + name);
                }
                r.put(input.name, a);
            }
            return r;
        }

        /**
         * With a configuration, only the branch chosen by the condition is walked and its result
         * returned. Without one, both branches are walked under the _then and _else paths and null
         * is returned, so visitors still see every member.
         */
        R recurseIf(String path, PrdXml.If ifStatement) throws DorriRiaException {
            if(hasConfiguration()) {
                if(DorriRiaUtil.evaluateExpr(ifStatement.cond, configuration)) {
                    return recurseGroup(path + "_then", ifStatement.then);
                } else {
                    return recurseGroup(path + "_else", ifStatement.else_);
                }
            } else {
                recurseGroup(path + "_then", ifStatement.then);
                recurseGroup(path + "_else", ifStatement.else_);
                return null;
            }
        }

    }

}
