/*
 * Drives the dependency-pair processors through the command-line program, each with a strategy
 * text that picks one processor or a short sequence. One test builds the pair problem in-process
 * instead, to see that a processor leaves its input problem untouched. "YES" means the processor
 * proved termination, and "MAYBE" means it gave up on that input.
 */
package dranerix.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dranerix.DeepVisCore;
import dranerix.datastructures.DependencyPairProblem;
import dranerix.logic.dp.DPCreator;
import dranerix.logic.dp.ReductionPairProcessorSimple1;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.Test;

/**
 * DependencyGraph, SubtermCriterion, SizeChangePrinciple and ReductionPair through the program.
 */
public class DpProcessorsTest {

	private static final String SIZE_CHANGE = "[Group,0,1]([SizeChangePrinciple,20000,1])";

	/**
	 * The graph runs first, so the size-change principle is applied to the SCCs it produces rather
	 * than to the whole problem.
	 */
	private static final String SIZE_CHANGE_BEHIND_GRAPH = "[Group,0,1]([DependencyGraph,20000,1],[SizeChangePrinciple,20000,1])";

	@Test
	public void dependencyGraphSplitsIntoSccs() throws Exception {
		Run run = Run.prove("minus_quot.trs", "[Group,0,1]([DependencyGraph,0,1])");
		// The output is cut from the SCC heading to the next closing div, so the assertions below
		// see only the SCC listing.
		String sccs = run.html().substring(run.html().indexOf("The following SCCs where found"));
		sccs = sccs.substring(0, sccs.indexOf("</div>"));
		assertTrue(sccs.contains("<td align=\"center\">minus<sup>#</sup>(s(x), s(y)) &#x2192; minus<sup>#</sup>(x, y)</td></tr></table>"));
		assertTrue(sccs.contains("<td align=\"center\">quot<sup>#</sup>(s(x), s(y)) &#x2192; quot<sup>#</sup>(minus(x, y), s(y))</td></tr></table>"));
		// The pair from quot to minus must not be listed inside any SCC.
		assertFalse(sccs.contains("quot<sup>#</sup>(s(x), s(y)) &#x2192; minus<sup>#</sup>"));
	}

	@Test
	public void subtermCriterionProvesAckermann() throws Exception {
		assertEquals("YES", Run.prove("ackermann.trs", "[Group,0,1]([DependencyGraph,0,1],[SubtermCriterion,20000,3])").answer());
	}

	@Test
	public void sizeChangeAndReductionPairProveAckermann() throws Exception {
		assertEquals("YES", Run.prove("ackermann.trs", SIZE_CHANGE).answer());
		assertEquals("YES", Run.prove("ackermann.trs", "[Group,0,1]([ReductionPair,20000,1])").answer());
	}

	@Test
	public void reductionPairRemovesPairsFromACopyOnly() throws Exception {
		// The rewrite system is parsed with empty Properties and turned into a pair problem
		// without going through the command line.
		DependencyPairProblem problem = new DPCreator().createDependencyPairs(DeepVisCore.initialize(new Properties())
				.parseRewriteSystem(new String(Files.readAllBytes(Paths.get(Run.input("ackermann.trs"))))));
		int pairs = problem.getDependencyPairs().size();
		// Only the first of the returned problems is examined.
		DependencyPairProblem result = new ReductionPairProcessorSimple1().process(problem).iterator().next();
		assertTrue(result.getDependencyPairs().size() < pairs);
		// The original problem must keep its pair count, which shows the removal happened on a
		// copy.
		assertEquals(pairs, problem.getDependencyPairs().size());
	}

	@Test
	public void loopIsNotProvenBySizeChangeOrReductionPair() throws Exception {
		assertEquals("MAYBE", Run.prove("f_g_loop.trs", SIZE_CHANGE).answer());
		assertEquals("MAYBE", Run.prove("f_g_loop.trs", "[Group,0,1]([ReductionPair,20000,1])").answer());
	}

	@Test
	public void sizeChangeCompositionKeepsStrictEdges() throws Exception {
		assertEquals("YES", Run.prove("scp_strong_kept.trs", SIZE_CHANGE).answer());
		assertEquals("YES", Run.prove("scp_two_rules.trs", SIZE_CHANGE).answer());
	}

	@Test
	public void sizeChangeKeepsEdgesOfPairsThatFilterAlike() throws Exception {
		// The answer stays MAYBE both with and without a graph split in front.
		assertEquals("MAYBE", Run.prove("scp_filtered_alike.trs", SIZE_CHANGE).answer());
		assertEquals("MAYBE", Run.prove("scp_filtered_alike.trs", SIZE_CHANGE_BEHIND_GRAPH).answer());
	}

	@Test
	public void sizeChangeRecordsGraphsFromAPairToItself() throws Exception {
		// A graph ends at the pair it started from, and it still has to be recorded for the proof
		// to succeed.
		assertEquals("YES", Run.prove("scp_same_start_end.trs", SIZE_CHANGE_BEHIND_GRAPH).answer());
	}

	@Test
	public void reductionPairUsesGeneralizedUsableRulesWhenNotStronglyConservative() throws Exception {
		assertEquals("MAYBE", Run.prove("cs_generalized_usable.trs", "[Group,0,1]([DependencyGraph,0,1],[ReductionPair,20000,1])").answer());
	}
}
