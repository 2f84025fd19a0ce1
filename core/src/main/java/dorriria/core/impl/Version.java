package dorriria.core.impl;

import dorriria.api.common.IVersion;

import java.util.Objects;

/**
 * Immutable version of an element: either a tag, or a revision on a branch. Parts that do not
 * apply, or are not specified yet, are null. The string form is the tag, or
 * "<branch>@<revision>" with absent parts left empty, e.g. "0.8-2", "trunk@499" or "@" for DEFAULT.
 */
public class Version implements IVersion {

    private static final String TRUNK = "trunk";
    private static final String HEAD = "head";
    private static final String WORKING = "working";

    /** Nothing specified yet; withDefault replaces it by the default. */
    public static final Version DEFAULT = new Version(null, null, null);

    public static final Version TRUNK_HEAD = newRevision(TRUNK, HEAD);

    private final String tag;
    private final String branch;
    private final String revision;

    private Version(String tag, String branch, String revision) {
        this.tag = tag;
        this.branch = branch;
        this.revision = revision;
    }

    public static Version newTag(String tag) { return new Version(tag, null, null); }

    public static Version newRevision(String branch, String revision) { return new Version(null, branch, revision); }

    /**
     * Parses the string form written by toString; a null string gives dflt.
     */
    public static Version fromString(String s, Version dflt) {
        if (s == null) return dflt;
        int at = s.indexOf('@');
        if (at < 0) return newTag(s);
        return newRevision(emptyToNull(s.substring(0, at)), emptyToNull(s.substring(at + 1)));
    }

    private static String emptyToNull(String s) { return s.isEmpty() ? null : s; }

    public String getTag() { return tag; }

    public String getBranch() { return branch; }

    public String getRevision() { return revision; }

    public boolean isTag() { return tag != null; }

    public boolean isTrunk() { return TRUNK.equals(branch); }

    public boolean isHead() { return HEAD.equals(revision); }

    public boolean isWorking() { return WORKING.equals(revision); }

    /**
     * Moving versions ("head", "latest" and the workspace's "working") denote whatever the branch
     * holds now, rather than one fixed revision.
     */
    public boolean isMoving() { return isHead() || isWorking() || "latest".equals(revision); }

    /** A sub is the last "-" part of a tag, e.g. the "-2" of "0.8-2". */
    public boolean hasTagSub() { return tag != null && tag.lastIndexOf('-') > 0; }

    public Version withoutTagSub() { return newTag(tag.substring(0, tag.lastIndexOf('-'))); }

    public Version withRevision(String revision) { return newRevision(branch, revision); }

    public Version withBranch(String branch) { return newRevision(branch, revision); }

    /**
     * A tag is kept. A version with neither branch nor revision (such as DEFAULT) becomes d, itself
     * completed from TRUNK_HEAD. Otherwise a missing branch comes from d (trunk when d is a tag),
     * and a missing revision is d's revision when the branch is d's, and "head" otherwise.
     */
    public Version withDefault(Version d) {
        if (isTag()) return this;
        if (branch == null && revision == null) {
            if (d.isTag() || (d.branch != null && d.revision != null)) return d;
            return d.withDefault(TRUNK_HEAD);
        }
        String b = branch != null ? branch : (d.branch != null ? d.branch : TRUNK);
        String r = revision != null ? revision : (b.equals(d.branch) && d.revision != null ? d.revision : HEAD);
        return newRevision(b, r);
    }

    @Override
    public int hashCode() { return Objects.hash(tag, branch, revision); }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Version)) return false;
        Version other = (Version) obj;
        return Objects.equals(tag, other.tag) && Objects.equals(branch, other.branch) && Objects.equals(revision, other.revision);
    }

    @Override
    public String toString() {
        if (isTag()) return tag;
        return (branch == null ? "" : branch) + "@" + (revision == null ? "" : revision);
    }
}
