/*
 * Reads a rewrite system from a file and runs a termination proof on it within a time limit,
 * printing a verdict (YES, NO, MAYBE or TIMEOUT) and then an HTML report on standard output.
 * process parses the options with Apache Commons CLI, loads properties, the strategy and extra
 * jars, and fills the processor and transformation registries. It then screens the rules for extra
 * variables, optionally transforms the system, builds the dependency pair problem and runs it on
 * an executor thread while the main thread waits on this object. The pending problems left
 * afterwards decide the verdict, and the private print and HTML helpers render the report before
 * the process exits.
 */
package dranerix.cli.main;

import dranerix.DeepVisCore;
import dranerix.datastructures.DependencyPairProblem;
import dranerix.datastructures.Pair;
import dranerix.datastructures.RewriteSystem;
import dranerix.datastructures.Rule;
import dranerix.datastructures.Term;
import dranerix.dpProcessor.DPProcessor;
import dranerix.logic.dp.DPCreator;
import dranerix.logic.dp.DPProcessorRegistry;
import dranerix.logic.transform.TransformationRegistry;
import dranerix.output.HTMLOutputWriter;
import dranerix.output.OutputTreeElement;
import dranerix.output.OutputWriter;
import dranerix.strategy.StrategyTreeNode;
import dranerix.threadedExecution.ProcessorExecutor;
import dranerix.transform.TrsToTrsTransformation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Main {

	/**
	 * Printed ahead of the Commons CLI help text by printHelp. It is not derived from the
	 * registered options, so a change to the options has to be mirrored here by hand.
	 */
	public final static String USAGE_STRING = "USAGE: java -jar VMTL_CLI.jar [-?] [-m] [-s < file>] [-t <time in ms>]\n" +
										"[-j < file>] [-o <outputclass-name>] [-u <trafoclass-name>] [-showstrat]\n" +
										"[-p < file>] input";
	
	/**
	 * Default location of the MiniSat binary. It is stored under MINISAT_PATH_PROPERTY only when
	 * no -p property file is given.
	 */
	public final static String DEFAULT_MINISAT_LOCATION = "minisat/MiniSat";
	
	/**
	 * Default temporary directory, used under TMP_PATH_PROPERTY when no -p file is given.
	 */
	public final static String DEFAULT_TMP_DIRECTORY = "tmp/";
	
	/**
	 * Default directory scanned for extra jars. It is also backfilled when a -p file lacks the
	 * key.
	 */
	public final static String DEFAULT_ADDITIONAL_JARS_DIR = "additional_jars/";
	
	/**
	 * Property keys read from the -p file or filled with the defaults above;
	 * DeepVisCore.initialize receives the whole Properties object.
	 */
	public final static String MINISAT_PATH_PROPERTY = "Minisat";
	
	public final static String TMP_PATH_PROPERTY = "tmp";
	
	public final static String ADDITIONAL_JARS_PROPERTY = "AdditionalJarsDir";
	
	/**
	 * Normal runs end through System.exit inside process. Only a Throwable escaping process
	 * reaches the catch here, which prints it and exits with status 1.
	 */
	public static void main(String[] args) {
		
		Main m = new Main();
		
		try {
			m.process(args);
		}
		catch (Throwable e) {
			
			e.printStackTrace();
			
			System.exit(1);
		}
	}
	
	/**
	 * Runs the pipeline in a fixed order: options, properties, core, strategy, time limit, jars
	 * and registries, the -showstrat listing, writer, transformation, input, rule check,
	 * replacement map, dependency pairs, timed run and report. Each completed path ends in
	 * System.exit, so the method does not return to main.
	 */
	private void process(String[] args) {
		
		// Both registries are assigned in either branch of the jar section further down; they stay
		// null until then.
		TransformationRegistry trafoRegistry = null;
		DPProcessorRegistry registry = null;
		
		// Creates the list of available output writers
		List<String> outputWriters = new ArrayList<String>();
		// Holds simple class names only; jar classes implementing OutputWriter are appended later.
		// The list is read only by the -showstrat listing, not when choosing the writer.
		outputWriters.add("HTMLOutputWriter");
	
		boolean showMemory = false;
		
		
		// Setup the option parser
		Options options = new Options();
		
		
		// -showstrat lists the strategy, processors, transformations and output writers, then
		// exits with 0 before any input is read.
		options.addOption(new Option("showstrat", false, "Prints the default strategy."));
		options.addOption(new Option("?", "help", false, "Prints this help page."));
		options.addOption(new Option("m", false, "Prints the memory usage at program start and end."));
		// OptionBuilder keeps its settings in static state that create() consumes and resets, so
		// each group of with/has calls must be followed directly by its own create call.
		OptionBuilder.withArgName("time in ms");
		OptionBuilder.withLongOpt("time");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Sets a time limit for the computation.");
		Option timeOption = OptionBuilder.create("t");
		OptionBuilder.withArgName("file");
		OptionBuilder.withLongOpt("strategy");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Specifies a file containing the strategy for the termination proof attempt.");
		Option strategyOption = OptionBuilder.create("s");
		
		OptionBuilder.withArgName("file");
		OptionBuilder.withLongOpt("propertyfile");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Specifies the location of the property file.");
		Option propertyFileOption = OptionBuilder.create("p");

		OptionBuilder.withArgName("file");
		OptionBuilder.withLongOpt("jarfile");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Specifies a jar file containing custom processors / transformations.");
		Option jarFileOption = OptionBuilder.create("j");

		OptionBuilder.withArgName("name");
		OptionBuilder.withLongOpt("output-formatter");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Specifies the name of the class used for output formatting.");
		Option outputOption = OptionBuilder.create("o");

		OptionBuilder.withArgName("name");
		OptionBuilder.withLongOpt("trafo-class");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Specifies the class anme of a transformation.");
		Option trafoOption = OptionBuilder.create("u");
		
		options.addOption(timeOption);
		options.addOption(strategyOption);
		options.addOption(propertyFileOption);
		options.addOption(jarFileOption);
		options.addOption(outputOption);
		options.addOption(trafoOption);
	
		// Now we check the given command line arguments
		CommandLineParser cliParser = new GnuParser();
		
		CommandLine cli = null;
		try {
			// On a ParseException cli stays null, but System.exit stops the run before
			// cli.hasOption is reached.
			cli = cliParser.parse(options, args);
		} catch (ParseException e1) {
			
			printHelp(options);
			
			System.exit(1);
		}
		
		if (cli.hasOption("?")) {
			
			// If help is requested, we print the help and exit
			printHelp(options);
			
			System.exit(0);
		}
		
		if (cli.hasOption("m")) {
			
			showMemory = true;
		}
		
		if (showMemory) {
			
			// Used heap is total minus free memory, divided by 1000 rather than 1024; for example,
			// 52,000,000 bytes in use prints 52000.
			System.err.println("Memory Usage at program start in kb: " +
					(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1000);
		}
		
		// Load the property file
		Properties props = new Properties();
		// With -p, only the file's keys are used, and the default keys in the else branch are not
		// added. Any failure opening or reading the file prints the help and exits with 1.
		if (cli.hasOption("p")) {
			
			try {
				
				FileInputStream propStream = new FileInputStream(cli.getOptionValue("p"));
				props.load(propStream);
				propStream.close();
			}
			catch (Exception e1) {
				
				printHelp(options);
				
				System.exit(1);
			}
		}
		else {
			
			// Take the default properties
			// Set the default minisat location
			props.put(MINISAT_PATH_PROPERTY, DEFAULT_MINISAT_LOCATION);
			// Set the default tmp directory
			props.put(TMP_PATH_PROPERTY, DEFAULT_TMP_DIRECTORY);
			// Set the additional jars directory
			props.put(ADDITIONAL_JARS_PROPERTY, DEFAULT_ADDITIONAL_JARS_DIR);
		}
		
		// Initialize Deep VIS
		DeepVisCore draneRixCore = DeepVisCore.initialize(props);
		
		// Get the strategy
				StrategyTreeNode strategyRootNode = null;
				
				// If a strategy file is given, we load the strategy for the proof attempt
				// from the given file
				if (cli.hasOption("s")) {
					
					// Any exception while reading or parsing the strategy file ends the run with
					// status 1.
					try {
						
						BufferedReader reader = new BufferedReader(new FileReader(cli.getOptionValue("s")));
						
						String line = "";
						
						StringBuffer buffer = new StringBuffer();
						while ((line = reader.readLine()) != null) {
							
							buffer.append(line);
						}
						reader.close();
						
						// Lines are concatenated and every space and tab is removed, so whitespace
						// inside names is dropped as well. For example, the lines "a( b," and "
						// c)" become "a(b,c)".
						String strategyString = buffer.toString().replaceAll("\n", "").replaceAll(" ", "").replaceAll("\t", "");
						
						strategyRootNode = StrategyTreeNode.createStrategyTreeFromString(strategyString);
					}
					catch (Exception e) {
						
						System.out.println("Error when reading/parsing strategy file!");
						
						System.exit(1);
					}
				}
				else { // Otherwise, we take the default strategy
					
					// The time limit is applied to this root node below, whichever source the
					// strategy came from.
					strategyRootNode = draneRixCore.getDefaultStrategy();
				}
				
				
				// We set the time limit
				long time = 120000;
				if (cli.hasOption("t")) {
					
					try {
						
						// Parsed as int, so values above Integer.MAX_VALUE give the error, and so
						// do zero and negative values. The default is 120000 ms, two minutes.
						time = Integer.parseInt(cli.getOptionValue("t"));
						if (time <= 0) {
							
							throw new NumberFormatException();
						}
					}
					catch (NumberFormatException e) {
						
						System.out.println("Time limit paramater must be a positive integer!");
						
						System.exit(1);
					}
				}
				
				// We set the time to the root node
				strategyRootNode.setTime(time);
				
				
				// We load the additonal jars from the additional jars directory
				List<URL> jarURLs = new ArrayList<URL>();
				List<String> jarFiles = new ArrayList<String>();
				// The path comes from the properties, the default "additional_jars/" or the -p
				// file; a -p file without the key gets the default too.
				props.putIfAbsent(ADDITIONAL_JARS_PROPERTY, DEFAULT_ADDITIONAL_JARS_DIR);
				// The directory path is taken from the properties as it stands, so a relative path
				// resolves against the working directory.
				File addJarsDir = new File(props.getProperty(ADDITIONAL_JARS_PROPERTY));
				if (addJarsDir.isDirectory()) {
					
					// Get all the jar files in that directory
					String[] files = addJarsDir.list();
					// Only names ending in ".jar" or ".JAR" qualify, so a file named "x.Jar" is
					// skipped. Each qualifying file gets a URL for the class loader and a path
					// string for the entry scan below.
					for (String file : files) {
						
						// If we have a jar file, we add it to the URLs
						if (file.endsWith(".jar") || file.endsWith(".JAR")) {
							
							try {
								
								jarURLs.add(new URL("file", null,
										props.getProperty(ADDITIONAL_JARS_PROPERTY) + File.separator + file));
							}
							catch (MalformedURLException e) {
								
								System.err.println("Invalid file: " + props.getProperty(ADDITIONAL_JARS_PROPERTY) +
										File.separator + file);
							}


							// The path is recorded even when building the URL failed, so the scan
							// below still opens this file.
							jarFiles.add(props.getProperty(ADDITIONAL_JARS_PROPERTY) + File.separator + file);
						}
					}
				}
				else {
					
					// Also reached when the directory does not exist, since isDirectory is then
					// false.
					System.err.println("Additional Jars Parameter must be a directory!\nNo additional jars will be used.");
				}
				
				
				// Load the jar file (if any)
				URLClassLoader urlLoader = null;
				// The -j jar is appended after the directory jars and is handled the same way.
				if (cli.hasOption("j")) {
					
					try {
						
						jarURLs.add(new URL("file", null, cli.getOptionValue("j")));
					} catch (MalformedURLException e) {
						
						System.err.println("Invalid file: " + cli.getOptionValue("j"));
					}


					jarFiles.add(cli.getOptionValue("j"));
				}
				// A class loader is created only when at least one URL exists. Otherwise urlLoader
				// stays null, and the registries and the -o fallback receive null.
				if (jarURLs.size() > 0) {

					// The URLs feed a URLClassLoader whose parent is Main's loader. Parent-first
					// delegation keeps built-in interfaces resolving to the same Class objects,
					// which the isAssignableFrom checks below rely on.
					URL[] urls = new URL[jarURLs.size()];
					for (int i = 0; i < jarURLs.size(); i++) {

						urls[i] = jarURLs.get(i);
					}
					
					// Create the classloader
					
					urlLoader = new URLClassLoader(urls, getClass().getClassLoader());
					
					// Create the registries
					trafoRegistry = new TransformationRegistry(urlLoader);
					registry = new DPProcessorRegistry(urlLoader);
					
					// Populate registries
					populateTransformationRegistry(trafoRegistry);
					// The built-ins must go in before the jar scan, because
					// populateProcessorRegistry clears a non-empty registry and would wipe classes
					// added earlier.
					populateProcessorRegistry(registry);

					// Populate the registries with provided classes in the jar
					for (String jarFile : jarFiles) {

						Enumeration<JarEntry> entries = null;
						JarFile jar = null;
						try {
							
							// Each jar is opened on its own; an unreadable one is reported and
							// skipped with continue, and the remaining jars are still scanned.
							jar = new JarFile(jarFile);
							entries = jar.entries();
						}
						catch (IOException e) {

							System.err.println("Error when reading jar file: " + jarFile +
									"!\nWill be ignored.");

							continue;
						}

						// Find classes in the jar file
						while (entries.hasMoreElements()) {

							JarEntry jarEntry = entries.nextElement();
							String name = jarEntry.getName();

							if (name.endsWith(".class")) {

								// Six characters are the ".class" suffix, so "com/x/Foo.class"
								// becomes "com.x.Foo". Nested classes keep their "$", as in
								// "com.x.A$B".
								name = name.substring(0, name.length() - 6);
								name = name.replace('/', '.');

								try {

									// Classes load through urlLoader so that jar classes resolve.
									// Any failure, including linkage errors, is printed and the
									// scan continues. A class implementing several of the
									// interfaces is registered in each matching place.
									Class<?> clazz = urlLoader.loadClass(name);

									// Add the class to the appropriate registry
									if (DPProcessor.class.isAssignableFrom(clazz))
										registry.getProcessors().put(clazz.getSimpleName(), clazz.getName());

									// Both registries are keyed by the class's simple name and map
									// it to the fully qualified name.
									if (TrsToTrsTransformation.class.isAssignableFrom(clazz))
										trafoRegistry.getProcessors().put(clazz.getSimpleName(), clazz.getName());

									if (OutputWriter.class.isAssignableFrom(clazz))
										outputWriters.add(clazz.getSimpleName());

								}
								catch (Throwable e) {

									e.printStackTrace();
								}
							}
						}
						// Classes were loaded through urlLoader, not through this JarFile, so
						// closing it here does not affect them. Errors on close are ignored.
						try {
							
							jar.close();
						}
						catch (IOException e) {	}
					}
				}
				else {
					
					// Create the registries
					trafoRegistry = new TransformationRegistry(urlLoader);
					// Without jars the registries get a null loader and hold only the built-ins.
					registry = new DPProcessorRegistry(urlLoader);

					// Populate registries
					populateTransformationRegistry(trafoRegistry);
					populateProcessorRegistry(registry);
				}
				
				// Placed after the registries are filled, so jar classes appear in the listing,
				// and before the positional argument check, so no input file is needed.
				if (cli.hasOption("showstrat")) {
					
					System.out.println(strategyRootNode.toString());
					
					System.out.println("\n---Available Processors---\n");
					
					for (String procStr : registry.getProcessors().keySet()) {
						
						System.out.println(procStr);
					}
					
					System.out.println("\n---Available Transformations---\n");
					
					for (String trafoStr : trafoRegistry.getProcessors().keySet()) {
						
						System.out.println(trafoStr);
					}
					
					System.out.println("\n---Available Output Formatters---\n");
					
					for (String formStr : outputWriters) {
						
						System.out.println(formStr);
					}
					
					System.exit(0);
				}

				// HTMLOutputWriter stays in use unless -o succeeds. The name is tried with
				// Class.forName and then with urlLoader, and either lookup needs a fully qualified
				// name, whereas -showstrat prints simple names. When urlLoader is null the second
				// attempt throws NullPointerException, which is caught and printed like any other
				// failure.
				OutputWriter writer = new HTMLOutputWriter();
				if (cli.hasOption("o")) {
					
					try {
						
						writer = (OutputWriter) Class.forName(cli.getOptionValue("o")).newInstance();
					}
					catch (Exception e) {
						
						try {
							
							writer = (OutputWriter) (urlLoader.loadClass(cli.getOptionValue("o")).newInstance());
						}
						catch (Exception e1) {
							
							e1.printStackTrace();
						}
					}
				}
				
				
				
				TrsToTrsTransformation trafo = null;
				if (cli.hasOption("u")) {
					
					// The lookup uses the registry name given to -u; for the built-in
					// transformation that is "CS Unraveling".
					trafo = trafoRegistry.getProcessorByName(cli.getOptionValue("u"));
				}
				
				String[] nonOptArgs = cli.getArgs();
				
				// Exactly one positional argument, the input file, is required; anything else
				// prints the help and exits with 1.
				if (nonOptArgs.length != 1) {
					
					printHelp(options);
					
					System.exit(1);
				}
				
				// Otherwise we read the input file
				
				// Read the input
				String filename = nonOptArgs[0];
				
				BufferedReader reader = null;
				try {
					
					reader= new BufferedReader(new FileReader(filename));
				}
				catch (FileNotFoundException e) {
					
					System.out.println("Input file not found!");
					
					System.exit(1);
				}
				
				StringBuffer inputStr = new StringBuffer();
				String line = "";
				try {

					while ((line = reader.readLine()) != null) {

						// readLine drops line terminators, and each line is followed by one space,
						// so "f(x) -> x" and "g(y)" on two lines become "f(x) -> x g(y) ".
						inputStr.append(line + " ");
					}
					reader.close();
				}
				catch (IOException e) {
					
					System.out.println("Error when reading input file!");

					System.exit(1);
				}

				String sysStr = inputStr.toString();
				sysStr = sysStr.replaceAll("\\n", " ").replaceAll("\\r", " ");

				
				RewriteSystem sys = null;
				try {

					// Any exception inside this try, whether from parsing or from the check below,
					// prints its message and exits with 1.
					sys = draneRixCore.parseRewriteSystem(sysStr);

					// Check for trivial non-termination				
					boolean error = false;
					Rule errorRule = null;
					// A rule fails if its left side is a variable or it uses an unbound variable.
					// Left-side variables start the bound set. Each condition's left side must be
					// bound, and its right-side variables are then added, in order. Finally the
					// rule's right side must be bound. For example, f(x) -> g(y) with condition x
					// -> y passes, while without the condition y is unbound and fails.
					for (Rule r : sys.getRules()) {

						// Bad case: lhs is variable
						if (r.getLhs().isVariable()) {

							error = true;
							errorRule = r;

							break;
						}

						Set<String> variables = new HashSet<String>();
						variables.addAll(r.getLhs().getVariables());

						if (r.isConditional()) {

							for (Rule cond : r.getConditions()) {

								if (!variables.containsAll(cond.getLhs().getVariables())) {

									error = true;
									errorRule = r;

									// This break leaves only the condition loop. The right-side
									// check and the outer loop still run, and a later failing rule
									// replaces errorRule.
									break;
								}

								variables.addAll(cond.getRhs().getVariables());
							}
						}

						if (!variables.containsAll(r.getRhs().getVariables())) {

							error = true;
							errorRule = r;

							break;
						}
					}

					// The NO report is printed with a fixed 0 ms, and the run exits with 0 before
					// any dependency pair work.
					if (error) {

						System.out.println("NO");
						System.out.println("<html> <body>");
						System.out.println("<p><b><font color=\"#004f00\">The TRS could be proven non-terminating. The proof took 0 ms.</font></b></p>");
						System.out.println("<p>The rule " + errorRule.toString() + " contains extra variables, thus the system is non-terminating.</p>");

						System.out.println("</body></html>");

						System.exit(0);
					}
				} 
				catch (Exception e) {

					System.err.println("Cannot parse input system:");
					System.err.println(e.getMessage());
					
					System.exit(1);
				}

				// proofSys is the system proven below; it is replaced only when a transformation
				// applies, while sys stays the parsed original.
				RewriteSystem proofSys = sys;
				
				// Handles a parser that returns null instead of throwing.
				if (sys == null) {

					System.err.println("Cannot parse input system!");
					
					System.exit(1);
				}
				else {

					// Check if we have a strategy,
					// if so, then we set the mappings for the forbidden terms
					if (sys.getStrategy().getReplacementMap() != null) {

						// Determine all the function symbols and add a list of all
						// argument positions if there is no entry yet
						Set<Pair<String, Integer>> allFuncs = sys.getAllFunctionSymbolsWithArity();
						for (Pair<String, Integer> funcWA : allFuncs) {

							// If it not already exists in the map, we add it with all positions
							// (i.e., this means that all of its arguments are active)
							if (!sys.getStrategy().getReplacementMap().containsKey(funcWA.getFirst())) {

								// A symbol missing from the map gets every position from 1 to its
								// arity, so a symbol of arity 3 gets [1, 2, 3] and a constant gets
								// an empty list.
								List<Integer> newReplPosList = new ArrayList<Integer>();

								for (int i = 1; i <= funcWA.getSecond(); i++) {

									newReplPosList.add(i);
								}
								
								sys.getStrategy().getReplacementMap().put(funcWA.getFirst(), newReplPosList);
							}
						}


						// Now we determine all forbidden terms and mark the corresponding rules
						for (Rule r : sys.getRules()) {

							// We process both the lhs and the rhs
							r.getLhs().markForbiddenTerms(sys.getStrategy().getReplacementMap());
							// Marking runs on the untransformed rules, after the map has been
							// completed for every symbol.
							r.getRhs().markForbiddenTerms(sys.getStrategy().getReplacementMap());
						}
					}

					if (sys.isConditional()) {

						// Conditional systems fall back to "CS Unraveling" when -u is absent; the
						// name must match the key in populateTransformationRegistry.
						if (trafo == null) {

							trafo = trafoRegistry.getProcessorByName("CS Unraveling");
						}
					}

					if (trafo != null) {

						proofSys = trafo.transform(sys);
					}
				}
				
				
				// Create the dependency pairs
				DPCreator dpCreator = draneRixCore.getDPCreator();

				DependencyPairProblem depPairs = dpCreator.createDependencyPairs(proofSys);

				// The pairs come from proofSys, but the signature is that of the original sys; the
				// open-problem report prints it as the original signature.
				depPairs.setSignature(sys.getSignature());

				// Initialize the executor
				ProcessorExecutor rootExecutor = draneRixCore.getProcessorExecutor(strategyRootNode, depPairs, this, registry);
				
				// Run the dependency pair problem
				Thread rootExecutorThread = new Thread(rootExecutor);
				
				// All durations in the report are measured from this start, which is taken before
				// the thread starts.
				long executionStart = System.currentTimeMillis();
				
				try {

					synchronized (this) {

						// Started while the lock is held, so the executor's notify cannot come
						// before this thread waits.
						rootExecutorThread.start();
						// wait returns on a notify from the executor or after the strategy's time
						// in milliseconds, whichever comes first.
						wait(strategyRootNode.getTime());
						
						// After the wait, the executor's sub-threads and then its own thread are
						// stopped. The UnsupportedOperationException thrown by Thread.stop on
						// runtimes that no longer support it is swallowed, so the report is still
						// produced.
						rootExecutor.stopSubThreads();
						
						try {
							rootExecutorThread.stop();
						}
						catch (UnsupportedOperationException e) {	}
					}
				}
				catch (InterruptedException e) {	}


				
				
				// Check if we have terminating P or not and find witness for non-termination
				Map<Integer, DependencyPairProblem> finalProblems = rootExecutor.getPendingProblems();
				
				// Terminating means every pending problem has an empty set of dependency pairs; an
				// empty map therefore also counts as terminating.
				boolean terminating = true;
				
				if (finalProblems.values() == null) {
					
					terminating = false;
				}
				else {
					
					for (DependencyPairProblem prob : finalProblems.values()) {
						
						if (!prob.getDependencyPairs().isEmpty()) {
							
							terminating = false;
							
							break;
						}
					}
				}
				
				
				// A witness is the first pair, in map iteration order, whose right side equals its
				// left side, such as F(x) -> F(x). The labeled break leaves both loops at once.
				boolean nonTerminating = false;
				Rule witness = null;
				
				if (finalProblems.values() == null) {
					
					nonTerminating = false;
				}
				else {
					
					// Search for a witness for non-termination
					witnessSearch:
					for (DependencyPairProblem prob : finalProblems.values()) {
						
						for (Rule r : prob.getDependencyPairs()) {
							
							if (r.getRhs().equals(r.getLhs())) {
								
								nonTerminating = true;
								witness = r;
								
								break witnessSearch;
							}
						}
					}
				}
				
				
				// Get the complete problem tree (incl. successfully processed problems)
				OutputTreeElement root = rootExecutor.getAllProblems();
				
				// The checks run in a fixed order: terminating first, then a non-termination
				// witness, then the open case.
				if (terminating) {
					
					System.out.println("YES");
					System.out.println("<html> <body>");
					System.out.println("<p><b><font color=\"#004f00\">The TRS could be proven terminating. The proof took " + (System.currentTimeMillis() - executionStart) + " ms.</font></b></p>");
					
					
					System.out.println("<h1>The following DP Processors were used</h1><br>");
					System.out.println("<pre>");
					printTree(root, "", terminating);
					System.out.println("</pre>");
				}
				else {
	
					if (!nonTerminating) {
						
						long usedTime = System.currentTimeMillis()-executionStart;
						
						// TIMEOUT when the elapsed time reached the limit, otherwise MAYBE. For
						// example, with a 120000 ms limit, 120003 ms elapsed gives TIMEOUT and
						// 5000 ms gives MAYBE.
						if (usedTime >= strategyRootNode.getTime()) {
							
							System.out.println("TIMEOUT");
						}
						else {
							
							System.out.println("MAYBE");
						}							
						
						System.out.println("<html> <body>");
						System.out.println("<p><b><font color=\"#5a2d2d\">The TRS could not be proven terminating. The proof attempt took " + usedTime + " ms.</font></b></p>");
						
						System.out.println("<h1>The following DP Processors were used</h1><br>");
						System.out.println("<pre>");
						printTree(root, "", terminating);
						System.out.println("</pre>");
						
						System.out.println("<h2>The following open problems remain:</h2>");
						
						for (Integer openProbId : finalProblems.keySet()) {
							
							DependencyPairProblem openProb = finalProblems.get(openProbId);
							// Only problems with remaining pairs are listed; their div ids match
							// the "#problem" anchors printed by printTree.
							if (!openProb.getDependencyPairs().isEmpty()) {
								
								System.out.println("<div id=\"problem" + openProbId + "\">");
								System.out.println(generateHTMLStringFromDPProblem(openProbId, openProb));
								System.out.println("</div>");
							}
						}
					}
					else {
						
						System.out.println("NO");
						System.out.println("<html> <body>");
						System.out.println("<p><b><font color=\"#004f00\">The TRS could be proven non-terminating. The proof took " + (System.currentTimeMillis() - executionStart) + " ms.</font></b></p>");
						
						System.out.println("<p>The following reduction sequence is a witness for non-termination:</p>");
						
						// The witness pair is printed as its right side reducing in several steps
						// to its left side.
						System.out.println("<b>" + witness.getRhs().toString() + " &#x2192;<sup>*</sup> " + witness.getLhs().toString() + "</b>");
						
						System.out.println("<h1>The following DP Processors were used</h1><br>");
						System.out.println("<pre>");
						printTree(root, "", terminating);
						System.out.println("</pre>");
						
					}
				}
				
				// Runs for every verdict and appends each successful processor's output after the
				// summary, before the closing tags.
				printOutput(root, writer);
				
				System.out.println("</body></html>");
				
				if (showMemory) {
					
					System.err.println("Memory Usage at program end in kb: " +
							(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1000);
				}
				
				// Exit with 0 if a proof (termination or non-termination) was found, otherwise with 1
				if (terminating) {
					
					// Exit status 0 means a proof in either direction; 1 means MAYBE or TIMEOUT.
					System.exit(0);
				}
				else if (nonTerminating) {
					
					System.exit(0);
				}
				else {
					
					System.exit(1);
				}
	}
	
	
	/**
	 * Prints one line per node in pre-order. Nodes with a successful processor always appear; when
	 * the system is not terminating, nodes without one appear as open together with their failed
	 * processors. A direct child of the root gets the prefix " &#124; &#150; ", and each deeper
	 * level prepends " &#124;   " to its parent's prefix, so a grandchild gets " &#124;    &#124;
	 * &#150; ". Links point at the "problem" ids written by printOutput and the open-problem
	 * section.
	 */
	private void printTree(OutputTreeElement treeElement, String prefix, boolean terminating) {
		
		if (treeElement.getSuccessfullProcessor() != null && !treeElement.getSuccessfullProcessor().equals("")) {
			
			System.out.println("<span style=\"background-color:#61fd70\">" +
					prefix + "Problem " + "<a href=\"#problem" + treeElement.getProblem() + "\">" +
					treeElement.getProblem() + "</a> was processed with processor <i>" + treeElement.getSuccessfullProcessor() +
					"</i> (" + (treeElement.getEndTime() - treeElement.getStartTime()) + "ms)." + "</span>");
		}
		else if (!terminating) {
			
			System.out.println("<span style=\"background-color:#c98282\">" +
					prefix + "Problem " + "<a href=\"#problem" + treeElement.getProblem() + "\">" +
					treeElement.getProblem() + "</a> remains open; application of the following processors failed <i>" +
							treeElement.getUnsuccessfullProcessors().toString() + "</i>." + "</span>");
		}
		
		// Children are visited even when their parent printed nothing, so deeper successful nodes
		// are still shown.
		if (treeElement.getChildren() != null) {
			
			for (OutputTreeElement child : treeElement.getChildren()) {
				
				String newPrefix = "";
				if (prefix != null && !prefix.equals("")) {
					
					newPrefix += " &#124;   " + prefix;
				}
				else {
					
					newPrefix += " &#124; &#150; " + prefix;
				}
				
				printTree(child, newPrefix, terminating);
			}
		}
	}
	
	/**
	 * Walks the tree depth-first in pre-order and hands each successful node's stored output to
	 * the writer inside a div, with an id matching printTree's anchors.
	 */
	private void printOutput(OutputTreeElement treeElement, OutputWriter writer) {
		
		if (treeElement.getSuccessfullProcessor() != null && !treeElement.getSuccessfullProcessor().equals("")) {

			System.out.println("<div id=\"problem" + treeElement.getProblem() + "\">");
			System.out.println("<h2> Problem " + treeElement.getProblem() + ": " + treeElement.getSuccessfullProcessor() + "</h2>");
			writer.printOutput(System.out, treeElement.getSuccessfullProcessorOutput());
			System.out.println("</div>");
		}
		
		if (treeElement.getChildren() != null) {
			
			for (OutputTreeElement child : treeElement.getChildren()) {
				
				printOutput(child, writer);
			}
		}
	}
	
	
	
	/**
	 * Clears the registry only when it is non-null and non-empty, then registers a fixed list of
	 * processors. Here the class name comes first and the display name second, unlike the direct
	 * name-to-class put in populateTransformationRegistry.
	 */
	private void populateProcessorRegistry(DPProcessorRegistry registry) {
		
		if (registry.getProcessors() != null && registry.getProcessors().size() > 0) {
			
			registry.getProcessors().clear();
		}
		
		registry.addProcessor("dranerix.logic.dp.ReductionPairRposSatProcessor", "ReductionPairSAT");
		registry.addProcessor("dranerix.logic.dp.ReductionPairProcessorSimple1", "ReductionPair");
		registry.addProcessor("dranerix.logic.dp.BackwardInstantiationProcessor", "BackwardInstantiation");
		registry.addProcessor("dranerix.logic.dp.ForwardInstantiationProcessor", "ForwardInstantiation");
		registry.addProcessor("dranerix.logic.dp.SizeChangePrincipleProcessor", "SizeChangePrinciple");
		registry.addProcessor("dranerix.logic.dp.BackwardsNarrowingProcessor", "BackwardsNarrowing");
		registry.addProcessor("dranerix.logic.dp.ForwardNarrowingProcessor", "ForwardNarrowing");
		registry.addProcessor("dranerix.logic.dp.DependencyGraphProcessor", "DependencyGraph");
		registry.addProcessor("dranerix.logic.dp.PropagationProcessor", "Propagation");
		registry.addProcessor("pelnetra.custom.dpProcessors.PolynomialLinearRange4", "PolynomialLinearRange4");
		registry.addProcessor("pelnetra.custom.dpProcessors.PolynomialLinearRange4iUR", "PolynomialLinearRange4iUR");
		registry.addProcessor("pelnetra.custom.dpProcessors.PolynomialLinearRange8NegiUR", "PolynomialLinearRange8NegiUR");
		registry.addProcessor("pelnetra.custom.dpProcessors.SubtermCriterionProcessor", "SubtermCriterion");
	}
	
	/**
	 * Registers a single transformation whose key is the fallback name used for conditional
	 * systems in process.
	 */
	private void populateTransformationRegistry(TransformationRegistry registry) {
		
		registry.getProcessors().put("CS Unraveling", "dranerix.logic.transform.CsUnraveling");
	}
	
	
	/**
	 * Prints USAGE_STRING followed by Commons CLI's generated option list under the command name
	 * "DeepVisCLI.jar".
	 */
	private void printHelp(Options options) {
		
		HelpFormatter formatter = new HelpFormatter();
		
		System.out.println(USAGE_STRING + "\n");
		formatter.printHelp("DeepVisCLI.jar", options);
		System.out.println("\n");
	}
	
	/**
	 * Builds one open problem's section: a table of its dependency pairs, a table of its rewrite
	 * rules, and its signature as a comma-separated list in iteration order. For example, symbols
	 * f, g and h print as "f, g, h", and an empty signature leaves the span empty.
	 */
	private String generateHTMLStringFromDPProblem(int probId, DependencyPairProblem prob) {
		
		StringBuffer htmlString = new StringBuffer();
		
		htmlString.append("<hr><hr><h2>Open Dependency Pair Problem " + probId + "</h2>");
		
		
		htmlString.append("<h3>Dependency Pairs</h3>");
		htmlString.append(printTableFromRules(prob.getDependencyPairs()));
		
		
		htmlString.append("<br>");
		
		
		htmlString.append("<h3>Rewrite Rules</h3>");
		htmlString.append(printTableFromRules(prob.getRewriteSystem().getRules()));
		
		htmlString.append("<br>");
		
		htmlString.append("<h3>Original Signature</h3>");
		htmlString.append("<p>Termination of terms over the following signature is verified: <span style=\"color:#000099\">");
		
		Iterator<String> funcIterator = prob.getSignature().iterator();
		if (funcIterator.hasNext()) {
			
			htmlString.append(funcIterator.next());
		}
		
		while (funcIterator.hasNext()) {
			
			htmlString.append(", ");
			htmlString.append(funcIterator.next());
		}
		
		htmlString.append("</span></p>");
		
		
		htmlString.append("<hr>");
		
		
		return htmlString.toString();
	}
	
	/**
	 * Lays rules out two per row, each as a right-aligned left side, an arrow and a right side,
	 * with a spacer cell between the pair. Three rules give rows {r1, r2} and {r3}; an odd last
	 * row is closed early at the break. An empty collection yields an empty table.
	 */
	private static String printTableFromRules(Collection<Rule> rules) {
		
		StringBuffer buffer = new StringBuffer();
		
		// Print the start of the table
		buffer.append("<table cellspacing=\"10\">");
		
		Iterator<Rule> ruleIterator = rules.iterator();
		while (ruleIterator.hasNext()) {
			
			Rule r = ruleIterator.next();
			
			buffer.append("<tr><td align=\"right\">" + prepareTermForHtml(r.getLhs()) + "</td>" +
					"<td>" + " &#x2192; " + "</td>" +
					"<td>" + prepareTermForHtml(r.getRhs()) + "</td>");
			
			
			
			
			// CASE: there are no further rules
			if (!ruleIterator.hasNext()) {
				
				buffer.append("</tr>");
				
				break;
			}
			
			
			r = ruleIterator.next();
			
			buffer.append("<td width=\"30\"></td>" +
					"<td align=\"right\">" + prepareTermForHtml(r.getLhs()) + "</td>" +
					"<td>" + " &#x2192; " + "</td>" +
					"<td>" + prepareTermForHtml(r.getRhs()) + "</td>" +
					"</tr>");
		}
		
		// Print the end of the table
		buffer.append("</table>");
		
		
		return buffer.toString();
	}
	
	/**
	 * Renders a term recursively. A symbol starting with "U" is wrapped in a span, and variables
	 * get their own span. A trailing "#" becomes a superscript, so "F#" prints as "F<sup>#</sup>".
	 * Arguments follow in parentheses, separated by commas; a term without subterms gets no
	 * parentheses. For example, g#(y) prints as g<sup>#</sup>( followed by the variable's span and
	 * then ). A variable whose name starts with "U" gets both spans.
	 */
	private static String prepareTermForHtml(Term t) {
		
		StringBuffer preparedString = new StringBuffer();
		
		// CASE: Uxxx color red
		if (t.getFunction().startsWith("U")) {
			
			 preparedString.append("<span style=\"color:#FF0000\">");
		}
		
		if (t.isVariable()) {
			
			preparedString.append("<span style=\"color:#999999\">" + t.getFunction() + "</span>");
		}
		else if (t.getFunction().endsWith("#")) {
			
			preparedString.append(t.getFunction().substring(0,t.getFunction().length()-1));
			
			preparedString.append("<sup>#</sup>");
		}
		else {
			
			preparedString.append(t.getFunction());
		}
		
		// CASE: Uxxx color red
		if (t.getFunction().startsWith("U")) {
			
			 preparedString.append("</span>");
		}
		
		// Subterms are rendered only when the list is non-null and non-empty, so the first next()
		// call below always has an element.
		if (t.getSubterms() != null && t.getSubterms().size() > 0) {
			
			preparedString.append("(");
			
			Iterator<Term> subtermIterator = t.getSubterms().iterator();
			
			preparedString.append(prepareTermForHtml(subtermIterator.next()));
			
			while (subtermIterator.hasNext()) {
				
				preparedString.append(", ");
				
				preparedString.append(prepareTermForHtml(subtermIterator.next()));
			}
			
			preparedString.append(")");
		}
		
		return preparedString.toString();
	}

}
