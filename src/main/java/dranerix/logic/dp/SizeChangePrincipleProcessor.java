/*
 * Tries to delete a dependency pair problem with the size change principle. For each candidate
 * argument filtering, process builds one size change graph per dependency pair.
 * computeMaximalGraphs then closes those graphs under composition along dependency-graph edges,
 * reading the dependencyGraph field that process sets beforehand, and requires every cyclic
 * idempotent result to have a strict diagonal entry. The filtered usable rules must then orient
 * with lpoOrient, which threads one precedence set through all calls, possibly after a second
 * filtering over the remaining usable-rule symbols. On success the proof goes to the output field
 * and an empty set is returned; otherwise a copy of the input problem is returned.
 */
package dranerix.logic.dp;

import dranerix.datastructures.DependencyPairProblem;
import dranerix.datastructures.Pair;
import dranerix.datastructures.Rule;
import dranerix.datastructures.Strategy;
import dranerix.datastructures.Term;
import dranerix.datastructures.impl.DSFactory;
import dranerix.dpProcessor.AbstractCSProcessor;
import dranerix.output.OutputElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Processor performing the size change termination principle.
 */
public class SizeChangePrincipleProcessor extends AbstractCSProcessor {
	private static final long serialVersionUID = -6300244220990619780L;

	/**
	 * Argument matrix of one dependency pair or of a composed path of pairs, with entry [i][j]
	 * relating left argument i of the start pair to right argument j of the end pair; equality and
	 * hashing use the matrix and both rules but ignore the ordering.
	 */
	class SizeChangeGraph {
		/**
		 * Entry values are ranked NO_EDGE < WEAK_EDGE < STRONG_EDGE, and composition and the
		 * decreasing test rely on that order.
		 */
		public final static int NO_EDGE = 0;
		public final static int WEAK_EDGE = 1;
		public final static int STRONG_EDGE = 2;
		private Rule startRule = null;
		private Rule endRule = null;
		/**
		 * Rows follow the start rule's left-hand arguments and columns the end rule's right-hand
		 * arguments, so a composed graph need not be square; null when orderRule found no argument
		 * lists.
		 */
		int[][] edges = null;
		/**
		 * Precedence passed in by process and read back after construction so the next graph
		 * continues from it; orderRule may replace it.
		 */
		private Set<List<String>> currentOrdering = null;

		/**
		 * Start and end rule are both the given rule here; process overwrites them afterwards with
		 * the unfiltered pair.
		 */
		public SizeChangeGraph(final Rule rule, final Set<List<String>> ordering) {
			startRule = rule;
			endRule = rule;
			currentOrdering = ordering;
			edges = orderRule(rule);
		}

		/**
		 * Builds an independent matrix so appendGraph on the new graph leaves the source's edges
		 * unchanged; the width is taken from row 0, so the source must have at least one row when
		 * edges is non-null.
		 */
		public SizeChangeGraph(final SizeChangeGraph graph) {
			startRule = DSFactory.createRule(graph.getStartRule());
			endRule = DSFactory.createRule(graph.getEndRule());
			currentOrdering = new HashSet<List<String>>(graph.getCurrentOrdering());
			if (graph.getEdges() != null) {
				edges = new int[graph.getEdges().length][graph.getEdges()[0].length];
				for (int i = 0; i < graph.getEdges().length; i++) {
					for (int j = 0; j < graph.getEdges()[i].length; j++) {
						edges[i][j] = graph.getEdges()[i][j];
					}
				}
			}
		}

		/**
		 * Fills the matrix by comparing every left argument with every right argument; for example
		 * lhs F(s(x), y) and rhs F(x, y) give [0][0]=STRONG if embedOrient accepts s(x) -> x,
		 * [1][1]=WEAK because y equals y, and NO_EDGE where orientation throws.
		 */
		private int[][] orderRule(final Rule rule) {
			if ((rule.getLhs() == null) || (rule.getRhs() == null)) {
				return null;
			}
			if ((rule.getLhs().getSubterms() == null) || (rule.getRhs().getSubterms() == null)) {
				return null;
			}
			// A zero count here yields a matrix with no rows or no columns, which process avoids
			// by skipping filterings that leave a pair without arguments.
			final int leftDim = rule.getLhs().getSubterms().size();
			final int rightDim = rule.getRhs().getSubterms().size();
			final int[][] ruleEdges = new int[leftDim][rightDim];
			for (int i = 0; i < rule.getLhs().getSubterms().size(); i++) {
				for (int j = 0; j < rule.getRhs().getSubterms().size(); j++) {
					final Term argL = DSFactory.createTerm(rule.getLhs().getSubterms().get(i));
					final Term argR = DSFactory.createTerm(rule.getRhs().getSubterms().get(j));
					// The forbidden flag is cleared on the terms from DSFactory.createTerm so that
					// it plays no part in the equality test or the orientation below.
					argL.setForbidden(false);
					argR.setForbidden(false);
					if (argL.equals(argR)) {
						ruleEdges[i][j] = SizeChangeGraph.WEAK_EDGE;
					} else {
						// embedOrient signals failure by throwing, and any exception counts as no
						// strict decrease.
						try {
							embedOrient(DSFactory.createRule(argL, argR));
							// After each successful orientation the graph's ordering becomes a
							// fresh empty set, which is what process then reads back through
							// getCurrentOrdering.
							currentOrdering = new HashSet<>();
							ruleEdges[i][j] = SizeChangeGraph.STRONG_EDGE;
						} catch (Exception e) {
							ruleEdges[i][j] = SizeChangeGraph.NO_EDGE;
						}
					}
				}
			}
			return ruleEdges;
		}

