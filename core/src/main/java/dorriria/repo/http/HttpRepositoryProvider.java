package dorriria.repo.http;

import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.core.impl.KeyE;
import dorriria.util.FileUtil;
import dorriria.xml.CmnXml;
import dorriria.xml.ModXml;
import dorriria.xml.PrdXml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Release repositories read over HTTP (or any URL the JDK opens) from a tree laid out as an
 * output library. The repository url ends in the universe directory: an element lives in
 * &lt;url&gt;/&lt;library path&gt;, or for another universe in its sibling directory, with meta/ and
 * release/ below. Files of known names are fetched: the meta files with their upstream revisions,
 * a module's artifacts of one configuration (release/&lt;conf&gt;/main/&lt;artifact&gt;, or else the
 * files of its &lt;artifact&gt;.group folder, read from the folder's listing) and a product's
 * artifacts (release/&lt;org-name-version&gt;-&lt;artifact&gt;), the artifact names read from the main
 * meta file.
 */
public class HttpRepositoryProvider extends AbstractRepositoryProvider {

    private ILogger logger;

    @Override
    public void initLogger(ILogger logger) {
        this.logger = logger;
    }

    @Override
    public IRepository getRepository(String uri) throws RepositoryPluginException {
        String root = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
        int i = root.lastIndexOf('/');
        if (i <= 0 || root.charAt(i - 1) == '/')
            throw new RepositoryPluginException("Expected an url ending in the universe directory: " + uri);
        return new Repository(root.substring(0, i), root.substring(i + 1));
    }

    private class Repository extends AbstractReleaseRepository {

        private final String base, universe;

        Repository(String base, String universe) {
            this.base = base;
            this.universe = universe;
        }

        public String getUri() {
            return base + "/" + universe;
        }

        public String getUniverse() {
            return universe;
        }

        /** "[" and "]" (of "[default]") are escaped: a web server refuses them in a path. */
        private String url(String universe, IElementKey key, String path) {
            return base + "/" + universe + "/" + (((KeyE) key).asLibraryPath() + path).replace("[", "%5B").replace("]", "%5D");
        }

        /** Absent meta files are skipped, but one at least must exist. */
        public void fetchMeta(File target, IElementKey key) throws RepositoryPluginException {
            int found = 0;
            for (MetaType type : MetaType.values()) {
                String name = FileUtil.removeSuffix(type.name);
                if (fetch(url(universe, key, "meta/" + type.name), new File(target, type.name))) found++;
                fetch(url(universe, key, "meta/" + name + ".upstream"), new File(target, name + ".upstream"));
            }
            if (found == 0) throw new RepositoryPluginException("No such element: " + url(universe, key, "meta/"));
        }

        public void fetchModuleRelease(File target, IElementKey key, IConfiguration configuration, String universe)
                throws RepositoryPluginException {
            ModXml.DorririaModule module = read(url(universe, key, "meta/" + MetaType.MODULE.name), ModXml.DorririaModule.class);
            String dir = configuration.asDirectoryName() + "/" + Scope.MAIN + "/";
            for (ModXml.Artifact artifact : module.artifacts) {
                String file = dir + artifact.name;
                if (fetch(url(universe, key, "release/" + file), new File(target, file))) continue;
                String group = file + ".group/";
                for (String name : list(url(universe, key, "release/" + group))) {
                    fetch(url(universe, key, "release/" + group + name), new File(target, group + name));
                }
            }
        }

        /**
         * The files of a folder, read from its listing: a web server's page of links (folders end
         * in "/" and are left out), or for a file: URL the names, one a line. None when absent.
         */
        private List<String> list(String url) throws RepositoryPluginException {
            List<String> names = new ArrayList<String>();
            try (InputStream in = new URL(url).openStream()) {
                String listing = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                boolean file = url.startsWith("file:");
                Matcher m = Pattern.compile(file ? "(?m)^(.+)$" : "href=\"([^\"?/]+)\"").matcher(listing);
                while (m.find()) names.add(file ? m.group(1) : URLDecoder.decode(m.group(1), StandardCharsets.UTF_8));
            } catch (FileNotFoundException e) {
                return names;
            } catch (IOException e) {
                throw new RepositoryPluginException("Unable to list " + url, e);
            }
            return names;
        }

        public void fetchComponentRelease(File target, IElementKey key, String universe) throws RepositoryPluginException {
            PrdXml.DorririaProduct product = read(url(universe, key, "meta/" + MetaType.PRODUCT.name), PrdXml.DorririaProduct.class);
            for (PrdXml.Artifact artifact : product.artifacts) {
                String name = key.fullnameAndVersion() + "-" + artifact.name;
                fetch(url(universe, key, "release/" + name), new File(target, name));
            }
        }

        private <T> T read(String url, Class<T> type) throws RepositoryPluginException {
            try {
                File file = File.createTempFile("meta", ".xml");
                try {
                    if (!fetch(url, file)) throw new RepositoryPluginException("No such file: " + url);
                    return CmnXml.read(file, type);
                } finally {
                    file.delete();
                }
            } catch (IOException | DorriRiaException e) {
                throw new RepositoryPluginException("Unable to read " + url, e);
            }
        }

        /** Returns false when there is no such file (HTTP 404 and a missing file both give FileNotFoundException). */
        private boolean fetch(String url, File target) throws RepositoryPluginException {
            try {
                try (InputStream in = new URL(url).openStream()) {
                    target.getParentFile().mkdirs();
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                logger.log("fetched " + url);
                return true;
            } catch (FileNotFoundException e) {
                return false;
            } catch (IOException e) {
                throw new RepositoryPluginException("Unable to fetch " + url, e);
            }
        }

        @Override
        public String toString() {
            return getUri();
        }
    }
}
