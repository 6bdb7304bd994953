/*
 * Runs the narrowing, instantiation and propagation processors through the program and matches
 * their HTML explanations. One test renames rule variables in-process. "NO" comes with a loop
 * witness printed in bold, and "not YES" is enough where the tests only need a proof not to
 * succeed.
 */
package dranerix.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import dranerix.DeepVisCore;
import dranerix.datastructures.Rule;

import java.util.Properties;

import org.junit.Test;

/**
 * Narrowing, instantiation and propagation of pairs through the program.
 */
public class TransformationProcessorsTest {

	/**
	 * cycles fills the last field; for example, alone("ForwardNarrowing", 10) gives
	 * [Group,0,1]([ForwardNarrowing,20000,10]).
	 */
	private static String alone(String processor, int cycles) {
		return "[Group,0,1]([" + processor + ",20000," + cycles + "])";
	}

	/**
	 * The graph runs after propagation, so any pairs that propagation wrongly drops or merges
	 * would show up as a YES.
	 */
	private static final String PROPAGATION_THEN_GRAPH = "[Group,0,1]([Propagation,20000,1],[DependencyGraph,0,1])";

	@Test
	public void forwardNarrowingFindsLoopAsWitness() throws Exception {
		Run run = Run.prove("narrowing_loop.trs", alone("ForwardNarrowing", 10));
		assertEquals("NO", run.answer());
		assertEquals(0, run.exit);
		// The back-reference \1 requires the same fresh variable _x<n> on both sides, so the
		// witness really is a loop.
		assertTrue(run.out, run.out.matches("(?s).*<b>f#\\(s\\((_x\\d+)\\)\\) &#x2192;<sup>\\*</sup> f#\\(s\\(\\1\\)\\)</b>.*"));
	}

	@Test
	public void backwardsNarrowingReplacesPairByNarrowedLhs() throws Exception {
		Run run = Run.prove("backward_loop.trs", alone("BackwardsNarrowing", 1));
		assertEquals("NO", run.answer());
		assertTrue(run.html().contains("Thus, the rule f<sup>#</sup>(a) &#x2192; f<sup>#</sup>(b) is replaced by the following rules: "
				+ "<table cellspacing=\"10\" border=\"0\"><tr><td align=\"center\">f<sup>#</sup>(b) &#x2192; f<sup>#</sup>(b)</td></tr></table>"));
		assertTrue(run.out.contains("<b>f#(b) &#x2192;<sup>*</sup> f#(b)</b>"));
	}

	@Test
	public void narrowingRenamesRulesApartFromThePair() throws Exception {
		Run run = Run.prove("narrowing_fresh.trs", alone("ForwardNarrowing", 10));
		assertNotEquals("YES", run.answer());
		// The constant a from the rule must not leak into the narrowed pair; a fresh _x variable
		// must stand in its place.
		assertFalse(run.html().contains("f<sup>#</sup>(s(s(a))) &#x2192; f<sup>#</sup>(s(s(b)))"));
		assertTrue(run.html().matches("(?s).*f<sup>#</sup>\\(s\\(s\\(_x\\d+\\)\\)\\) &#x2192; f<sup>#</sup>\\(s\\(s\\(b\\)\\)\\).*"));
		// The default strategy must not prove this input either.
		assertNotEquals("YES", Run.prove("narrowing_fresh.trs", null).answer());
	}

	@Test
	public void renamingRuleVariablesKeepsThemApart() throws Exception {
		Rule rule = DeepVisCore.initialize(new Properties()).parseRewriteSystem("(VAR a y1) (RULES f(a, y1) -> g(a, y1))")
				.getRules().get(0);
		// The variable y1 already exists, so if a were renamed onto it, the left side would be
		// left with one variable instead of two.
		rule.renameVariables("y");
		assertEquals(2, rule.getLhs().getVariables().size());
	}

	@Test
	public void forwardInstantiationInstantiatesBySuccessors() throws Exception {
		Run run = Run.prove("instantiation.trs", alone("ForwardInstantiation", 1));
		assertTrue(run.html().contains("These instances are: <table cellspacing=\"10\" border=\"0\"><tr><td align=\"center\">"
				+ "g<sup>#</sup>(s(x), 0) &#x2192; f<sup>#</sup>(s(x))</td></tr></table>"));
	}

	@Test
	public void backwardInstantiationInstantiatesByPredecessors() throws Exception {
		Run run = Run.prove("backward_instantiation.trs", alone("BackwardInstantiation", 1));
		assertTrue(run.html().contains("These instances are: <table cellspacing=\"10\" border=\"0\"><tr><td align=\"center\">"
				+ "g<sup>#</sup>(s(x)) &#x2192; f<sup>#</sup>(s(x))</td></tr></table>"));
	}

	@Test
	public void propagationConsolidatesChainedPairs() throws Exception {
		Run run = Run.prove("propagation.trs", alone("Propagation", 1));
		String html = run.html();
		assertTrue(html.contains("The dependency pairs f<sup>#</sup>(x) &#x2192; g<sup>#</sup>(x) and g<sup>#</sup>(x) &#x2192; h<sup>#</sup>(x) "
				+ "are consolidated into the rule f<sup>#</sup>(x) &#x2192; h<sup>#</sup>(x)"));
		// The first and last index are equal only if the phrase appears exactly once, so each pair
		// is consolidated at most once.
		assertEquals(html.indexOf("are consolidated"), html.lastIndexOf("are consolidated"));
	}

	@Test
	public void propagationTriesTheNextPairAfterOneThatErasesAReplacingVariable() throws Exception {
		// f#(y, x) -> T(x) keeps x non-replacing and comes first; g#(x) -> h#(x) still qualifies
		assertTrue(Run.prove("propagation_erased.trs", alone("Propagation", 1)).html().contains(
				"are consolidated into the rule f<sup>#</sup>(y, x) &#x2192; h<sup>#</sup>(x)"));
	}

	@Test
	public void propagationKeepsPairsThatAnotherPairCanFollow() throws Exception {
		// The chain must not be shortened while another pair can still follow it.
		assertNotEquals("YES", Run.prove("propagation_chain.trs", PROPAGATION_THEN_GRAPH).answer());
	}

	@Test
	public void propagationMergesEachPairOnce() throws Exception {
		assertNotEquals("YES", Run.prove("propagation_twice.trs", PROPAGATION_THEN_GRAPH).answer());
		// The context-sensitive input is also run with the default strategy.
		assertNotEquals("YES", Run.prove("propagation_cs.trs", null).answer());
	}
}
