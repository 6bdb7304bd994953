/*
 * Starts the program the way a user does and checks its answer line, its exit code and the
 * messages for bad input. One test parses a system in-process and inspects the resulting rules,
 * conditions and strategy. A proof result of YES or NO exits with 0, while an input that cannot be
 * read or parsed exits with 1.
 */
package dranerix.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dranerix.DeepVisCore;
import dranerix.datastructures.RewriteSystem;
import dranerix.datastructures.Rule;
import dranerix.datastructures.Strategy;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

/**
 * The program as a user starts it: answers, exit codes and input errors.
 */
public class MainTest {

	@Test
	public void provesPlainSystemTerminating() throws Exception {
		Run run = Run.prove("minus_quot.trs", null);
		assertEquals("YES", run.answer());
		assertEquals(0, run.exit);
		assertTrue(run.out.contains("The TRS could be proven terminating"));
		// Standard error is passed as the failure message, so a failing run shows what the program
		// printed there.
		assertFalse(run.err, run.err.contains("must be a directory"));
	}

	@Test
	public void defaultPropertiesFindMinisatAndFoldersFromTheProjectRoot() throws Exception {
		// This calls Run.program instead of Run.main, so no -p option is passed and the program
		// must find its default properties. Its standard error must be completely empty.
		Run run = Run.program("dranerix.cli.main.Main", "-s",
				Run.write("strategy", SatProcessorsTest.behindDependencyGraph("PolynomialLinearRange4")), Run.input("minus_quot.trs"));
		assertEquals("YES", run.answer());
		assertEquals("", run.err);
	}

	@Test
	public void trivialNonTerminationGivesNoNamingTheRule() throws Exception {
		Run run = Run.prove("extra_variable.trs", null);
		// An extra variable on the right side is a finding, so the NO answer still exits with 0.
		assertEquals("NO", run.answer());
		assertEquals(0, run.exit);
		assertTrue(run.out.contains("The rule f(x) -> g(y) contains extra variables"));
		assertTrue(Run.prove("variable_lhs.trs", null).out.contains("The rule x -> f(x) contains extra variables"));
		assertTrue(Run.prove("extra_variable_condition.trs", null).out.contains("The rule f(x) -> x | g(y) -> x contains extra variables"));
	}

	@Test
	public void missingInputFile() throws Exception {
		// The missing-file message goes to standard output, not to standard error.
		Run run = Run.main("no_such_file.trs");
		assertTrue(run.out.contains("Input file not found!"));
		assertEquals(1, run.exit);
	}

	@Test
	public void syntaxErrorIsReportedWithTheParserText() throws Exception {
		Run run = Run.prove("syntax_error.trs", null);
		// The parser's own position text is shown after the program's prefix, on standard error.
		assertTrue(run.err, run.err.contains("Cannot parse input system:\nSyntax error in line 1, column"));
		assertTrue(run.err.contains("at '->'"));
		assertEquals(1, run.exit);
	}

	@Test
	public void parsesVariablesStrategyAndConditions() throws Exception {
		// The == condition, the context-sensitive replacement map and two rules are parsed with
		// empty Properties.
		RewriteSystem trs = DeepVisCore.initialize(new Properties()).parseRewriteSystem(
				"(VAR x y) (STRATEGY CONTEXTSENSITIVE (f 1) (g) (h 1 2)) "
				+ "(RULES f(x) -> y | g(x) == h(y, x), x -> 0 h(x, y) -> x)");
		assertEquals(Arrays.asList("x", "y"), trs.getVariables());
		Strategy strategy = trs.getStrategy();
		assertEquals(Strategy.CONTEXTSENSITIVE, strategy.getType());
		assertEquals(Arrays.asList(1), strategy.getReplacementMap().get("f"));
		assertTrue(strategy.getReplacementMap().get("g").isEmpty());
		assertEquals(Arrays.asList(1, 2), strategy.getReplacementMap().get("h"));
		Rule rule = trs.getRules().get(0);
		// When printed, the == of a condition comes out as ->.
		assertEquals("f(x) -> y | g(x) -> h(y, x), x -> 0", rule.toString());
		assertTrue(rule.getRhs().isVariable());
		assertTrue(rule.getConditions().get(0).getRhs().getSubterms().get(1).isVariable());
		assertFalse(rule.getConditions().get(1).getRhs().isVariable());
		// The constant 0 has a null subterm list rather than an empty one.
		assertNull(rule.getConditions().get(1).getRhs().getSubterms());
		assertEquals(2, trs.getRules().size());
		// Without a STRATEGY block the system gets the ARBITRARY strategy.
		assertEquals(Strategy.ARBITRARY, DeepVisCore.initialize(new Properties())
				.parseRewriteSystem("(RULES a -> b)").getStrategy().getType());
	}
}
