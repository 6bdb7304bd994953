/*
 * Runs two older entry points in child JVMs. The first writes a dependency-pair problem file that
 * the second reads back, so within the first test the two runs must happen in this order.
 */
package dranerix.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * dranerix.tests.Test and dranerix.tests.TestSingleProcessor, which use the fixed paths under
 * /home/student/jdoe/Desktop that .ci/run prepares.
 */
public class OlderProgramsTest {

	private static final File PROBLEM_FILE = new File("/home/student/jdoe/Desktop/dpProb.bin");

	@Test
	public void testWritesOpenProblemThatTestSingleProcessorSolves() throws Exception {
		// The file is deleted first, so the isFile check below proves that this run wrote it.
		PROBLEM_FILE.delete();
		Run run = Run.program("dranerix.tests.Test", "-p", "deepvis.properties",
				"-s", Run.write("strategy", "[DependencyGraph,0,1]"), Run.input("minus_quot.trs"));
		assertTrue(run.out.contains("<h2>The following open problems remain:</h2>"));
		assertTrue(run.html().contains("quot<sup>#</sup>(s(x), s(y))</td><td> &#x2192; </td><td>quot<sup>#</sup>(minus(x, y), s(y))"));
		assertTrue(PROBLEM_FILE.isFile());

		Run single = Run.program("dranerix.tests.TestSingleProcessor");
		// The output must match exactly: the one remaining pair, followed by a single problem left
		// with no pairs.
		assertEquals("[quot#(s(x), s(y)) -> quot#(minus(x, y), s(y))]\n[[]]\n", single.out);
	}

	@Test
	public void testRunsEveryProcessorOfTheDefaultStrategy() throws Exception {
		long start = System.currentTimeMillis();
		Run run = Run.program("dranerix.tests.Test", "-p", "deepvis.properties", Run.input("nt2.trs"));
		assertFalse(run.err, run.err.contains("NullPointerException"));
		assertTrue(run.out.contains("The TRS could be proven non-terminating"));
		// The whole run must finish within 10 seconds.
		assertTrue(System.currentTimeMillis() - start < 10000);
	}
}
