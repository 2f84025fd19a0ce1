package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.core.impl.KeyE;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The workspaces of a DorriRia (its WORKSPACES). A project is a directory "org-name" with a meta
 * directory in one of the workspaces; the first workspace holding it wins. Projects are opened on
 * first request, each with its working copy.
 */
public class Workspaces {

    private final DorriRia dorriria;
    private final List<File> workspaces;
    /** Also holds null for names that are not a project. */
    private final Map<String, WorkspaceProject> projects = new LinkedHashMap<String, WorkspaceProject>();

    Workspaces(DorriRia dorriria, List<File> workspaces) {
        this.dorriria = dorriria;
        this.workspaces = workspaces;
    }

    public int getWorkspaceCount() {
        return workspaces.size();
    }

    public WorkspaceProject getWorkspaceProject(String projectDirName) throws DorriRiaException {
        if (!projects.containsKey(projectDirName)) projects.put(projectDirName, open(projectDirName));
        return projects.get(projectDirName);
    }

    public WorkspaceProject getWorkspaceProject(KeyE key) throws DorriRiaException {
        return getWorkspaceProject(key.getDefaultWorkspaceName());
    }

    private WorkspaceProject open(String projectDirName) throws DorriRiaException {
        for (File workspace : workspaces) {
            File dir = new File(workspace, projectDirName);
            if (new File(dir, "meta").isDirectory())
                return new WorkspaceProject(dorriria, dir, dorriria.REPOS.openWorkingCopy(dir));
        }
        return null;
    }

    /** The primary element of each project asked for; null for names that are not a project. */
    public Iterable<Element> getResolvedElements() throws DorriRiaException {
        List<Element> r = new ArrayList<Element>(projects.size());
        for (WorkspaceProject project : projects.values()) {
            r.add(project == null ? null : project.getPrimary());
        }
        return r;
    }
}
