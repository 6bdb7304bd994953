/*
 * Runs the processors that pass their constraints to the SAT solver, each through the program with
 * a strategy text from alone or behindDependencyGraph. One test checks Inequality in-process.
 * Several tests then read the function precedence printed in the proof. A result of MAYBE means
 * the processor found no order.
 */
package dranerix.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import pelnetra.custom.datastructures.Expression;
import pelnetra.custom.datastructures.Inequality;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The processors that hand their constraints to minisat, each through the program.
 */
public class SatProcessorsTest {

	/**
	 * alone("PolynomialLinearRange4") gives [Group,0,1]([PolynomialLinearRange4,20000,1]).
	 */
	private static String alone(String processor) {
		return "[Group,0,1]([" + processor + ",20000,1])";
	}

	/**
	 * The graph splits the problem first, and the inner group, with count 10, runs the processor
	 * and then splits again. MainTest reuses this text, which is why it is not private.
	 */
	static String behindDependencyGraph(String processor) {
		return "[Group,0,1]([DependencyGraph,0,1],[Group,0,10]([" + processor + ",20000,1],[DependencyGraph,0,1]))";
	}

	@Test
	public void reductionPairSatProvesMinusQuot() throws Exception {
		// each application removes at least one pair, so the leaf repeats while it changes the problem
		assertEquals("YES", Run.prove("minus_quot.trs", "[Group,0,1]([ReductionPairSAT,20000,3])").answer());
	}

	@Test
	public void polynomialLinearRange4ProvesMinusQuot() throws Exception {
		assertEquals("YES", Run.prove("minus_quot.trs", alone("PolynomialLinearRange4")).answer());
	}

	@Test
	public void polynomialLinearRange4iURProvesInnermostMinusQuot() throws Exception {
		assertEquals("YES", Run.prove("minus_quot_innermost.trs", behindDependencyGraph("PolynomialLinearRange4iUR")).answer());
	}

	@Test
	public void negativeConstantsProveHalfBits() throws Exception {
		assertEquals("YES", Run.prove("half_bits.trs", behindDependencyGraph("PolynomialLinearRange8NegiUR")).answer());
		// The same input stays MAYBE without negative constants.
		assertEquals("MAYBE", Run.prove("half_bits.trs", behindDependencyGraph("PolynomialLinearRange4")).answer());
	}

	@Test
	public void negativeSummandsOfOneProductAllMoveAcross() {
		// 0 >= (-1 * a) * (x + y) becomes a * x + a * y >= 0
		Expression minusA = new Expression(Expression.TIMES, new Expression(Expression.CONSTANT_NUMBER, -1),
				new Expression(Expression.VARIABLE, 1));
		Expression sum = new Expression(Expression.PLUS, new Expression(Expression.VARIABLE, 2), new Expression(Expression.VARIABLE, 3));
		Inequality inequality = new Inequality(Inequality.GREATER_OR_EQUAL, new Expression(Expression.CONSTANT_NUMBER, 0),
				new Expression(Expression.TIMES, minusA, sum));
		// The call must move every negative summand across, leaving the right side zero.
		inequality.removeNegativeExpressions();
		assertTrue(inequality.toString(), inequality.getRhs().isZero());
	}

	@Test
	public void loopIsNotProvenBySatProcessors() throws Exception {
		for (String processor : new String[] {"ReductionPairSAT", "PolynomialLinearRange4", "PolynomialLinearRange4iUR", "PolynomialLinearRange8NegiUR"}) {
			assertEquals(processor, "MAYBE", Run.prove("f_g_loop.trs", alone(processor)).answer());
		}
	}

	private static String precedence(Run run) {
		// Without DOTALL the lazy group cannot span lines, so the precedence must stand on one
		// line between the heading and the next h3.
		Matcher m = Pattern.compile("<h3>Function Precedence</h3>\\s*(.*?)\\s*<h3>").matcher(run.out);
		assertTrue(run.out, m.find());
		return m.group(1).trim();
	}

	@Test
	public void reductionPairSatPrintsPrecedenceGreatestFirst() throws Exception {
		Run run = Run.prove("ackermann.trs", alone("ReductionPairSAT"));
		assertEquals("YES", run.answer());
		String precedence = precedence(run);
		// The word boundaries \b ensure that ack, and not a symbol merely containing s, comes
		// before s.
		assertTrue(precedence, precedence.matches(".*\\back\\b.*>.*\\bs\\b.*"));
	}

	@Test
	public void reductionPairSatComparesLongerArgumentListLexicographically() throws Exception {
		assertEquals("YES", Run.prove("lex_longer.trs", behindDependencyGraph("ReductionPairSAT")).answer());
	}

	@Test
	public void filteredSymbolIsNotGreaterThanConstantUnlessByPrecedence() throws Exception {
		Run run = Run.prove("filtered_constant.trs", alone("ReductionPairSAT"));
		String eliminated = run.out.substring(run.out.indexOf("Eliminated dependency pairs"));
		// The precedence is checked only when this pair was eliminated; otherwise the test passes
		// without checking anything.
		if (eliminated.contains("k<sup>#</sup>(k(c)) &#x2192; h<sup>#</sup>(c, c)<")) {
			for (String group : precedence(run).split(">")) {
				// No precedence group that contains k# may also contain the constant c.
				assertFalse(group, group.contains("k#") && group.matches(".*\\bc\\b.*"));
			}
		}
	}
}
