package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.xml.CmnXml;

import java.io.File;

/**
 * The home directory "_dorriria" of a DorriRia (its HOME): settings.xml, machine-options.xml,
 * credentials files, the library and the installed system plugins.
 */
public class Home {

    private final DorriRia dorriria;
    final File dir;
    final CmnXml.Settings settings;
    private RepositoryWorkingCopy workingCopy;

    /** A missing settings.xml means no settings. */
    Home(DorriRia dorriria, File dir) throws DorriRiaException {
        this.dorriria = dorriria;
        this.dir = dir;
        File settingsFile = getFile("settings.xml");
        settings = settingsFile.exists() ? CmnXml.read(settingsFile, CmnXml.Settings.class) : new CmnXml.Settings();
    }

    public File getFile(String relPath) {
        return new File(dir, relPath);
    }

    public File getPossiblyRelativeFile(File file) {
        return file.isAbsolute() ? file : new File(dir, file.getPath());
    }

    /** Opened on first use, so that the repository providers are all added by then. */
    public RepositoryWorkingCopy getWorkspaceWorkingCopy() throws DorriRiaException {
        if (workingCopy == null) workingCopy = dorriria.REPOS.openWorkingCopy(dir);
        return workingCopy;
    }
}