		/**
		 * Composes this graph with the next one in the path. The result has this graph's rows and
		 * the other graph's columns, so this graph's column count must equal the other's row
		 * count. An entry [i][k] is set when some j links i to j here and j to k there; it is
		 * STRONG if either step is strong, and WEAK otherwise. For example, [0][1]=WEAK here and
		 * [1][0]=STRONG there give [0][0]=STRONG. The start rule is kept, and the end rule becomes
		 * the other graph's end rule.
		 */
		public void appendGraph(final SizeChangeGraph graph) {
			endRule = graph.getEndRule();
			final int[][] newEdges = new int[getEdges().length][graph.getEdges()[0].length];
			for (int i = 0; i < newEdges.length; i++) {
				for (int j = 0; j < newEdges[0].length; j++) {
					newEdges[i][j] = NO_EDGE;
				}
			}
			for (int i = 0; i < getEdges().length; i++) {
				for (int j = 0; j < getEdges()[i].length; j++) {
					if (edges[i][j] != NO_EDGE) {
						for (int k = 0; k < graph.getEdges()[j].length; k++) {
							if (graph.getEdges()[j][k] != NO_EDGE) {

								if ((graph.getEdges()[j][k] == STRONG_EDGE) || (getEdges()[i][j] == STRONG_EDGE)) {
									// Once an entry is STRONG no later path can lower it; a later
									// strict path may still raise a WEAK entry.
									newEdges[i][k] = STRONG_EDGE;
								} else if (newEdges[i][k] != STRONG_EDGE) {
									newEdges[i][k] = WEAK_EDGE;
								}
							}
						}
					}
				}
			}
			// The matrix is replaced rather than updated in place, so entries read during the loop
			// all come from the old matrix.
			edges = newEdges;
		}

		public Set<List<String>> getCurrentOrdering() {
			return currentOrdering;
		}

		public void setCurrentOrdering(final Set<List<String>> currentOrdering) {
			this.currentOrdering = currentOrdering;
		}

		public Rule getEndRule() {
			return endRule;
		}

		public void setEndRule(final Rule endRule) {
			this.endRule = endRule;
		}

		public Rule getStartRule() {
			return startRule;
		}

		public void setStartRule(final Rule startRule) {
			this.startRule = startRule;
		}

		public int[][] getEdges() {
			return edges;
		}

		/**
		 * Hashes the row contents, as equals compares them.
		 */
		@Override
		public int hashCode() {
			final int PRIME = 31;
			int result = 1;
			// deepHashCode hashes row contents, matching the row-wise Arrays.equals in equals, so
			// graphs with equal matrices and rules land in the same HashSet bucket.
			result = PRIME * result + Arrays.deepHashCode(edges);
			result = PRIME * result + ((endRule == null) ? 0 : endRule.hashCode());
			result = PRIME * result + ((startRule == null) ? 0 : startRule.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final SizeChangeGraph other = (SizeChangeGraph) obj;
			// Only the row count is compared first; Arrays.equals per row then also rejects
			// differing row lengths.
			if (edges.length != other.getEdges().length) {
				return false;
			}
			for (int i = 0; i < edges.length; i++) {
				if (!Arrays.equals(edges[i], other.getEdges()[i])) {
					return false;
				}
			}
			if (endRule == null) {
				if (other.endRule != null) {
					return false;
				}
			} else if (!endRule.equals(other.endRule)) {
				return false;
			}
			if (startRule == null) {
				if (other.startRule != null) {
					return false;
				}
			} else if (!startRule.equals(other.startRule)) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			final StringBuffer buffer = new StringBuffer();
			// Requires both rules to be non-null.
			buffer.append("\nStart Rule = " + startRule.toString() + ", EndRule = " + endRule.toString() + "\n");
			// Only the diagonal is printed, up to the smaller of the two dimensions, so a 2x3
			// matrix shows entries [0][0] and [1][1].
			for (int i = 0; i < Math.min(edges.length, edges[0].length); i++) {
				switch (edges[i][i]) {
				case NO_EDGE:
					buffer.append((i + 1) + "      " + (i + 1));
					break;
				case WEAK_EDGE:
					buffer.append((i + 1) + "  " + ">=" + "  " + (i + 1));
					break;
				case STRONG_EDGE:
					buffer.append((i + 1) + "   " + "<" + "  " + (i + 1));
					break;
				default:
				}
				buffer.append("\n");
			}
			return buffer.toString();
		}
	}

