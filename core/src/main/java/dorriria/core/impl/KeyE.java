/*
 * Identifies an element by type, universe, org, name and version. Every field is final, so any
 * change produces a new key through the with and as methods. Factories build working revisions
 * from a project directory name, tagged keys and unversioned keys. The same five fields drive
 * equals and hashCode, while the string forms feed logging, ordering in compareTo and the
 * directory layout under a library or universe directory.
 */
package dorriria.core.impl;

import dorriria.api.common.ElementType;
import dorriria.api.common.IElementKey;
import dorriria.api.common.IVersion;
import dorriria.base.DorriRiaException;
import dorriria.util.ObjectUtil;
import dorriria.util.StringUtil;

import java.io.File;

public class KeyE implements IElementKey, Comparable {

    public final static String UNIVERSE_PROJECT = "project";
    public final static String UNIVERSE_RELEASE = "release";

    public static KeyE newWorkingKey(ElementType type,
                                     String org_name,
                                     String branch) throws DorriRiaException {
        // Needs exactly one dash: acme-tools splits into acme and tools, while acme or
        // acme-big-tools is rejected as a bad request.
        String[] parts = org_name.split( "-");
        if (parts.length != 2) throw DorriRiaException.newBadRequest( "Expected form of dorriria project directories is [org]-[name], got: "+org_name);

        return newRevision( type, UNIVERSE_PROJECT, parts[0], parts[1], branch, "working");
    }

    public static KeyE newRevision(ElementType type,
                                   String universe,
                                   String org,
                                   String name,
                                   String branch,
                                   String revision) throws DorriRiaException{
        return new KeyE( type, universe, org, name, Version.newRevision(branch, revision));
    }

    public static KeyE newTagged(ElementType type,
                                 String universe,
                                 String org,
                                 String name,
                                 String version) {
        return new KeyE( type, universe, org, name, Version.newTag(version));
    }

    /**
     * Leaves type and version null, so methods that read version, such as asLibraryPath, asWorking
     * and withRevision, need a versioned key.
     */
    public static KeyE newUnversioned( String universe, String org, String name) { return new KeyE (null, universe, org, name, null);  }

    public final ElementType type;

    public final String universe;

    public final String org;
    public final String name;
    public final Version version;

    public KeyE(ElementType type,
                   String universe,
                   String org,
                   String name,
                   Version version) {
        this.type = type;
        this.universe = universe;
        this.org = org;

        this.name = name;
        this.version = version;
     }

    public KeyE withoutType() { return new KeyE (null, universe, org, name, version); }

    public KeyE withName( String name) { return new KeyE( type, universe, org, name, version); }
    public KeyE withOrg( String org) { return new KeyE( type, universe, org, name, version); }

    public KeyE withVersion(Version version) {
        // Compares by reference, so an equal but distinct Version still yields a new key.
        if (version == this.version) return this;

        return new KeyE( type, universe, org, name, version);
    }
    public KeyE withTag( String tag) { return withVersion( Version.newTag(tag)); }
    public KeyE withRevision( String revision) { return withVersion( version.withRevision( revision)); }

    public KeyE withType(ElementType type) {
        if (type == this.type) return this;

        return new KeyE( type, universe,  org, name, version);
    }

    public String getDefaultWorkspaceName() { return org+"-"+name; }

    /**
     * Keeps the type and branch but moves the key to the project universe with revision working,
     * the same shape newWorkingKey gives.
     */
    public KeyE asWorking() { return asWorking( type, version.getBranch()); }

    public KeyE asWorking(ElementType type, String branch) { return new KeyE( type, UNIVERSE_PROJECT, org, name, Version.newRevision( branch, "working")); }

    /**
     * Orders by the toString text, so keys sort first by type text, then by universe, org, name
     * and version text; a non-KeyE argument throws ClassCastException.
     */
    public int compareTo(Object o) {
        KeyE other = (KeyE) o;
        return toString().compareTo(other.toString());
    }

    public String fullname() { return this.org+"-"+this.name; }

    public String fullnameAndVersion() {
        String result = fullname();
        // Appends only when a version is present, so an unversioned key gives just acme-tools.
        if (version != null) result += ("-"+version);
        return result; }

    public String fullnameAndVersionAndUniverse() {
        String result = fullnameAndVersion();
        if (universe != null) result = universe +"/"+result;
        return result; }

    @Override
    public String toString() { return StringUtil.rpad(9, type+"")+" "+fullnameAndVersionAndUniverse(); }

    /**
     * The universe name becomes a subdirectory of the library, so the result is
     * libraryDir/universe/asLibraryPath().
     */
    public File getSubDirectoryOfLibrary( File libraryDir) { return getSubDirectoryOfUniverse( new File( libraryDir, universe)); }

    public File getSubDirectoryOfUniverse( File universeDir) { return new File( universeDir, asLibraryPath()); }

    /**
     * Picks one of three layouts, checking tag first: acme-tools/1.2/ for a tag,
     * acme-tools/trunk/r7/ on trunk, and acme-tools/branches/dev/r7/ otherwise, each ending in a
     * slash.
     */
    public String asLibraryPath() {
        if (version.isTag()) return fullname()+"/"+version.getTag()+"/";
        if (version.isTrunk()) return fullname()+"/"+"trunk"+"/"+version.getRevision()+"/";
        return fullname()+"/"+"branches"+"/"+version.getBranch()+"/"+version.getRevision()+"/"; }

    @Override
    public int hashCode() { return ObjectUtil.hashOf(type)+ObjectUtil.hashOf(universe)+ObjectUtil.hashOf(org)+ObjectUtil.hashOf(name)+ObjectUtil.hashOf(version); }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof KeyE)) return false;
        KeyE other = (KeyE) obj;
        return     ObjectUtil.areEqual(type, other.type)
                && ObjectUtil.areEqual(universe, other.universe)
                && ObjectUtil.areEqual(org, other.org)
                && ObjectUtil.areEqual(name, other.name)
                && ObjectUtil.areEqual(version, other.version);
    }

    public String getOrg() { return org; }

    public String getName() { return name; }

    public ElementType getType() { return type; }

    public IVersion getVersion() { return version;}

}
