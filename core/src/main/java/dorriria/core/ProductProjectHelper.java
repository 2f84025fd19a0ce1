/*
 * Project helper for products, whose build plugin definitions are always assemblers. Each one is
 * an AssemblerDef built from the module, configuration mapping and properties.
 */
package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMapping;

import java.util.List;

public class ProductProjectHelper extends ProjectHelper {
    final Product component ;

    ProductProjectHelper(Product component) throws DorriRiaException {
        super(component);
        this.component = component;
    }

    @Override
    public BuildPluginDef newBuildPluginDef(Module module, ConfMapping mapping, List props) {
        return new AssemblerDef(module,  mapping, props);
    }

}