	/**
	 * Set at the start of every process call and read by computeMaximalGraphs, so that method is
	 * only meaningful after process has assigned it.
	 */
	private List<Pair<Rule, Rule>> dependencyGraph = null;
	/**
	 * Written only when a filtering succeeds; on the fallback path it keeps the value of an
	 * earlier call, or null if there was none.
	 */
	private List<OutputElement> output = null;

	@Override
	public Set<DependencyPairProblem> process(final DependencyPairProblem prob) {
		// Collected locally and published to output only on success, so a failed run never exposes
		// partial proof text.
		final List<OutputElement> tempOutput = new ArrayList<>();
		tempOutput.add(new OutputElement(DSFactory.createDependencyPairProblem(prob), "DEPENDENCY_PAIR_PROBLEM"));
		tempOutput.add(new OutputElement(null, "SEPARATOR"));
		// Dependency-graph edges are pairs of original, unfiltered rules; the size change graphs
		// carry those rules as start and end rule, so pairs that filter alike keep their edges.
		dependencyGraph = DPCreator.createDependencyGraph(prob);
		final Set<Pair<String, Integer>> dpPairsFunctionSymbols = new HashSet<>();
		Set<String> definedFunctions = getDefinedFunctions(prob.getDependencyPairs(), prob.getRewriteSystem()
				.getDefinedFunctionSymbols());
		Set<Rule> useableRules = computeUseableRules(DSFactory.createRewriteSystem(prob.getRewriteSystem()),
				definedFunctions);
		// Stays true for non-context-sensitive strategies, where the plain usable rules are always
		// used.
		boolean stronglyConservative = true;
		// Only for context-sensitive strategies are the dependency pairs and usable rules tested
		// for being strongly conservative; if any fails, the generalized usable rules replace the
		// plain ones.
		if (prob.getRewriteSystem().getStrategy().getType() == Strategy.CONTEXTSENSITIVE) {
			for (final Rule r : prob.getDependencyPairs()) {
				if (!isStronglyConservative(r)) {
					stronglyConservative = false;
					break;
				}
			}
			if (stronglyConservative) {
				for (final Rule r : useableRules) {
					// Every usable rule is checked; one failure makes the flag false for good.
					stronglyConservative = stronglyConservative && isStronglyConservative(r);
				}
			}
			if (!stronglyConservative) {
				// The symbol set is rebuilt from the pairs, widened with the rules' defined
				// symbols and the forbidden functions, and then feeds the generalized usable rule
				// computation.
				definedFunctions = getDefinedFunctions(prob.getDependencyPairs(), prob.getRewriteSystem()
						.getDefinedFunctionSymbols());
				definedFunctions.addAll(getDefinedFunctions(prob.getRewriteSystem().getRules(), prob.getRewriteSystem()
						.getDefinedFunctionSymbols()));
				definedFunctions.addAll(getForbiddenFunctions(prob.getDependencyPairs()));
				useableRules = computeGeneralizedUseableRules(DSFactory.createRewriteSystem(prob.getRewriteSystem()),
						definedFunctions);
			}
		}
		// Collects the symbols that appear in the pairs, each with its arity, as candidates for
		// argument filtering.
		for (final Rule r : prob.getDependencyPairs()) {
			dpPairsFunctionSymbols.addAll(r.getLhs().getAllFunctionSymbolsWithArity());
			dpPairsFunctionSymbols.addAll(r.getRhs().getAllFunctionSymbolsWithArity());
		}
		final Set<Pair<String, Integer>> removeDPSymbols = new HashSet<>();
		// Drops every candidate whose name is the root symbol of any pair's left or right side;
		// the match is by name only, so every arity of that name goes.
		for (final Pair<String, Integer> dpPairFunctionSymbol : dpPairsFunctionSymbols) {
			for (final Rule r : prob.getDependencyPairs()) {
				if (dpPairFunctionSymbol.getFirst().equals(r.getLhs().getFunction())
						|| dpPairFunctionSymbol.getFirst().equals(r.getRhs().getFunction())) {
					removeDPSymbols.add(dpPairFunctionSymbol);
					break;
				}
			}
		}
		dpPairsFunctionSymbols.removeAll(removeDPSymbols);
		final Set<Pair<String, Integer>> removeDefinedFunctionsDP = new HashSet<>();
		for (final Pair<String, Integer> func : dpPairsFunctionSymbols) {
			if (prob.getRewriteSystem().getDefinedFunctionSymbols().contains(func.getFirst())) {
				removeDefinedFunctionsDP.add(func);
			}
		}
		dpPairsFunctionSymbols.removeAll(removeDefinedFunctionsDP);
		final Set<Pair<String, Integer>> definedByUsableRulesFunctionsDP = new HashSet<>();
		for (final Rule r : useableRules) {
			if (r.getLhs().getSubterms() == null) {
				// A null argument list counts as arity 0, for example a constant rule a -> b gives
				// the pair (a, 0).
				definedByUsableRulesFunctionsDP.add(new Pair<>(r.getLhs().getFunction(), 0));
			} else {
				definedByUsableRulesFunctionsDP.add(new Pair<>(r.getLhs().getFunction(), r.getLhs().getSubterms()
						.size()));
			}
		}
		dpPairsFunctionSymbols.addAll(definedByUsableRulesFunctionsDP);
		final Set<Map<String, List<Integer>>> argumentFilterings = computeAllArgumentFilterings(new ArrayList<>(
				dpPairsFunctionSymbols));
		// The label lets the inner loops abandon the current filtering and move to the next one.
		filteringLoop: for (final Map<String, List<Integer>> filtering : argumentFilterings) {
			final DependencyPairProblem filteredProblem = DSFactory.createDependencyPairProblem(prob);
			filteredProblem.filter(filtering);
			final Set<SizeChangeGraph> initialGraphs = new HashSet<>();
			// Each filtering starts from an empty precedence.
			Set<List<String>> ordering = new HashSet<>();
			for (final Rule dpPair : prob.getDependencyPairs()) {
				final Rule filteredRule = DSFactory.createRule(dpPair);
				filteredRule.filter(filtering);
				// A pair left without arguments would give a graph with no rows or columns, which
				// the copy constructor and appendGraph cannot index at row 0, so this filtering is
				// skipped as a whole.
				if ((filteredRule.getLhs().getSubterms() == null) || (filteredRule.getLhs().getSubterms().size() == 0)
						|| (filteredRule.getRhs().getSubterms() == null)
						|| (filteredRule.getRhs().getSubterms().size() == 0)) {
					continue filteringLoop;
				}
				final SizeChangeGraph graph = new SizeChangeGraph(filteredRule, ordering);
				graph.setStartRule(dpPair);
				graph.setEndRule(dpPair);
				// The precedence is passed on from graph to graph; it may come back empty when
				// orderRule found a strict edge.
				ordering = graph.getCurrentOrdering();
				initialGraphs.add(graph);
			}
			Set<SizeChangeGraph> maximalGraphs = new HashSet<>();
			// Separate copies seed the worklist, while initialGraphs stays the fixed set of
			// one-step graphs appended to every path.
			for (final SizeChangeGraph graph : initialGraphs) {
				maximalGraphs.add(new SizeChangeGraph(graph));
			}
			try {
				maximalGraphs = computeMaximalGraphs(new ArrayList<>(maximalGraphs), new ArrayList<>(initialGraphs),
						new ArrayList<SizeChangeGraph>(), new HashSet<SizeChangeGraph>());
			} catch (final Exception e) {
				continue filteringLoop;
			}
			boolean isOrientable = true;
			for (final Rule r : useableRules) {
				try {
					final Rule filteredRule = DSFactory.createRule(r);
					filteredRule.filter(filtering);
					// Rules whose sides become equal under the filtering need no orientation and
					// are skipped.
					if (filteredRule.getLhs().equals(filteredRule.getRhs())) {
						continue;
					}
					ordering = lpoOrient(filteredRule, ordering);
				} catch (final Exception e) {
					// cannot be oriented
					isOrientable = false;
				}
			}
			if (isOrientable) {
				tempOutput.add(new OutputElement("Deleting this Problem", "HEADLINE3"));
				tempOutput
						.add(new OutputElement(
								"This entire problem is deleted, as all possible cycles in the approximated dependency graph are decreasing.",
								"PARAGRAPH"));
				tempOutput.add(new OutputElement("The initial size change graphs are:\n", "PARAGRAPH"));

				for (final Rule r : prob.getDependencyPairs()) {
					List<Object> paragraphTokens = new ArrayList<>();
					paragraphTokens.add("Dependency Pair:");
					paragraphTokens.add(r);
					tempOutput.add(new OutputElement(paragraphTokens, "STYLED_PARAGRAPH"));
					final List<Object> argLhs = new ArrayList<>();
					final List<Object> comparator = new ArrayList<>();
					final List<Object> argRhs = new ArrayList<>();
					// These tables are built from the unfiltered pair with the current precedence,
					// and only diagonal entries are shown.
					final SizeChangeGraph graph = new SizeChangeGraph(r, ordering);
					for (int i = 0; i < Math.min(graph.getEdges().length, graph.getEdges()[0].length); i++) {
						argLhs.add(i + 1);
						switch (graph.getEdges()[i][i]) {
						case SizeChangeGraph.NO_EDGE:
							comparator.add(" ");
							break;
						case SizeChangeGraph.WEAK_EDGE:
							comparator.add(">=");
							break;
						case SizeChangeGraph.STRONG_EDGE:
							comparator.add(">");
							break;
						default:
							break;
						}
						argRhs.add(i + 1);
					}
					final Map<String, List<Object>> szgTable = new LinkedHashMap<>();
					szgTable.put("Left-hand side argument", argLhs);
					szgTable.put("Comparator", comparator);
					szgTable.put("Right-hand side argument", argRhs);
					tempOutput.add(new OutputElement(szgTable, "TABLE"));
				}
				tempOutput.add(new OutputElement(null, "SEPARATOR"));
				tempOutput.add(new OutputElement("Maximal Size Change Graphs", "HEADLINE3"));
				tempOutput.add(new OutputElement("The maximal Size Change Graphs are as follows.\n", "PARAGRAPH"));
				for (final SizeChangeGraph graph : maximalGraphs) {
					List<Object> paragraphTokens = new ArrayList<>();
					paragraphTokens.add("Start DP:");
					paragraphTokens.add(graph.startRule);
					paragraphTokens.add("\n");
					paragraphTokens.add("End DP:");
					paragraphTokens.add(graph.getEndRule());
					tempOutput.add(new OutputElement(paragraphTokens, "STYLED_PARAGRAPH"));
					final List<Object> argLhs = new ArrayList<>();
					final List<Object> comparator = new ArrayList<>();
					final List<Object> argRhs = new ArrayList<>();
					for (int i = 0; i < Math.min(graph.getEdges().length, graph.getEdges()[0].length); i++) {
						argLhs.add(i + 1);
						switch (graph.getEdges()[i][i]) {
						case SizeChangeGraph.NO_EDGE:
							comparator.add(" ");
							break;
						case SizeChangeGraph.WEAK_EDGE:
							comparator.add(">=");
							break;
						case SizeChangeGraph.STRONG_EDGE:
							comparator.add(">");
							break;
						default:
							break;
						}
						argRhs.add(i + 1);
					}
					final Map<String, List<Object>> szgTable = new LinkedHashMap<>();
					szgTable.put("Left-hand side argument", argLhs);
					szgTable.put("Comparator", comparator);
					szgTable.put("Right-hand side argument", argRhs);
					tempOutput.add(new OutputElement(szgTable, "TABLE"));
				}
				tempOutput.add(new OutputElement(null, "SEPARATOR"));
				tempOutput.add(new OutputElement("Precedence", "HEADLINE3"));
				tempOutput.add(new OutputElement(
						"Dependency pairs and usable rules have been oriented using the following precedence:",
						"PARAGRAPH"));
				// Each precedence list prints as a chain, for example [f, g, h] as f > g > h.
				for (final List<String> order : ordering) {
					final List<String> humanReadableOrdering = new ArrayList<>();
					Iterator<String> orderIter = order.iterator();
					if (orderIter.hasNext()) {
						humanReadableOrdering.add(orderIter.next());
					}
					while (orderIter.hasNext()) {
						humanReadableOrdering.add(">");
						humanReadableOrdering.add(orderIter.next());
					}
					tempOutput.add(new OutputElement(humanReadableOrdering, "PRECEDENCE"));
				}
				tempOutput.add(new OutputElement("Argument Filtering", "HEADLINE3"));
				StringBuffer argFiltBuffer = new StringBuffer();
				for (final String func : filtering.keySet()) {
					List<Integer> poss = filtering.get(func);
					boolean collapse = false;
					if (poss == null) {
						continue;
					}
					// A single negative entry encodes a collapse and is printed as its absolute
					// value; for example [-2] prints "collapses to 2".
					if ((poss.size() == 1) && (poss.get(0) < 0)) {
						collapse = true;
					}
					StringBuffer args = new StringBuffer();
					for (final Iterator<Pair<String, Integer>> symbolIterator = dpPairsFunctionSymbols.iterator(); symbolIterator
							.hasNext();) {
						Pair<String, Integer> refFunc = symbolIterator.next();
						if (refFunc.getFirst().equals(func)) {
							// Positions missing from the list are printed 1-based; for example
							// arity 3 with list [1] prints "1 3 ".
							for (int i = 0; i < refFunc.getSecond(); i++) {
								if (!poss.contains(i)) {
									args.append((i + 1) + " ");
								}
							}
						}
					}
					if (collapse) {
						argFiltBuffer.append(func + ": collapses to " + Math.abs(poss.get(0)) + "\n");
					} else {
						if (args.toString().equals("")) {
							argFiltBuffer.append(func + ": all arguments are removed from " + func + "\n");
						} else {
							argFiltBuffer.append(func + ": " + args.toString() + "\n");
						}
					}
				}
				tempOutput.add(new OutputElement(argFiltBuffer.toString(), "PARAGRAPH"));
				tempOutput.add(new OutputElement("Usable Rules", "HEADLINE3"));
				if (useableRules.size() > 0) {
					tempOutput.add(new OutputElement("The usable rules are:", "PARAGRAPH"));
					tempOutput.add(new OutputElement(useableRules, "TABLE_LIST"));
				} else {
					tempOutput.add(new OutputElement("There are no usable rules.", "PARAGRAPH"));
				}
				output = tempOutput;
				// An empty result set means the problem was deleted and no subproblems remain.
				return new HashSet<DependencyPairProblem>();

			}
			// add the undeleted variables to an argument filtering for the used
			// functions.
			final Set<Pair<String, Integer>> notFilteredFunctions = new HashSet<>();
			for (final Rule r : useableRules) {
				notFilteredFunctions.addAll(r.getLhs().getAllFunctionSymbolsWithArity());
				notFilteredFunctions.addAll(r.getRhs().getAllFunctionSymbolsWithArity());
			}
			// remove all defined function symbols
			final Set<Pair<String, Integer>> removeDefinedFunctions = new HashSet<>();
			for (final Pair<String, Integer> func : notFilteredFunctions) {
				if (prob.getRewriteSystem().getDefinedFunctionSymbols().contains(func.getFirst())) {
					removeDefinedFunctions.add(func);
				}
			}
			notFilteredFunctions.removeAll(removeDefinedFunctions);
			final Set<Pair<String, Integer>> definedByUsableRulesFunctions = new HashSet<>();
			for (final Rule r : useableRules) {
				if (r.getLhs().getSubterms() == null) {
					definedByUsableRulesFunctions.add(new Pair<>(r.getLhs().getFunction(), 0));
				} else {
					definedByUsableRulesFunctions.add(new Pair<>(r.getLhs().getFunction(), r.getLhs().getSubterms()
							.size()));
				}
			}
			notFilteredFunctions.addAll(definedByUsableRulesFunctions);
			// remove all function symbols that are already args filtered.
			final Set<Pair<String, Integer>> removeFunctions = new HashSet<>();
			for (final Pair<String, Integer> func : notFilteredFunctions) {
				// Symbols are matched by name only, so a name already in filtering is dropped at
				// every arity.
				if (filtering.keySet().contains(func.getFirst())) {
					removeFunctions.add(func);
				}
			}
			notFilteredFunctions.removeAll(removeFunctions);
			final Set<Map<String, List<Integer>>> trsArgumentFilterings = computeAllArgumentFilterings(new ArrayList<>(
					notFilteredFunctions));
			// The precedence reached so far is not reset between attempts, so each lpoOrient call
			// continues from the current value.
			for (final Map<String, List<Integer>> trsFiltering : trsArgumentFilterings) {
				isOrientable = true;
				for (final Rule r : useableRules) {
					try {
						final Rule filteredRule = DSFactory.createRule(r);
						filteredRule.filter(filtering);
						filteredRule.filter(trsFiltering);
						if (filteredRule.getLhs().equals(filteredRule.getRhs())) {
							continue;
						}
						ordering = lpoOrient(filteredRule, ordering);
					} catch (final Exception e) {
						// cannot be oriented
						isOrientable = false;
						// The first rule that cannot be oriented ends this attempt, unlike the
						// first-stage loop.
						break;
					}
				}
				if (isOrientable) {
					tempOutput.add(new OutputElement("Deleting this Problem", "HEADLINE3"));
					tempOutput
							.add(new OutputElement(
									"This entire problem is deleted, as all possible cycles in the approximated dependency graph are decreasing.",
									"PARAGRAPH"));
					tempOutput.add(new OutputElement("The initial size change graphs are:\n", "PARAGRAPH"));

					for (final Rule r : prob.getDependencyPairs()) {
						List<Object> paragraphTokens = new ArrayList<>();
						paragraphTokens.add("Dependency Pair:");
						paragraphTokens.add(r);
						tempOutput.add(new OutputElement(paragraphTokens, "STYLED_PARAGRAPH"));
						final List<Object> argLhs = new ArrayList<>();
						final List<Object> comparator = new ArrayList<>();
						final List<Object> argRhs = new ArrayList<>();
						final SizeChangeGraph graph = new SizeChangeGraph(r, ordering);
						for (int i = 0; i < Math.min(graph.getEdges().length, graph.getEdges()[0].length); i++) {
							argLhs.add(i + 1);
							switch (graph.getEdges()[i][i]) {
							case SizeChangeGraph.NO_EDGE:
								comparator.add(" ");
								break;
							case SizeChangeGraph.WEAK_EDGE:
								comparator.add(">=");
								break;
							case SizeChangeGraph.STRONG_EDGE:
								comparator.add(">");
								break;
							default:
								break;
							}
							argRhs.add(i + 1);
						}
						final Map<String, List<Object>> szgTable = new LinkedHashMap<>();
						szgTable.put("Left-hand side argument", argLhs);
						szgTable.put("Comparator", comparator);
						szgTable.put("Right-hand side argument", argRhs);
						tempOutput.add(new OutputElement(szgTable, "TABLE"));
					}
					tempOutput.add(new OutputElement(null, "SEPARATOR"));
					tempOutput.add(new OutputElement("Maximal Size Change Graphs", "HEADLINE3"));
					tempOutput.add(new OutputElement("The maximal Size Change Graphs are as follows.\n", "PARAGRAPH"));
					for (final SizeChangeGraph graph : maximalGraphs) {
						List<Object> paragraphTokens = new ArrayList<>();
						paragraphTokens.add("Start DP:");
						paragraphTokens.add(graph.startRule);
						paragraphTokens.add("\n");
						paragraphTokens.add("End DP:");
						paragraphTokens.add(graph.getEndRule());
						tempOutput.add(new OutputElement(paragraphTokens, "STYLED_PARAGRAPH"));
						final List<Object> argLhs = new ArrayList<>();
						final List<Object> comparator = new ArrayList<>();
						final List<Object> argRhs = new ArrayList<>();
						for (int i = 0; i < Math.min(graph.getEdges().length, graph.getEdges()[0].length); i++) {
							argLhs.add(i + 1);
							switch (graph.getEdges()[i][i]) {
							case SizeChangeGraph.NO_EDGE:
								comparator.add(" ");
								break;
							case SizeChangeGraph.WEAK_EDGE:
								comparator.add(">=");
								break;
							case SizeChangeGraph.STRONG_EDGE:
								comparator.add(">");
								break;
							default:
								break;
							}
							argRhs.add(i + 1);
						}
						final Map<String, List<Object>> szgTable = new LinkedHashMap<>();
						szgTable.put("Left-hand side argument", argLhs);
						szgTable.put("Comparator", comparator);
						szgTable.put("Right-hand side argument", argRhs);
						tempOutput.add(new OutputElement(szgTable, "TABLE"));
					}
					tempOutput.add(new OutputElement(null, "SEPARATOR"));
					tempOutput.add(new OutputElement("Precedence", "HEADLINE3"));
					tempOutput.add(new OutputElement(
							"Dependency pairs and usable rules have been oriented using the following precedence:",
							"PARAGRAPH"));
					for (final List<String> order : ordering) {
						final List<String> humanReadableOrdering = new ArrayList<>();
						Iterator<String> orderIter = order.iterator();
						if (orderIter.hasNext()) {
							humanReadableOrdering.add(orderIter.next());
						}
						while (orderIter.hasNext()) {
							humanReadableOrdering.add(">");
							humanReadableOrdering.add(orderIter.next());
						}
						tempOutput.add(new OutputElement(humanReadableOrdering, "PRECEDENCE"));
					}
					tempOutput.add(new OutputElement("Argument Filtering", "HEADLINE3"));
					StringBuffer argFiltBuffer = new StringBuffer();
					for (final String func : filtering.keySet()) {
						List<Integer> poss = filtering.get(func);
						boolean collapse = false;
						if (poss == null) {
							continue;
						}
						if ((poss.size() == 1) && (poss.get(0) < 0)) {
							collapse = true;
						}
						StringBuffer args = new StringBuffer();
						for (final Iterator<Pair<String, Integer>> symbolIterator = dpPairsFunctionSymbols.iterator(); symbolIterator
								.hasNext();) {
							Pair<String, Integer> refFunc = symbolIterator.next();
							if (refFunc.getFirst().equals(func)) {
								for (int i = 0; i < refFunc.getSecond(); i++) {
									if (!poss.contains(i)) {
										args.append((i + 1) + " ");
									}
								}
							}
						}
						if (collapse) {
							argFiltBuffer.append(func + ": collapses to " + Math.abs(poss.get(0)) + "\n");
						} else {
							if (args.toString().equals("")) {
								argFiltBuffer.append(func + ": all arguments are removed from " + func + "\n");
							} else {
								argFiltBuffer.append(func + ": " + args.toString() + "\n");
							}
						}
					}
					// Entries of the second filtering take their arities from
					// notFilteredFunctions, because their symbols were removed from
					// dpPairsFunctionSymbols or never added to it.
					for (final String func : trsFiltering.keySet()) {
						List<Integer> poss = trsFiltering.get(func);
						boolean collapse = false;
						if (poss == null) {
							continue;
						}
						if ((poss.size() == 1) && (poss.get(0) < 0)) {
							collapse = true;
						}
						StringBuffer args = new StringBuffer();
						for (final Iterator<Pair<String, Integer>> symbolIterator = notFilteredFunctions.iterator(); symbolIterator
								.hasNext();) {
							Pair<String, Integer> refFunc = symbolIterator.next();
							if (refFunc.getFirst().equals(func)) {
								for (int i = 0; i < refFunc.getSecond(); i++) {
									if (!poss.contains(i)) {
										args.append((i + 1) + " ");
									}
								}
							}
						}
						if (collapse) {
							argFiltBuffer.append(func + ": collapses to " + Math.abs(poss.get(0)) + "\n");
						} else {
							if (args.toString().equals("")) {
								argFiltBuffer.append(func + ": all arguments are removed from " + func + "\n");
							} else {
								argFiltBuffer.append(func + ": " + args.toString() + "\n");
							}
						}
					}
					tempOutput.add(new OutputElement(argFiltBuffer.toString(), "PARAGRAPH"));
					tempOutput.add(new OutputElement("Usable Rules", "HEADLINE3"));
					if (useableRules.size() > 0) {
						tempOutput.add(new OutputElement("The usable rules are:", "PARAGRAPH"));
						tempOutput.add(new OutputElement(useableRules, "TABLE_LIST"));
					} else {
						tempOutput.add(new OutputElement("There are no usable rules.", "PARAGRAPH"));
					}
					output = tempOutput;
					return new HashSet<DependencyPairProblem>();
				}
			}
		}
		// No filtering succeeded, so a single copy of the unchanged problem is handed back.
		Set<DependencyPairProblem> newProbs = new HashSet<>();
		DependencyPairProblem newProb = DSFactory.createDependencyPairProblem(prob);
		newProbs.add(newProb);
		return newProbs;
	}

