package dorriria.core.impl;

import dorriria.base.DorriRiaException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

/**
 * The revisions a context uses for its upstream elements, kept in a properties file beside the
 * meta file. Entries are keyed by repository URL, or for elements of the element's own (local)
 * repository by lookup(key). Local entries added while resolving stay in memory; they are
 * written only into a released meta directory by generateWithLocals.
 */
public class UpstreamRevisions {

    private final File file;
    private final Properties revisions = new Properties();
    private final Properties locals = new Properties();

    /** Loads the file when it exists. */
    public UpstreamRevisions(File file) {
        this.file = file;
        if (file.exists()) {
            try (Reader r = new FileReader(file)) {
                revisions.load(r);
            } catch (IOException e) {
                throw new Error("Unable to read " + file, e);
            }
        }
    }

    public String getFileName() { return file.getName(); }

    /**
     * The entry name of an element: org-name and branch, whatever its revision. Not its universe:
     * a released meta is read back in the universe it is served from.
     */
    public String lookup(KeyE key) {
        return key.fullname() + "/" + key.version.getBranch();
    }

    /** Records the fixed revision of the given key of a local element. */
    public void putLocal(KeyE key) {
        locals.setProperty(lookup(key), key.version.getRevision());
    }

    /** The revision recorded for the element, or null. */
    public String get(KeyE key) {
        String r = locals.getProperty(lookup(key));
        return r != null ? r : revisions.getProperty(lookup(key));
    }

    /** The revision pinned for a repository, "workspace" when it follows the workspace, or null. */
    public String get(String repoUrl) { return revisions.getProperty(repoUrl); }

    /** Pins the repository to the revision and rewrites the file. */
    public void putAndUpdate(String repoUrl, String revision) throws DorriRiaException {
        revisions.setProperty(repoUrl, revision);
        store(revisions, file);
    }

    /** Writes the entries, local ones included, into a file of the same name in metaDir. */
    public void generateWithLocals(File metaDir) throws DorriRiaException {
        Properties all = new Properties();
        all.putAll(revisions);
        all.putAll(locals);
        store(all, new File(metaDir, getFileName()));
    }

    private static void store(Properties p, File f) throws DorriRiaException {
        try (Writer w = new FileWriter(f)) {
            p.store(w, "upstream revisions");
        } catch (IOException e) {
            throw DorriRiaException.newInternalError("Unable to write " + f, e);
        }
    }
}
