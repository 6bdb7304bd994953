package dranerix.tests;

import dranerix.DeepVisCore;
import dranerix.datastructures.DependencyPairProblem;
import dranerix.datastructures.RewriteSystem;
import dranerix.datastructures.Rule;
import dranerix.datastructures.Term;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Main class for DeepVis. This class parses an input system and transforms it into a
 * dependency pair problem. Then, it searches in a registered list of processors for a
 * termination or non-termination proof using potentially recursive strategies for
 * DP transformations, and prints the result as HTML.
 */
public class Test {

	public static final String USAGE_STRING = "USAGE: java -jar DeepVisCLI.jar [-?] [-m] [-s < file>] [-showstrat] [-t <time in\nms>] [-p < file>] input";
	public static final String DEFAULT_MINISAT_LOCATION = "/home/student/jdoe/Desktop/minisat/MiniSat";
	public static final String DEFAULT_TMP_DIRECTORY = "/tmp/";
	public static final String MINISAT_PATH_PROPERTY = "Minisat";
	public static final String TMP_PATH_PROPERTY = "tmp";

	/**
	 * Main function (entry point of program).
	 * @param args input arguments
	 */
	public static void main(String[] args) {
		Test m = new Test();
		try {
			// Every Throwable, including errors thrown from the prover threads' setup, ends the
			// process with exit status 1 after the stack trace.
			m.process(args);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Method for encapsulating the actual functionality of the main function, i.e., this
	 * method is calling all methods for parsing of input and proof search.
	 * @param args
	 */
	private void process(String[] args) {

		// check CLI arguments
		boolean showMemory = false;

		Options options = new Options();
		options.addOption(new Option("showstrat", false, "Prints the default strategy."));
		options.addOption(new Option("?", "help", false, "Prints this help page."));
		options.addOption(new Option("m", false, "Prints the memory usage at program start and end."));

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


		options.addOption(timeOption);
		options.addOption(strategyOption);
		options.addOption(propertyFileOption);


		// GnuParser accepts the multi-character "showstrat" as a single option; the option set
		// must be complete before parsing.
		CommandLineParser cliParser = new GnuParser();
		CommandLine cli = null;
		try {
			cli = cliParser.parse(options, args);
		} catch (ParseException e1) {
			printHelp(options);
			System.exit(1);
		}

		// The default strategy is printed and the program exits before the time limit or the input
		// file are checked, so no input argument is needed here.
		if(cli.hasOption("showstrat")){
			System.out.println(StrategyTreeNode.createDefaultStrategy().toString());
			System.exit(0);
		}

		if (cli.hasOption("?")) {
			printHelp(options);
			System.exit(0);
		}
		if (cli.hasOption("m")) {
			showMemory = true;
		}


		if (showMemory) {
			// The difference between total and free heap is divided by 1000, not 1024, so the
			// figure is in decimal kilobytes.
			System.err.println("Memory Usage at program start in kb: " + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1000));
		}

		Properties props = new Properties();

		if(cli.hasOption("p")) {
			try {
				// A property file replaces both defaults: a file that lacks the Minisat or tmp
				// keys leaves them unset rather than falling back.
				FileInputStream propStream = new FileInputStream(cli.getOptionValue("p"));
				props.load(propStream);
				propStream.close();
			} catch (Exception e1) {
				printHelp(options);
				System.exit(1);
			}
		} else {
			props.put(MINISAT_PATH_PROPERTY, DEFAULT_MINISAT_LOCATION);
			props.put(TMP_PATH_PROPERTY, DEFAULT_TMP_DIRECTORY);
		}

		// initialize DeepVisCore
		DeepVisCore draneRixCore = DeepVisCore.initialize(props);

		// parse strategy
		StrategyTreeNode strategyRootNode = null;
		if (cli.hasOption("s")) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(cli.getOptionValue("s")));
				String line = "";
				StringBuffer buffer = new StringBuffer();
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
				reader.close();
				// Lines are joined without separators and all spaces and tabs are removed, so a
				// token split across two lines joins into one.
				String strategyString = buffer.toString().replaceAll("\n", "").replaceAll(" ", "").replaceAll("\t", "");
				strategyRootNode = StrategyTreeNode.createStrategyTreeFromString(strategyString);
			} catch (Exception e) {
				System.out.println("Error when reading/parsing strategy file!");
				System.exit(1);
			}
		} else {
			strategyRootNode = draneRixCore.getDefaultStrategy();
		}

		// parse time
		long time = 60000;
		if (cli.hasOption("t")) {
			try {
				// The value is parsed as an int and widened to long, so limits above
				// Integer.MAX_VALUE ms (about 24.8 days) are rejected, and so are zero and
				// negative values.
				time = Integer.parseInt(cli.getOptionValue("t"));
				if (time <= 0) {
					throw new NumberFormatException();
				}
			} catch (NumberFormatException e) {
				System.out.println("Time limit paramater must be a positive integer!");
				System.exit(1);
			}
		}
		// The root node's time also bounds the wait on this object below, so it applies to the
		// whole proof search.
		strategyRootNode.setTime(time);


		String[] nonOptArgs = cli.getArgs();
		if (nonOptArgs.length != 1) {
			printHelp(options);
			System.exit(1);
		}

		//parse system
		String filename = nonOptArgs[0];
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(filename));
		} catch (FileNotFoundException e) {
			System.out.println("Input file not found!");
			System.exit(1);
		}
		StringBuffer inputStr = new StringBuffer();
		String line = "";
		try {
			while ((line = reader.readLine()) != null) {
				// A space replaces each line break that readLine strips, so tokens on adjacent
				// lines stay separated.
				inputStr.append(line + " ");
			}
			reader.close();
		} catch (IOException e) {
			System.out.println("Error when reading input file!");
			System.exit(1);
		}

		String sysStr  = inputStr.toString();
		sysStr = sysStr.replaceAll("\\n", " ").replaceAll("\\r", " ");

		RewriteSystem sys = null;
		try {
			sys = draneRixCore.parseRewriteSystem(sysStr);
		} catch(Exception e) {
			System.out.println("Cannot parse input system:");
			System.out.println(e.getMessage());
			System.exit(1);
		}

		// proofSys starts as the parsed system and is replaced only for conditional systems. The
		// signature below is still taken from sys, so it is the signature of the input before
		// unraveling.
		RewriteSystem proofSys = sys;
		if(sys == null) {
			System.out.println("Cannot parse input system!");
			System.exit(1);
		}

		// populates the transformation registry
		TransformationRegistry trafoRegistry = new TransformationRegistry();
		populateTransformationRegistry(trafoRegistry);

		// marks the "forbidden" terms in the rules
		if(sys.getStrategy().getReplacementMap() != null){
			for(Rule r: sys.getRules()){
				r.getLhs().markForbiddenTerms(sys.getStrategy().getReplacementMap());
				r.getRhs().markForbiddenTerms(sys.getStrategy().getReplacementMap());
			}
		}

		// if the system is a CS Rewrite System, an unraveling transformation is applied to transform the system into TRS
		if(sys.isConditional()) {
			// "CS Unraveling" must match the key put into the registry by
			// populateTransformationRegistry.
			TrsToTrsTransformation trafo = trafoRegistry.getProcessorByName("CS Unraveling");
			proofSys = trafo.transform(sys);

		}

		// dependency pairs of proofSys are determined
		DPCreator dpCreator = draneRixCore.getDPCreator();

		DependencyPairProblem depPairs = dpCreator.createDependencyPairs(proofSys);

		// This overwrites whatever signature the DP creator derived from proofSys with the
		// original input signature.
		depPairs.setSignature(sys.getSignature());

		// transformations in the DP framework are now handled with the ProcessorExecutor class:
		// define a registry that contains all available processors from which a proof of termination may be found
		DPProcessorRegistry registry = draneRixCore.getDPProcessorRegistry();
		// Clears and refills the registry that DeepVisCore hands out, so processors registered
		// earlier by the core are dropped.
		populateProcessorRegistry(registry);

		// the ProcessorExecutor is given the strategy and dependency pair problem to solve and runs until
		// either all strategies succeeded or a time limit is reached (defined by the strategies).

		ProcessorExecutor rootExecutor = draneRixCore.getProcessorExecutor(strategyRootNode, depPairs, this, registry);

		Thread rootExecutorThread = new Thread(rootExecutor);
		long executionStart = System.currentTimeMillis();
		try {
			synchronized (this) {
				// Started under the lock, so the executor's notify cannot come before the wait.
				rootExecutorThread.start();
				// Waits at most the strategy's time limit. Sub-threads are stopped before the root
				// thread so none keep running when the root is killed. Thread.stop is deprecated.
				this.wait(strategyRootNode.getTime());
				rootExecutor.stopSubThreads();
				try {
					rootExecutorThread.stop();
				} catch (UnsupportedOperationException e) {
				}
			}
		}
		catch (InterruptedException e) {
			// do nothing
		}


		// The results are read only after the executor threads were told to stop, so each entry is
		// the problem's state at timeout or at completion.
		Map<Integer, DependencyPairProblem> finalProblems = rootExecutor.getPendingProblems();

		// check if termination could be proven
		boolean terminating = true;
		// With no pending problems at all, the loop does nothing and the system counts as
		// terminating.
		if(finalProblems.values() != null){
			for(DependencyPairProblem prob: finalProblems.values()){
				if(!prob.getDependencyPairs().isEmpty())
					terminating = false;
			}
		} else {
			terminating = false;
		}

		boolean nonTerminating = false;
		Rule witness = null;

		if(finalProblems.values() != null){
			outerloop: for(DependencyPairProblem prob: finalProblems.values()){
				for(Rule r: prob.getDependencyPairs()){
					// A dependency pair whose two sides are equal rewrites to itself, so it counts
					// as a witness for non-termination; the first one found is kept.
					if(r.getRhs().equals(r.getLhs())) {
						nonTerminating = true;
						witness = r;
						break outerloop;
					}
				}
			}
		} else {
			nonTerminating = false;
		}

		// retrieve the output tree
		OutputTreeElement root = rootExecutor.getAllProblems();

		System.out.println("<html> <body>");

		if(terminating){
			System.out.println("<p><b><font color=\"#004f00\">The TRS could be proven terminating. The proof took " +
					"" + (System.currentTimeMillis() - executionStart) + " ms.</font></b></p>");
			System.out.println("<h1>The following DP Processors were used</h1><br>");
			System.out.println("<pre>");
			this.printTree(root, "", terminating);
			System.out.println("</pre>");
		}

		else if(!nonTerminating){
			System.out.println("<p><b><font color=\"#5a2d2d\">The TRS could not be proven terminating. The proof " +
					"attempt took " + (System.currentTimeMillis() - executionStart) + " ms.</font></b></p>");
			System.out.println("<h1>The following DP Processors were used</h1><br>");
			System.out.println("<pre>");
			this.printTree(root, "", terminating);
			System.out.println("</pre>");

			System.out.println("<h2>The following open problems remain:</h2>");
			for(Integer openProbId: finalProblems.keySet()){
				DependencyPairProblem openProb = finalProblems.get(openProbId);
				// Open problem number 2 is serialized to a fixed file path. TestSingleProcessor
				// reads that file back.
				if(openProbId == 2){
					FileOutputStream fos = null;
					ObjectOutputStream out = null;
					try{
						fos = new FileOutputStream("/home/student/jdoe/Desktop/dpProb.bin");
						out = new ObjectOutputStream(fos);
						out.writeObject(openProb);
						out.close();
					}catch(IOException ex){
						ex.printStackTrace();

					}

				}
				// Problems whose dependency pair set became empty are solved, so only those that
				// still have pairs are listed.
				if(!openProb.getDependencyPairs().isEmpty()){
					System.out.println("<div id=\"problem" + openProbId + "\">");
					System.out.println(this.generateHTMLStringFromDPProblem(openProbId, openProb));
					System.out.println("</div>");
				}
			}
		} else {
			System.out.println("<p><b><font color=\"#004f00\">The TRS could be proven non-terminating. The proof " +
					"took " + (System.currentTimeMillis() - executionStart) + " ms.</font></b></p>");
			System.out.println("<p>The following reduction sequence is a witness for non-termination:</p>");
			System.out.println("<b>" + witness.getRhs().toString() + " &#x2192;<sup>*</sup> " +
					witness.getLhs().toString() + "</b>");
			System.out.println("<h1>The following DP Processors were used</h1><br>");
			System.out.println("<pre>");
			this.printTree(root, "", terminating);
			System.out.println("</pre>");
		}

		HTMLOutputWriter writer = new HTMLOutputWriter();
		printOutput(root, writer);


		System.out.println("</body></html>");



		if (showMemory) {
			System.err.println("Memory Usage at program end in kb: " + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1000));
		}

		// The process exits with status 0 when a proof of termination or non-termination was
		// found, and with status 1 when no proof was found.
		if (terminating) {
			System.exit(0);
		} else {
			if (nonTerminating) {
				System.exit(0);
			} else {
				System.exit(1);
			}
		}

	}

	/**
	 * Recursively prints the output tree using the output of toString methods of simple
	 * semantical objects.
	 * @param treeElement element which should be printed
	 * @param prefix prefix for markup purposes
	 * @param terminating boolean indicating whether the rewrite system input has been proven to terminate
	 */
	private void printTree(OutputTreeElement treeElement, String prefix, boolean terminating){
		// An element counts as solved only when the processor name is non-null and non-empty.
		if(treeElement.getSuccessfullProcessor() != null && !treeElement.getSuccessfullProcessor().equals("")){
			System.out.println("<span style=\"background-color:#61fd70\">" + prefix + "Problem " +
					"<a href=\"#problem" + treeElement.getProblem() + "\">" +
					treeElement.getProblem() + "</a> was processed with processor <i>" +
					treeElement.getSuccessfullProcessor() +
					"</i> (" + (treeElement.getEndTime()-treeElement.getStartTime()) + "ms).</span>");
		}
		else if(!terminating){
			// Failed nodes are listed only when the overall proof did not succeed, so a
			// terminating proof shows only successful steps.
			System.out.println("<span style=\"background-color:#c98282\">" + prefix + "Problem " +
					"<a href=\"#problem" + treeElement.getProblem() + "\">" +
					treeElement.getProblem() +
					"</a> remains open; application of the following processors failed <i>" +
					treeElement.getUnsuccessfullProcessors().toString() + "</i>.</span>");
		}

		if(treeElement.getChildren() != null){
			for(OutputTreeElement child: treeElement.getChildren()){
				String newPrefix = "";
				// Direct children of the root get a branch marker; deeper levels add a vertical
				// bar in front of the prefix they inherit.
				if(prefix == null || prefix.equals(""))
					newPrefix = " &#124; &#150; " + prefix;
				else
					newPrefix = " &#124;   " + prefix;
				this.printTree(child, newPrefix, terminating);
			}
		}
	}

	/**
	 * Recursively prints the detailed output of the execution of the processors using
	 * the output of toString methods given by the processors.
	 * @param treeElement element which should be printed
	 * @param writer output writer which is used for printing the output
	 */
	private void printOutput(OutputTreeElement treeElement, OutputWriter writer){
		// This writes div ids of the form "problemN", the targets of the links printTree emits.
		// The unsolved listing can use the same id.
		if(treeElement.getSuccessfullProcessor() != null && !treeElement.getSuccessfullProcessor().equals("")){
			System.out.println("<div id=\"problem" + treeElement.getProblem() + "\">");
			System.out.println("<h2> Problem " + treeElement.getProblem() + ": " +  treeElement.getSuccessfullProcessor() + "</h2>");
			writer.printOutput(System.out, treeElement.getSuccessfullProcessorOutput());
			System.out.println("</div>");
		}

		if(treeElement.getChildren() != null){
			for(OutputTreeElement child: treeElement.getChildren()){
				this.printOutput(child, writer);
			}
		}
	}

	/**
	 * Registers all available DP processors in a DPProcessorRegistry object,
	 * replacing any processors registered before.
	 * @param registry DP processor registry
	 */
	private void populateProcessorRegistry(DPProcessorRegistry registry) {
		// The registry is emptied first so that calling this twice does not register processors
		// twice.
		if(registry.getProcessors() != null && registry.getProcessors().size() > 0)
			registry.getProcessors().clear();
		// Each processor is added by fully qualified class name with a short name. The strategy
		// presumably refers to processors by that short name.
		registry.addProcessor("dranerix.logic.dp.ReductionPairRposSatProcessor","ReductionPairSAT");
		registry.addProcessor("dranerix.logic.dp.ReductionPairProcessorSimple1","ReductionPair");
		registry.addProcessor("dranerix.logic.dp.BackwardInstantiationProcessor","BackwardInstantiation");
		registry.addProcessor("dranerix.logic.dp.ForwardInstantiationProcessor","ForwardInstantiation");
		registry.addProcessor("dranerix.logic.dp.SizeChangePrincipleProcessor","SizeChangePrinciple");
		registry.addProcessor("dranerix.logic.dp.BackwardsNarrowingProcessor","BackwardsNarrowing");
		registry.addProcessor("dranerix.logic.dp.ForwardNarrowingProcessor","ForwardNarrowing");
		registry.addProcessor("dranerix.logic.dp.DependencyGraphProcessor","DependencyGraph");
		registry.addProcessor("dranerix.logic.dp.PropagationProcessor","Propagation");
		registry.addProcessor("pelnetra.custom.dpProcessors.PolynomialLinearRange4","PolynomialLinearRange4");
		registry.addProcessor("pelnetra.custom.dpProcessors.PolynomialLinearRange4iUR","PolynomialLinearRange4iUR");
		registry.addProcessor("pelnetra.custom.dpProcessors.PolynomialLinearRange8NegiUR","PolynomialLinearRange8NegiUR");
		registry.addProcessor("pelnetra.custom.dpProcessors.SubtermCriterionProcessor","SubtermCriterion");
	}

	/**
	 * Registers all available rewrite system transformations to the TransformationRegistry
	 * object.
	 * @param registry
	 */
	private void populateTransformationRegistry(TransformationRegistry registry) {
		registry.getProcessors().put("CS Unraveling", "dranerix.logic.transform.CsUnraveling");
	}

	/**
	 * Prints the help page for the standard CLI implementation.
	 * @param options set of available options
	 */
	private void printHelp(Options options) {
		HelpFormatter formatter = new HelpFormatter();
		System.out.println(USAGE_STRING + "\n");
		formatter.printHelp("DeepVisCLI.jar", options);
		System.out.println("\n");
	}


	/**
	 * Method for formatting the print out of the dependency pair problems which have not been solved.
	 * @param probId unique ID of the problem
	 * @param prob the problem as a dependency pair problem object
	 * @return the problem in a printable format
	 */
	private String generateHTMLStringFromDPProblem(int probId, DependencyPairProblem prob){
		StringBuffer htmlString = new StringBuffer();
		htmlString.append("<hr><hr><h2>Open Dependency Pair Problem " + probId + "</h2>");
		htmlString.append("<h3>Dependency Pairs</h3>");
		htmlString.append(printTableFromRules(prob.getDependencyPairs()));
		htmlString.append("<br>");

		htmlString.append("<h3>Rewrite Rules</h3>");
		htmlString.append(printTableFromRules(prob.getRewriteSystem().getRules()));
		htmlString.append("<br>");

		htmlString.append("<h3>Original Signature</h3><p>Termination of terms over the following signature is " +
				"verified: <span style=\"color:#000099\">");
		Iterator<String> funcIterator = prob.getSignature().iterator();
		// The first name gets no leading comma; an empty signature leaves the span empty.
		if(funcIterator.hasNext())
			htmlString.append(funcIterator.next());
		while(funcIterator.hasNext()){
			htmlString.append(", ");
			htmlString.append(funcIterator.next());
		}
		htmlString.append("</span></p><hr>");


		return htmlString.toString();
	}

	/**
	 * Static method for printing a collection of rules as HTML table.
	 * @param rules list of rules which should be printed
	 * @return String containing the table representation of the rules
	 */
	private static String printTableFromRules(Collection<Rule> rules){
		StringBuffer buffer = new StringBuffer();
		buffer.append("<table cellspacing=\"10\">");
		Iterator<Rule> ruleIterator = rules.iterator();
		// Two rules fill each table row. With an odd rule count, the last row is closed after one
		// rule and the loop ends.
		while(ruleIterator.hasNext()){
			Rule r = ruleIterator.next();
			buffer.append("<tr><td align=\"right\">" + prepareTermForHtml(r.getLhs()) + "</td>" +
					"<td>" + " &#x2192; " + "</td><td>" +
					prepareTermForHtml(r.getRhs()) +
					"</td>");

			if(ruleIterator.hasNext()){
				r = ruleIterator.next();
				buffer.append("<td width=\"30\"></td><td align=\"right\">" + prepareTermForHtml(r.getLhs()) + "</td>" +
						"<td>" + " &#x2192; " + "</td><td>" +
						prepareTermForHtml(r.getRhs()) +
						"</td></tr>");
			}
			else {
				buffer.append("</tr>");
				break;
			}
		}
		buffer.append("</table>");
		return buffer.toString();
	}

	/**
	 * Static method for formatting a single term for html table representation.
	 * @param t term that should be prepared
	 * @return String containing the term in a printable format (table entry)
	 */
	private static String prepareTermForHtml(Term t){
		StringBuffer preparedString = new StringBuffer();

		// Function symbols starting with "U" are drawn in red. This covers the symbols added by
		// unraveling but also any input symbol with that prefix.
		if(t.getFunction().startsWith("U")){
			preparedString.append("<span style=\"color:#FF0000\">");
		}

		if(t.isVariable()){
			preparedString.append("<span style=\"color:#999999\">" + t.getFunction() + "</span>");
		}
		else if(t.getFunction().endsWith("#")){
			preparedString.append(t.getFunction().substring(0, t.getFunction().length()-1));
			preparedString.append("<sup>#</sup>");
		}
		else {
			preparedString.append(t.getFunction());
		}

		if(t.getFunction().startsWith("U")){
			preparedString.append("</span>");
		}

		// Constants and variables have null or empty subterms and get no parentheses.
		if(t.getSubterms() != null && t.getSubterms().size() > 0){
			preparedString.append("(");
			Iterator<Term> subtermIterator = t.getSubterms().iterator();
			preparedString.append(prepareTermForHtml(subtermIterator.next()));
			while(subtermIterator.hasNext()){
				preparedString.append(", ");
				preparedString.append(prepareTermForHtml(subtermIterator.next()));
			}
			preparedString.append(")");
		}

		return preparedString.toString();

	}

}