	/**
	 * Worklist closure over composed graphs, recursing once per step. It takes the head graph,
	 * skips it if an equal graph was already processed, and fails if the graph is maximal but not
	 * decreasing. Otherwise it marks the graph used and pushes each composition with an initial
	 * graph whose start pair follows the graph's end pair in dependencyGraph. It terminates
	 * because there are finitely many distinct matrices and rule pairs, and usedGraphs lets each
	 * be processed at most once.
	 */
	private Set<SizeChangeGraph> computeMaximalGraphs(List<SizeChangeGraph> intermediateGraphs,
			List<SizeChangeGraph> initialGraphs, List<SizeChangeGraph> maximalGraphs,
			Set<SizeChangeGraph> usedGraphs) throws Exception {
		if ((intermediateGraphs == null) || (intermediateGraphs.size() == 0)) {
			return new HashSet<SizeChangeGraph>(maximalGraphs);
		}
		// New graphs are inserted at index 0, so the search runs depth-first.
		final SizeChangeGraph graph = intermediateGraphs.iterator().next();

		for (final SizeChangeGraph usedGraph : usedGraphs) {
			if (usedGraph.equals(graph)) {
				intermediateGraphs.remove(graph);
				return computeMaximalGraphs(intermediateGraphs, initialGraphs, maximalGraphs, usedGraphs);
			}
		}
		if (graphIsMaximal(graph)) {
			if (graphIsDecreasing(graph)) {
				maximalGraphs.add(graph);
			} else {
				// A single non-decreasing maximal graph rejects the whole filtering through the
				// caller's catch.
				throw new Exception("Found maximal non-decreasing graph!");
			}
		}
		intermediateGraphs.remove(graph);
		usedGraphs.add(graph);
		for (final SizeChangeGraph initialGraph : initialGraphs) {
			// The dependency-graph pairs hold unfiltered rules, so this lookup matches only
			// because process set the start and end rules to the unfiltered pairs.
			if (dependencyGraph.contains(new Pair<>(graph.getEndRule(), initialGraph.getStartRule()))) {
				final SizeChangeGraph newGraph = new SizeChangeGraph(graph);
				newGraph.appendGraph(initialGraph);
				// Compositions already queued, equal to their source, equal to an initial graph or
				// already found maximal are not queued again.
				if (!intermediateGraphs.contains(newGraph) && !graph.equals(newGraph)
						&& !initialGraphs.contains(newGraph) && !maximalGraphs.contains(newGraph)) {
					intermediateGraphs.add(0, newGraph);
				}
			}
		}
		return computeMaximalGraphs(intermediateGraphs, initialGraphs, maximalGraphs, usedGraphs);
	}

