package dorriria.core;

import dorriria.core.impl.Exclude;

/**
 * A configured module selected by a plan, with the dependencies it excludes
 * ({@link Exclude#ALL} for a module taken without its dependencies).
 */
public class ModuleCDep {

    public final ModuleC moduleC;

    public final Exclude exclude;

    public ModuleCDep(ModuleC moduleC, Exclude exclude) {
        this.moduleC = moduleC;
        this.exclude = exclude;
    }
}
