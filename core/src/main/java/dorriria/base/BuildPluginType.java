package dorriria.base;

/**
 * Kinds of build plugin. System plugins (compatibility layers and repository providers) are
 * registered on release and loaded by SystemPlugins; the others are instantiated per module.
 */
public enum BuildPluginType {
    BUILDER(false),
    ASSEMBLER(false),
    COMPAT(true),
    REPO(true);

    private final boolean systemPlugin;

    BuildPluginType(boolean systemPlugin) {
        this.systemPlugin = systemPlugin;
    }

    public boolean isSystemPlugin() {
        return systemPlugin;
    }
}
