package dorriria.base;

/**
 * The meta files of a project's meta directory.
 */
public enum MetaType {
    MODULE("module.xml"),
    MODULE_BUILD("module-build.xml"),
    PRODUCT("product.xml"),
    PRODUCT_ASSEMBLY("product-assembly.xml"),
    BUILD_PLUGIN("build-plugin.xml");

    /** The meta file name. */
    public final String name;

    MetaType(String name) {
        this.name = name;
    }
}
