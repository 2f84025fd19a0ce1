// Stand-in for the released system plug-in "repo.svn" (dorriria-repo.svn 0.8-2 of the release
// universe), the provider of repositories of type "svn" that the core's SystemPlugins installs
// from the "public" repository.
package dorriria.stubs;

import dorriria.api.common.IElementKey;
import dorriria.api.common.IVersion;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subversion repositories (any url the svn command-line client takes, file:// included), run
 * through the svn client. A repository is named by its root url and laid out conventionally: the
 * project of key org-name lives in &lt;root&gt;/trunk/org-name, &lt;root&gt;/branches/&lt;branch&gt;/org-name
 * or &lt;root&gt;/tags/&lt;tag&gt;/org-name. Revisions are svn revision numbers; "head" is svn's HEAD.
 */
public class SvnRepositoryProvider extends AbstractRepositoryProvider {

	/** A log line of "svn log -q": "r12 | user | date". */
	private static final Pattern LOG_REVISION = Pattern.compile("(?m)^r(\\d+) \\|");

	/** The repository whose tree holds uri, which may be any url below the root. */
	@Override
	public IRepository getRepository(String uri) throws RepositoryPluginException {
		return new Repository(svn("info", "--show-item", "repos-root-url", uri).trim());
	}

	@Override
	public AbstractWorkingCopy getWorkingCopy(File dir) {
		return new WorkingCopy(dir);
	}

	/** Runs svn non-interactively and returns its output; a failure carries svn's messages. */
	private static String svn(String... args) throws RepositoryPluginException {
		List<String> command = new ArrayList<String>(List.of("svn", "--non-interactive"));
		command.addAll(Arrays.asList(args));
		try {
			Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0) throw new RepositoryPluginException(String.join(" ", command) + " failed:\n" + out.trim());
			return out;
		} catch (IOException | InterruptedException e) {
			throw new RepositoryPluginException("Unable to run " + String.join(" ", command), e);
		}
	}

	private static class Repository extends AbstractSourceRepository {

		private final String root;

		Repository(String root) {
			this.root = root;
		}

		public String getUri() {
			return root;
		}

		/** The directory of a version: that of its tag, of trunk or of its branch. */
		private String dir(IVersion v) {
			if (v.getTag() != null) return root + "/tags/" + v.getTag();
			return "trunk".equals(v.getBranch()) ? root + "/trunk" : root + "/branches/" + v.getBranch();
		}

		private static String revision(IVersion v) {
			String r = v.getRevision();
			return r == null || r.equalsIgnoreCase("head") ? "HEAD" : r;
		}

		/** The url of a path in the key's project, pegged at the key's revision. */
		private String url(IElementKey key, String path) {
			IVersion v = key.getVersion();
			return dir(v) + "/" + key.getOrg() + "-" + key.getName() + path + "@" + revision(v);
		}

		public void fetchMeta(File target, IElementKey key) throws RepositoryPluginException {
			svn("export", "-q", "--force", url(key, "/meta"), target.getPath());
		}

		public void fetchProject(File target, IElementKey projectKey) throws RepositoryPluginException {
			svn("export", "-q", "--force", url(projectKey, ""), target.getPath());
		}

		public FileFilter getFileFilter() {
			return f -> !f.getName().equals(".svn");
		}

		public int compareRevisions(String revision1, String revision2) {
			return Long.compare(Long.parseLong(revision1), Long.parseLong(revision2));
		}

		public String fetchRevisionOfHead() throws RepositoryPluginException {
			return svn("info", "--show-item", "revision", root).trim();
		}

		public String fetchRevisionOfBranchHead(IVersion branchKey) throws RepositoryPluginException {
			return svn("info", "--show-item", "last-changed-revision", dir(branchKey)).trim();
		}

		/** The oldest revision of the branch's log before the copy that created it. */
		public String fetchRevisionOfBranchCreation(IVersion branchKey) throws RepositoryPluginException {
			Matcher m = LOG_REVISION.matcher(svn("log", "-q", "--stop-on-copy", dir(branchKey)));
			String r = null;
			while (m.find()) r = m.group(1);
			return r;
		}

		public String fetchRevisionOfLastChange(IElementKey projectKey) throws RepositoryPluginException {
			return svn("info", "--show-item", "last-changed-revision", url(projectKey, "")).trim();
		}

		/** The project directories ("org-name") of the version at its revision. */
		public List<String> listProjects(IVersion version) throws RepositoryPluginException {
			List<String> r = new ArrayList<String>();
			for (String line : svn("list", dir(version) + "@" + revision(version)).split("\n")) {
				if (line.matches("[^-/]+-[^-/]+/")) r.add(line.substring(0, line.length() - 1));
			}
			return r;
		}
	}

	/** A directory of an svn working copy; svn reports its repository and branch. */
	private static class WorkingCopy extends AbstractWorkingCopy {

		private final File dir;

		WorkingCopy(File dir) {
			this.dir = dir;
		}

		/** Null when svn finds the directory unversioned (W155010) or outside a working copy (E155007). */
		public IRepository getRepository() throws RepositoryPluginException {
			try {
				return new Repository(svn("info", "--show-item", "repos-root-url", dir.getPath()).trim());
			} catch (RepositoryPluginException e) {
				if (e.getMessage().contains("W155010") || e.getMessage().contains("E155007")) return null;
				throw e;
			}
		}

		/** "trunk" for ^/trunk/..., the branch for ^/branches/&lt;branch&gt;/... */
		public String getBranch() throws RepositoryPluginException {
			String[] path = svn("info", "--show-item", "relative-url", dir.getPath()).trim().split("/");
			if (path.length > 1 && path[1].equals("trunk")) return "trunk";
			if (path.length > 2 && path[1].equals("branches")) return path[2];
			throw new RepositoryPluginException("Neither trunk nor a branch is checked out in " + dir);
		}

		/** Adds the patterns to the directory's svn:ignore property (W200017: not set yet). */
		public void addIgnores(String... patterns) throws RepositoryPluginException {
			String old;
			try {
				old = svn("propget", "svn:ignore", dir.getPath());
			} catch (RepositoryPluginException e) {
				if (!e.getMessage().contains("W200017")) throw e;
				old = "";
			}
			Set<String> ignores = new LinkedHashSet<String>();
			for (String line : old.split("\n")) {
				if (!line.isBlank()) ignores.add(line.trim());
			}
			if (ignores.addAll(Arrays.asList(patterns))) {
				svn("propset", "-q", "svn:ignore", String.join("\n", ignores), dir.getPath());
			}
		}
	}
}
