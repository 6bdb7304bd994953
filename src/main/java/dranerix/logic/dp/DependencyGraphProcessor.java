package dranerix.logic.dp;

import dranerix.datastructures.DependencyPairProblem;
import dranerix.datastructures.Pair;
import dranerix.datastructures.Rule;
import dranerix.datastructures.impl.DSFactory;
import dranerix.dpProcessor.AbstractCSProcessor;
import dranerix.output.OutputElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * This processor finds strongly connected components in a dependency pair
 * problem.
 * 
 */
public class DependencyGraphProcessor extends AbstractCSProcessor {

	private static final long serialVersionUID = -218912060314491550L;

	/** The set of nodes of the dependency graph. */
	private Set<Rule> nodes = null;

	/** The set of edges of the dependency graph. */
	private Set<Pair<Rule, Rule>> edges = null;

	/** The current index of the tarjan algorithm. */
	private int index = 0;

	/** The stack for the tarjan algorithm. */
	private Stack<Rule> nodeStack = new Stack<Rule>();

	/** The map for indices of nodes. */
	private Map<Rule, Integer> nodeIndexes = new HashMap<Rule, Integer>();

	/** Links the low links of nodes. */
	private Map<Rule, Integer> nodeLowLinks = new HashMap<Rule, Integer>();

	/** A set of strongly connected components */
	private Set<Set<Rule>> sccs = new HashSet<Set<Rule>>();

	/** The resulting output */
	private List<OutputElement> output = null;

	/**
	 * {@inheritDoc}
	 */
	public Set<DependencyPairProblem> process(DependencyPairProblem prob) {
		Set<DependencyPairProblem> newProbs = new HashSet<DependencyPairProblem>();

		// ------------------------------------------------------
		// find strongly connected components using Tarjan algorithm
		// ------------------------------------------------------

		// nodes of the dependency graph
		nodes = prob.getDependencyPairs();
		// compute edges of dependency graph
		edges = new HashSet<Pair<Rule, Rule>>(
				DPCreator.createDependencyGraph(prob));
		// the sets of nodes resulting from separating each strongly connected
		// component
		Set<Set<Rule>> newDPs = new HashSet<Set<Rule>>();

		// find strongly connected components
		for (Rule node : nodes) {
			// Each start node gets a fresh Tarjan run, so components reachable from several start
			// nodes are found again and merged only because newDPs is a set of sets.
			sccs.clear();
			index = 0;
			nodeStack = new Stack<Rule>();
			nodeIndexes = new HashMap<Rule, Integer>();
			nodeLowLinks = new HashMap<Rule, Integer>();
			// A single call covers only the nodes reachable from this node; the outer loop makes
			// sure every node is a root once.
			getStronglyConnectedComponents(node);
			newDPs.addAll(sccs);
		}
		// ------------------------------------------------------
		// TARJAN Algorithm (END)
		// ------------------------------------------------------

		// create for each set of nodes a new dependency pair problem and add it
		// to the result set
		for (Set<Rule> scc : newDPs) {
			// Each component becomes its own problem with a copy of the rewrite system and the
			// original signature, so the new problems share no dependency pair set.
			DependencyPairProblem newProb = DSFactory
					.createDependencyPairProblem(new HashSet<Rule>(scc),
							DSFactory.createRewriteSystem(prob
									.getRewriteSystem()), prob.getSignature());
			newProbs.add(newProb);
		}

		// ------------------------------------------------------
		// create output
		// ------------------------------------------------------
		List<OutputElement> tempOutput = new ArrayList<OutputElement>(); // output

		// result problem
		tempOutput.add(new OutputElement(DSFactory
				.createDependencyPairProblem(prob), "DEPENDENCY_PAIR_PROBLEM"));
		tempOutput.add(new OutputElement(null, "SEPARATOR"));

		// Empty when the graph has no cycle at all, including an empty set of dependency pairs;
		// the result is then an empty set of problems.
		if (!newDPs.isEmpty()) {
			tempOutput.add(new OutputElement("The following SCCs where found",
					"HEADLINE2"));
			// output all found sccs
			for (Set<Rule> scc : newDPs) {
				tempOutput.add(new OutputElement(scc, "TABLE_LIST"));
				tempOutput.add(new OutputElement(null, "SEPARATOR"));
			}
		} else {
			tempOutput.add(new OutputElement("There are no SCCs!", "HEADLINE3"));
		}

		// save output
		if (!prob.getDependencyPairs().isEmpty()
				&& !(newProbs.size() == 1
						&& newProbs.iterator().next().equals(prob))) {
			output = tempOutput;
		}
		// ------------------------------------------------------
		// output END
		// ------------------------------------------------------

		// clear
		nodes = null;
		edges = null;
		index = 0;
		nodeStack = new Stack<Rule>();
		nodeIndexes = new HashMap<Rule, Integer>();
		nodeLowLinks = new HashMap<Rule, Integer>();
		sccs = new HashSet<Set<Rule>>();

		return newProbs;
	}

	/**
	 * This method recursively calculates the strongly connected components of a
	 * dependency graph.
	 * 
	 * @param initialRule
	 *            is the starting rule.
	 */
	private void getStronglyConnectedComponents(Rule initialRule) {
		// Index and low link start equal; the low link can only go down while edges are scanned.
		nodeIndexes.put(initialRule, index);
		nodeLowLinks.put(initialRule, index);
		index++;
		nodeStack.push(initialRule);

		// recursive search the dependency graph for strongly connected
		// component
		for (Pair<Rule, Rule> edge : edges) {
			// All edges are scanned for each visited node, so one run costs nodes times edges.
			if (edge.getFirst().equals(initialRule)) {
				Rule target = edge.getSecond();

				if (nodeIndexes.get(target) == null) {
					getStronglyConnectedComponents(target);
					nodeLowLinks.put(initialRule, Math.min(nodeLowLinks
							.get(initialRule), nodeLowLinks.get(target)));
				} else if (nodeStack.contains(target)) {
					nodeLowLinks.put(initialRule, Math.min(nodeLowLinks
							.get(initialRule), nodeIndexes.get(target)));
				}
			}
		}

		// A node whose low link equals its index is the root of a component; everything above it
		// on the stack belongs to that component.
		if (nodeIndexes.get(initialRule).intValue() == nodeLowLinks.get(initialRule).intValue()) {
			Set<Rule> scc = new HashSet<Rule>();
			scc.add(initialRule);
			Rule sccNode = nodeStack.pop();
			while (!sccNode.equals(initialRule)) {
				scc.add(sccNode);
				sccNode = nodeStack.pop();
			}

			// A single node is a component only if it has an edge to itself; otherwise it is on no
			// cycle and is dropped.
			if (scc.size() == 1) {
				if (edgesContainUnitCycle(scc.iterator().next())) {
					sccs.add(scc);
				}
			} else {
				sccs.add(scc);
			}
		}
	}

	/**
	 * Checks if the given rule has a unit cycle in the dependency graph.
	 * 
	 * @param r
	 *            is a rule contained in the dependency graph.
	 * @return true if the given rule has a unit cycle, false otherwise.
	 */
	private boolean edgesContainUnitCycle(Rule r) {
		for (Pair<Rule, Rule> edge : edges) {
			if (edge.getFirst().equals(r) && edge.getSecond().equals(r)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<OutputElement> getOutput() {
		return output;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isComplete() {
		return true;
	}
}
