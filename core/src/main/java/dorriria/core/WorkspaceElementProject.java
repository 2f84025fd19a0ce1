/*
 * Base class for workspace projects in eclipse build mode. setup adds the project's generated
 * files to the ignores, and storeConfiguration keeps the selected configuration in
 * ".configuration" and records whether it changed, which isProjectDirty then reports.
 */
package dorriria.core;

import dorriria.core.conf.ConfMap;
import dorriria.core.impl.BuildMode;
import dorriria.util.FileUtil;
import dorriria.util.IOUtil;

import java.io.File;
import java.io.IOException;

public abstract class WorkspaceElementProject<P extends Element> extends Project<P> {

    /**
     * Stays false until storeConfiguration runs, and is then true only if that call found a
     * change.
     */
    private boolean configurationChange = false;

    public WorkspaceElementProject(ElementC cElement) {
        super(cElement);
    }

    public void setup() throws Exception {
        // Same directory will contain source files so we need to be quiet
        // about it

        elementC.getPart().addIgnores(".configuration", ".project", ".settings", //
                "gen", ".classpath");

    }

    public void unsetup() throws Exception {
        // if its file will still be there, it will simply sit there unused
        getPart().PROJECT.getFile(".project").delete();
    }

    public boolean isProjectDirty() {
        return configurationChange ;
    }

    @Override
    public BuildMode mode() {
        return BuildMode.eclipse;
    }

    private static final String CONF_FILENAME = ".configuration";

    /**
     * Reads and deletes the old file first, then writes the selection only when it is non-empty;
     * an empty selection leaves no file, which the next call reads as ConfMap.EMPTY.
     */
    public void storeConfiguration() throws IOException {
        File f = getPart().PROJECT.getFile(CONF_FILENAME);

        ConfMap old;
        if (f.exists()) {
            old = ConfMap.fromJson(//
                    IOUtil.fileToString(f));
            FileUtil.deleteOrFail(f);
        } else {
            old = ConfMap.EMPTY;
        }

        if (!getConfigurationSelected().isEmpty())
            IOUtil.stringToFile(getConfigurationSelected().asJson(), f);

        // Example: no stored file and an empty selection compare EMPTY with an empty map, which is
        // no change unless ConfMap.equals tells them apart; a first non-empty selection counts as
        // a change.
        configurationChange = !old.equals(getConfigurationSelected());
    }

}
