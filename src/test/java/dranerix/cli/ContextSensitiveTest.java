/*
 * Runs the command-line program in a child JVM through Run on context-sensitive and conditional
 * inputs. Each test checks the first output line, and some check table rows of the HTML proof
 * after the colouring spans are removed.
 */
package dranerix.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Context-sensitive and conditional systems through the program.
 */
public class ContextSensitiveTest {

	@Test
	public void contextSensitiveSystemIsProven() throws Exception {
		assertEquals("YES", Run.prove("cs_sel.trs", null).answer());
	}

	@Test
	public void contextSensitivePairsHaveHiddenTermsAndMigratingVariables() throws Exception {
		// With only the dependency graph in the strategy, the pairs are printed as they were
		// built, hidden-term pairs T(...) included.
		String html = Run.prove("cs_from.trs", "[Group,0,1]([DependencyGraph,0,1])").html();
		assertTrue(html.contains("<td align=\"right\">T(from(s(X)))</td><td> &#x2192; </td><td>from<sup>#</sup>(s(X))</td>"));
		assertTrue(html.contains("<td align=\"right\">sel<sup>#</sup>(s(X), cons(Y, L))</td><td> &#x2192; </td><td>T(L)</td>"));
	}

	@Test
	public void conditionalSystemIsUnraveledAndProven() throws Exception {
		assertEquals("YES", Run.prove("even_odd.trs", null).answer());
	}

	@Test
	public void unraveledSystemKeepsInputRestrictionsAndMarks() throws Exception {
		Run run = Run.prove("conditional_loop.trs", null);
		// Only "not YES" is required here, since the loop may also end in MAYBE or NO.
		assertNotEquals("YES", run.answer());
		// b below g is a hidden term only while the input's empty restriction on g is kept
		assertTrue(run.html().contains("<td align=\"right\">T(b)</td><td> &#x2192; </td><td>b<sup>#</sup></td>"));
		// The second input checks the same kind of hidden-term pair for the constant a.
		run = Run.prove("conditional_loop2.trs", null);
		assertNotEquals("YES", run.answer());
		assertTrue(run.html().contains("<td align=\"right\">T(a)</td><td> &#x2192; </td><td>a<sup>#</sup></td>"));
	}
}
