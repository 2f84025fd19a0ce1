package dorriria.core;

import dorriria.base.DorriRiaException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Resolved dependencies of a configured part.
 */
public abstract class ElementDeps {

    /**
     * Build plug-in modules (builders or assemblers) of the part, keyed by their local key in the
     * build meta. Filled by {@link BuildPlan#resolveBuildPluginsForPart(ElementC)}.
     */
    public final Map<Object, ModuleC> builders = new LinkedHashMap<>();

    /**
     * @return the latest modification time of these dependencies, Long.MIN_VALUE when there are
     *         none
     */
    public abstract long lastModified() throws DorriRiaException;
}
