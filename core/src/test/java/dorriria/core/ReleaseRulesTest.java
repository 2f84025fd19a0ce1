/*
 * Checks, on fresh contexts over an empty temporary home, how derived repositories take org and
 * version defaults, when a repository is opened, which uses of local are refused, how unresolvable
 * versions fail, and how local revisions reach a released upstream file.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.UpstreamRevisions;
import dorriria.core.impl.Version;
import dorriria.xml.CmnXml;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/** The repository and revision rules a release rests on, on a DorriRia over an empty home. */
class ReleaseRulesTest {

	/**
	 * Each test gets a new, empty home directory.
	 */
	@TempDir
	File home;

	DorriRiaContext context() throws DorriRiaException {
		DorriRia.Options options = new DorriRia.Options();
		options.home = home;
		DorriRiaContext c = new DorriRiaContext("release context", new DorriRia(getClass().getClassLoader(), options));
		c.addParents(c.dorriria.context);
		c.init();
		return c;
	}

	static CmnXml.Repository repository(String name, String type, String url, String ref, String org, String revision) {
		CmnXml.Repository r = new CmnXml.Repository();
		r.name = name;
		r.type = type;
		r.url = url;
		r.ref = ref;
		r.org = org;
		r.revision = revision;
		return r;
	}

	@Test
	void repositoryRefsTakeTheirDefaultsFromWhatTheyDeriveFrom() throws Exception {
		DorriRiaContext c = context();
		c.addRepository(repository("pub", "http", "http://127.0.0.1:9/lib/release", null, "acme", null));
		// pinned derives from pub and adds revision 7; other derives from pinned and overrides
		// only the org.
		c.addRepository(repository("pinned", null, null, "pub", null, "7"));
		c.addRepository(repository("other", null, null, "pinned", "other", null));
		c.addRepository(repository("broken", "nosuch", "x", null, "acme", null));

		RepositoryRef pinned = c.getRepository("pinned"), other = c.getRepository("other");
		// The org comes from the nearest repository in the ref chain that sets one, and the
		// revision comes from pinned; pub alone has no default version.
		assertEquals("acme", pinned.getDefaultOrg());
		assertEquals(Version.newRevision(null, "7"), pinned.getDefaultVersion("acme", "util"));
		assertEquals("other", other.getDefaultOrg());
		assertEquals(Version.newRevision(null, "7"), other.getDefaultVersion("other", "util"));
		assertNull(c.getRepository("pub").getDefaultVersion("acme", "util"));
		assertEquals("release", other.getUniverse());
		// Derived repositories share the same repository object as the one they come from.
		assertSame(c.getRepository("pub").getRepo(), other.getRepo());

		// a lazy repository is opened on first use only
		RepositoryRef broken = c.getRepository("broken");
		// Reading the org needs no open repository; getRepo then fails with a message naming the
		// unknown type.
		assertEquals("acme", broken.expectOrg(null));
		assertTrue(assertThrows(DorriRiaException.class, broken::getRepo).getMessage().contains("nosuch"));
	}

	@Test
	void localIsNeitherNamedNorDerivedWithoutAVersion() throws Exception {
		DorriRiaContext c = context();
		// 'local' cannot be registered as an ordinary named repository.
		assertThrows(DorriRiaException.class, () -> c.addNamedRepository("local", null, null));
		c.addLocalRepository(null, "acme");
		// Deriving from local needs a version; with revision 1, the derived repository counts as
		// local and takes org acme from addLocalRepository.
		DorriRiaException e = assertThrows(DorriRiaException.class, () -> c.addRepository(repository("l", null, null, "local", null, null)));
		assertTrue(e.getMessage().contains("derive from a local reference"), e.getMessage());
		c.addRepository(repository("l1", null, null, "local", null, "1"));
		assertTrue(c.getRepository("l1").isLocal());
		assertEquals("acme", c.getRepository("l1").getDefaultOrg());
	}

	@Test
	void movingVersionsNeedAnXmlContext() throws Exception {
		DorriRiaContext c = context();
		KeyE head = new KeyE(ElementType.module, KeyE.UNIVERSE_RELEASE, "acme", "util", Version.TRUNK_HEAD);
		// Without an XML context, the head version is refused outright, while the fixed revision 3
		// gets as far as a failed lookup.
		DorriRiaException e = assertThrows(DorriRiaException.class, () -> c.resolveElement("public", head));
		assertTrue(e.getMessage().contains("does not support moving version 'head'"), e.getMessage());
		e = assertThrows(DorriRiaException.class, () -> c.resolveElement("public", head.withRevision("3")));
		assertTrue(e.getMessage().contains("Not in the library"), e.getMessage());
	}

	@Test
	void localRevisionsAreReleasedBesideTheMetaAndReadBackInAnotherUniverse() throws Exception {
		// The upstream file under meta gets a repository revision and a local module revision;
		// generateWithLocals writes a copy into out.
		File own = new File(home, "meta/module.upstream"), released = new File(home, "out");
		own.getParentFile().mkdirs();
		released.mkdirs();
		UpstreamRevisions u = new UpstreamRevisions(own);
		u.putAndUpdate("file:///repo", "4");
		u.putLocal(new KeyE(ElementType.module, KeyE.UNIVERSE_PROJECT, "acme", "util", Version.newRevision("trunk", "3")));
		u.generateWithLocals(released);

		KeyE served = new KeyE(ElementType.module, KeyE.UNIVERSE_RELEASE, "acme", "util", Version.TRUNK_HEAD);
		UpstreamRevisions r = new UpstreamRevisions(new File(released, "module.upstream"));
		// When the copy is read back in the release universe at trunk head, the local revision 3
		// is found and the repository revision 4 is kept.
		assertEquals("3", r.get(served));
		assertEquals("4", r.get("file:///repo"));
		// The original file gives nothing for the release key, and a different module name gives
		// nothing either.
		assertNull(new UpstreamRevisions(own).get(served));
		assertNull(r.get(served.withName("app")));
	}
}