	/**
	 * A graph is decreasing if any diagonal entry is STRONG; for example a 2x2 matrix with
	 * [1][1]=STRONG is decreasing. Reading the diagonal on a row shorter than its index throws,
	 * and that is rethrown as a checked Exception.
	 */
	private boolean graphIsDecreasing(SizeChangeGraph graph) throws Exception {
		for (int i = 0; i < graph.getEdges().length; i++) {
			try {
				if (graph.getEdges()[i][i] == SizeChangeGraph.STRONG_EDGE) {
					return true;
				}
			} catch (final ArrayIndexOutOfBoundsException e) {
				throw new Exception("Error when checking maximal graph for decreasingness!");
			}
		}
		return false;
	}

	/**
	 * A graph counts as maximal when its path closes a cycle and composing it with itself changes
	 * nothing. Closing a cycle means the start pair's left root equals the end pair's right root.
	 * Because appendGraph keeps the start rule and takes the same end rule, the self-composition
	 * check reduces to the matrix; for example [[2]] composed with itself stays [[2]].
	 */
	private boolean graphIsMaximal(SizeChangeGraph graph) {
		if (graph.getStartRule().getLhs().getFunction().equals(graph.getEndRule().getRhs().getFunction())) {
			final SizeChangeGraph testGraph = new SizeChangeGraph(graph);
			testGraph.appendGraph(graph);
			if (testGraph.equals(graph)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the proof of the last successful process call.
	 */
	public List<OutputElement> getOutput() {
		return output;
	}

	/**
	 * Always reports true, whatever process returned.
	 */
	public boolean isComplete() {
		return true;
	}

}
