/*
 * Checks the command-line options, plug-in loading and strategy trees through child JVMs. Before
 * any test runs, buildPluginJar compiles the plug-in sources and packs them into a jar in a
 * temporary directory. The jar's path is then passed with -j, or its directory is named as
 * AdditionalJarsDir in a written properties file. Strategy texts take the form
 * [Name,number,count], and groups hold their children in parentheses.
 */
package dranerix.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dranerix.strategy.StrategyTreeNode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The options of the program, its plug-in jars and strategy trees.
 */
public class OptionsTest {

	/**
	 * Every one of these names must appear on a line of its own in the -showstrat listing.
	 */
	private static final String[] PROCESSORS = {"DependencyGraph", "SubtermCriterion", "PolynomialLinearRange4",
			"PolynomialLinearRange4iUR", "PolynomialLinearRange8NegiUR", "ReductionPairSAT", "ReductionPair",
			"SizeChangePrinciple", "ForwardNarrowing", "BackwardsNarrowing", "ForwardInstantiation",
			"BackwardInstantiation", "Propagation"};

	/**
	 * Set only in buildPluginJar. The jar tests depend on it having run first.
	 */
	private static Path jarsDir;

	private static String jar;

	/** Compiles the plug-in classes under src/test/resources/plugins into a jar of their own. */
	@BeforeClass
	public static void buildPluginJar() throws Exception {
		// The plug-ins are compiled against this JVM's class path so that they can use the
		// program's types.
		Path classes = Files.createTempDirectory("plugin-classes");
		List<String> arguments = new ArrayList<String>();
		arguments.add("-d");
		arguments.add(classes.toString());
		arguments.add("-cp");
		arguments.add(System.getProperty("java.class.path"));
		File[] sources = new File("src/test/resources/plugins/plugins").listFiles();
		for (File source : sources) {
			arguments.add(source.getPath());
		}
		// The system compiler returns 0 only when every source compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(new String[0])));
		jarsDir = Files.createTempDirectory("additional-jars");
		jar = jarsDir.resolve("plugins.jar").toString();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// javac -d puts package plugins into a plugins subfolder, and each class is stored as
			// plugins/Name.class so that names like plugins.PlainOutputWriter resolve.
			for (File classFile : classes.resolve("plugins").toFile().listFiles()) {
				out.putNextEntry(new JarEntry("plugins/" + classFile.getName()));
				out.write(Files.readAllBytes(classFile.toPath()));
				out.closeEntry();
			}
		}
	}

	/**
	 * Writes the strategy text to a temporary file and returns that file's path, which the -s
	 * option expects.
	 */
	private static String strategy(String text) throws Exception {
		return Run.write("strategy", text);
	}

	@Test
	public void showstratListsStrategyProcessorsTransformationsAndFormatters() throws Exception {
		Run run = Run.main("-showstrat");
		assertEquals(0, run.exit);
		// -showstrat first prints the default strategy tree, indented, with Group at the root.
		assertTrue(run.out.startsWith("[Group,120000,1](\n  [DependencyGraph,0,1],"));
		String available = run.out.substring(run.out.indexOf("---Available Processors---"));
		for (String processor : PROCESSORS) {
			assertTrue(processor, available.contains("\n" + processor + "\n"));
		}
		assertTrue(available.contains("---Available Transformations---\n\nCS Unraveling\n"));
		assertTrue(available.contains("---Available Output Formatters---\n\nHTMLOutputWriter\n"));
	}

	@Test
	public void helpIsPrinted() throws Exception {
		Run run = Run.main("-?");
		assertEquals(0, run.exit);
		assertTrue(run.out.contains("usage: DeepVisCLI.jar"));
	}

	@Test
	public void badOptionValuesAreRefused() throws Exception {
		Run run = Run.main("-t", "abc", Run.input("minus_quot.trs"));
		assertEquals("Time limit paramater must be a positive integer!", run.answer());
		assertEquals(1, run.exit);
		run = Run.main("-s", strategy("[Group,0,1]([DependencyGraph,x,1])"), Run.input("minus_quot.trs"));
		assertEquals("Error when reading/parsing strategy file!", run.answer());
		assertEquals(1, run.exit);
		// A properties file that does not exist makes the program print its usage text and exit
		// with 1.
		run = Run.program("dranerix.cli.main.Main", "-p", "no_such.properties", Run.input("minus_quot.trs"));
		assertTrue(run.out.contains("usage: DeepVisCLI.jar"));
		assertEquals(1, run.exit);
	}

	@Test
	public void memoryUsageIsPrinted() throws Exception {
		Run run = Run.main("-m", Run.input("minus_quot.trs"));
		assertEquals("YES", run.answer());
		// (?s) lets .* span line breaks, so other lines may come between and around the two memory
		// lines.
		assertTrue(run.err.matches("(?s).*Memory Usage at program start in kb: \\d+\n.*Memory Usage at program end in kb: \\d+\n.*"));
	}

	@Test
	public void jarClassesAreRegisteredAndUsable() throws Exception {
		// A processor from the jar must show up in the listing and then be usable by name in a
		// strategy.
		assertTrue(Run.main("-j", jar, "-showstrat").out.contains("\nRemoveAllPairs\n"));
		Run run = Run.main("-j", jar, "-s", strategy("[Group,0,1]([RemoveAllPairs,0,1])"), Run.input("f_g_loop.trs"));
		assertEquals("YES", run.answer());
		assertTrue(run.out.contains("was processed with processor <i>RemoveAllPairs</i>"));
		run = Run.main("-j", jar, "-o", "plugins.PlainOutputWriter", "-s", strategy("[Group,0,1]([RemoveAllPairs,0,1])"),
				Run.input("f_g_loop.trs"));
		assertTrue(run.out.contains("\nplain PARAGRAPH: All pairs removed.\n"));
		// -u names the transformation that is applied to the system before the proof.
		assertEquals("YES", Run.main("-j", jar, "-u", "DropAllRules", Run.input("f_g_loop.trs")).answer());
	}

	@Test
	public void jarsInAdditionalJarsDirAreLoaded() throws Exception {
		// Backslashes are escape characters in the properties format, so Windows paths are written
		// with forward slashes.
		String properties = Run.write("deepvis", "Minisat=/usr/bin/minisat\ntmp=/tmp/\nAdditionalJarsDir="
				+ jarsDir.toString().replace("\\", "/") + "\n");
		Run run = Run.program("dranerix.cli.main.Main", "-p", properties, "-showstrat");
		assertTrue(run.out.contains("\nRemoveOnePair\n"));
	}

	@Test
	public void propertiesWithoutJarsDirUseTheDefaultFolder() throws Exception {
		String properties = Run.write("deepvis", "Minisat=/usr/bin/minisat\ntmp=/tmp/\n");
		assertEquals("YES", Run.program("dranerix.cli.main.Main", "-p", properties, Run.input("minus_quot.trs")).answer());
	}

	@Test
	public void strategyTreeParsesBackFromItsText() throws Exception {
		StrategyTreeNode strategy = StrategyTreeNode.createDefaultStrategy();
		// Printing the default tree and parsing that text back must give an equal tree.
		assertEquals(strategy, StrategyTreeNode.createStrategyTreeFromString(strategy.toString()));
	}

	@Test
	public void subproblemsWithoutOutputTextStayOpenEach() throws Exception {
		Run run = Run.main("-j", jar, "-s", strategy("[Group,0,1]([SplitPairs,0,1])"), Run.input("three_pairs.trs"));
		assertEquals("MAYBE", run.answer());
		// Splitting on the phrase yields one more piece than there are occurrences, so four pieces
		// mean three open problems.
		assertEquals(3, run.out.split("Open Dependency Pair Problem").length - 1);
	}

	@Test
	public void parallelGroupKeepsTheFirstChildThatDecides() throws Exception {
		// NeverReturns does not block the group. RemoveAllPairs must be the child that decides,
		// and RemoveOnePair must not appear in the output.
		Run run = Run.main("-j", jar, "-s", strategy("[Group,0,1,parallel]([RemoveOnePair,0,1],[NeverReturns,1000,1],"
				+ "[RemoveAllPairs,0,1],[RemoveOnePair,0,5])"), Run.input("three_pairs.trs"));
		assertEquals("YES", run.answer());
		assertTrue(run.out.contains("Problem <a href=\"#problem1\">1</a> was processed with processor <i>RemoveAllPairs</i>"));
		assertFalse(run.out.contains("<i>RemoveOnePair</i>"));
	}

	@Test
	public void leafRepeatsWhileItChangesTheProblem() throws Exception {
		// On three pairs the leaf proves YES with a repeat count of 5, but stays MAYBE with a
		// count of 2.
		assertEquals("YES", Run.main("-j", jar, "-s", strategy("[Group,0,1]([RemoveOnePair,0,5])"),
				Run.input("three_pairs.trs")).answer());
		assertEquals("MAYBE", Run.main("-j", jar, "-s", strategy("[Group,0,1]([RemoveOnePair,0,2])"),
				Run.input("three_pairs.trs")).answer());
	}

	@Test
	public void timeLimitEndsInTimeout() throws Exception {
		long start = System.currentTimeMillis();
		Run run = Run.main("-j", jar, "-t", "2000", "-s", strategy("[Group,0,1]([NeverReturns,0,1])"), Run.input("f_g_loop.trs"));
		assertEquals("TIMEOUT", run.answer());
		// The time limit of 2000 must end the run with TIMEOUT, well within 10 seconds.
		assertTrue(System.currentTimeMillis() - start < 10000);
	}
}
