/*
 * Checks the dependency rules through DorriRiaUtil and Exclude: conf expressions evaluated against
 * a set of active confs, mappings that turn a parent's confs into a child's, and exclude rules
 * matched against tagged module keys and merged by intersection.
 */
package dorriria.core.impl;

import dorriria.api.common.ElementType;
import dorriria.base.DorriRiaException;
import dorriria.core.ModuleC;
import dorriria.core.conf.ConfExpr;
import dorriria.core.conf.ConfMap;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The rules a dependency's conf, confMapping and exclude attributes follow. */
class ConfAndExcludeRulesTest {

	/**
	 * Parses a conf list; the tests feed it both comma and space separators, e.g. "base,test" and
	 * "debug linux".
	 */
	static ConfMap confs(String list) {
		return DorriRiaUtil.parseConfMap(list);
	}

	/**
	 * Every key is a tagged module key of the "release" kind, so excludes see org, name and tag.
	 */
	static KeyE key(String org, String name, String tag) {
		return KeyE.newTagged(ElementType.module, "release", org, name, tag);
	}

	@Test
	void confExpressionsCombineNamesWithNotAndOr() throws DorriRiaException {
		ConfExpr e = DorriRiaUtil.parseConfExpr("(debug | test) & !linux");
		assertTrue(e.evaluate(confs("debug")));
		assertTrue(e.evaluate(confs("base,test")));
		// "linux" is active, so !linux fails and the whole conjunction fails.
		assertFalse(e.evaluate(confs("debug linux")));
		// The empty map has neither debug nor test, so the parenthesised part is false.
		assertFalse(e.evaluate(ConfMap.EMPTY));
		// A comma list holds when any of its names is active; here only b is.
		assertTrue(DorriRiaUtil.evaluateExpr("a,b", confs("b")));
		assertTrue(DorriRiaUtil.evaluateExpr(" ", ConfMap.EMPTY));
		assertTrue(DorriRiaUtil.evaluateExpr("*", ConfMap.EMPTY));
		assertThrows(DorriRiaException.class, () -> DorriRiaUtil.parseConfExpr("debug &"));
		assertThrows(DorriRiaException.class, () -> DorriRiaUtil.parseConfExpr("(debug"));
		// Two names with no operator between them are a parse error, not an implicit and.
		assertThrows(DorriRiaException.class, () -> DorriRiaUtil.parseConfExpr("a b"));
	}

	@Test
	void mappingsAddTheNamesOfTheRulesThatHold() throws DorriRiaException {
		assertEquals(confs("a b"), DorriRiaUtil.evaluateMapping("->*", confs("a b")));
		assertEquals(confs("full x"), DorriRiaUtil.evaluateMapping("debug->full,x; linux->l", confs("debug")));
		// A rule with nothing before "->" always holds; "!debug" also holds for input "linux", so
		// both targets are added.
		assertEquals(confs("base l"), DorriRiaUtil.evaluateMapping("->base; !debug->l", confs("linux")));
		// a rule without "->" keeps those of its names the input has
		assertEquals(confs("debug"), DorriRiaUtil.evaluateMapping("debug, linux", confs("debug base")));
		assertEquals(ConfMap.EMPTY, DorriRiaUtil.evaluateMapping(null, confs("debug")));
	}

	@Test
	void excludesMatchWholeKeyPartsAndMergeByIntersection() {
		Exclude apis = Exclude.newExclude(new Exclude.Rule("dorriria", "api.*", null, null, null));
		Exclude old = Exclude.newExclude(new Exclude.Rule(null, null, "1\\..*", null, null));
		KeyE api = key("dorriria", "api-core", "1.0"), myApi = key("dorriria", "my-api", "1.0"), lib = key("acme", "api", "2.0");
		assertTrue(apis.match(api));
		// Patterns must match the whole name, so "my-api" fails "api.*", and lib fails on its org.
		assertFalse(apis.match(myApi) || apis.match(lib));
		assertTrue(old.match(myApi));
		// lib's tag 2.0 fails "1\..*", and an unversioned key has no tag to match.
		assertFalse(old.match(lib) || old.match(KeyE.newUnversioned("release", "acme", "api")));
		assertTrue(ModuleC.NOAPI.match(key("dorriria", "compat", "0.8")));
		assertSame(Exclude.NONE, Exclude.newExclude(java.util.List.of()));

		// a module reached along several edges is excluded only where every edge excludes it
		assertSame(apis, Exclude.intersection(Exclude.ALL, apis));
		Exclude both = Exclude.intersection(apis, old);
		assertTrue(both.match(api));
		// An api key with tag 2.0 satisfies apis but not old, so the intersection rejects it.
		assertFalse(both.match(myApi) || both.match(key("dorriria", "api", "2.0")));
		assertFalse(Exclude.intersection(apis, Exclude.NONE).match(api));
	}
}
