package dranerix.logic.dp;

import dranerix.datastructures.DependencyPairProblem;
import dranerix.datastructures.Pair;
import dranerix.datastructures.RewriteSystem;
import dranerix.datastructures.Rule;
import dranerix.datastructures.Substitution;
import dranerix.datastructures.Term;
import dranerix.datastructures.UtilityFunctions;
import dranerix.datastructures.exceptions.UnificationException;
import dranerix.datastructures.impl.DSFactory;
import dranerix.dpProcessor.AbstractCSProcessor;
import dranerix.output.OutputElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ForwardNarrowingProcessor extends AbstractCSProcessor {

	/**
	 * Shared by all instances; output is made for the first 20 values and then for every 50th.
	 * Nothing in this class increments it.
	 */
	public static int counter = 0;
	public static final int PRINT_EACH_NTH_OUTPUT = 50;

	private static final long serialVersionUID = -7426805055337293423L;

	// ------------------------------------------------------
	// ATTRIBUTES
	// ------------------------------------------------------
	/** Checks if certain basic narrowing steps are relevant. */
	private NarrowingRelevanceChecker relevanceChecker = null;

	/** The resulting output */
	private List<OutputElement> output = null;

	public ForwardNarrowingProcessor(NarrowingRelevanceChecker relevanceChecker) {
		this.relevanceChecker = relevanceChecker;
	}

	public Set<DependencyPairProblem> process(DependencyPairProblem prob) {

		// --------------------------------------
		// Applying the processor
		// --------------------------------------

		// only one dependency pair is narrowed per call
		boolean performedNarrowing = false;

		// prepare for output
		List<OutputElement> tempOutput = new ArrayList<OutputElement>();
		// This has to match the check before the output is saved, or a printed problem would come
		// without its explanation.
		if (counter < 20 || counter % PRINT_EACH_NTH_OUTPUT == 0) {
			// result problem
			tempOutput.add(new OutputElement(DSFactory
					.createDependencyPairProblem(prob),
					"DEPENDENCY_PAIR_PROBLEM"));
			tempOutput.add(new OutputElement(null, "SEPARATOR"));
		}

		// the new sets of dependency pairs
		Set<Rule> newRules = new HashSet<Rule>();
		Rule narrowedRule = null;

		RewriteSystem narrowingSystem = DSFactory.createRewriteSystem(prob
				.getRewriteSystem());

		// At most one pair is narrowed per call; the break below stops the loop after the first
		// pair that qualifies.
		for (Rule rule : prob.getDependencyPairs()) {

			// narrow only a dependency pair whose linear right hand side does
			// not unify with any left hand side of the dependency pairs
			if (!rhsUnifiesWithAnyLhs(rule, prob.getDependencyPairs())
					&& rule.getRhs().isLinear()) {

				// at least one narrowing was performed
				performedNarrowing = true;
				// the narrowed rule is unaltered
				narrowedRule = rule;

				// All terms either deleted (if no new rules were created) or
				// which are created in new dependency pairs
				Set<Term> nonRelevantTerms = new HashSet<Term>();
				Set<Term> relevantTerms = new HashSet<Term>();

				// narrow the right hand side of the rule
				Set<Pair<Term, Substitution>> narrowings = rule.getRhs().narrow(
						narrowingSystem, 1, true,
						prob.getRewriteSystem().getStrategy());
				for (Pair<Term, Substitution> narrowing : narrowings) {
					if (!relevanceChecker.narrowingIsRelevant(narrowing
							.getFirst(), prob)) {
						nonRelevantTerms.add(narrowing.getFirst());
					} else {
						// change the rule accordingly
						relevantTerms.add(narrowing.getFirst());

						Rule newRule = DSFactory.createRule(rule);
						newRule.setRhs(narrowing.getFirst());
						// The copy's left-hand side is instantiated so that variables shared with
						// the narrowed right-hand side stay consistent.
						newRule.getLhs().instantiate(narrowing.getSecond());
						newRules.add(newRule);
					}
				}

				// When output is not printed, the explanation is skipped, but the new rules are
				// already computed.
				if (counter >= 20 && counter % PRINT_EACH_NTH_OUTPUT != 0) {
					break;
				}

				// create explanations
				List<Object> paragraphTokens = new ArrayList<Object>();
				paragraphTokens.add("The right-hand side of the rule");
				paragraphTokens.add(narrowedRule);
				paragraphTokens
						.add("is narrowed to the following relevant and irrelevant terms (a narrowing is irrelevant if by dropping it the correctness (and completeness) "
								+ "of the processor is not influenced).");
				tempOutput.add(new OutputElement(paragraphTokens,
						"STYLED_PARAGRAPH"));

				// create table
				Map<String, List<Term>> relTerms = new HashMap<String, List<Term>>();
				relTerms.put("Relevant Terms", new ArrayList<Term>(
						relevantTerms));
				relTerms.put("Irrelevant Terms", new ArrayList<Term>(
						nonRelevantTerms));
				tempOutput.add(new OutputElement(relTerms, "TABLE"));

				// create explanations
				paragraphTokens = new ArrayList<Object>();
				if (!newRules.isEmpty()) {
					// rule was replaced
					paragraphTokens.add("Thus, the rule");
					paragraphTokens.add(narrowedRule);
					paragraphTokens.add("is replaced by the following rules:");
					tempOutput.add(new OutputElement(paragraphTokens,
							"STYLED_PARAGRAPH"));

					// create table consisting of a serious of rules
					tempOutput.add(new OutputElement(newRules, "TABLE_LIST"));
				} else {
					// rule was deleted
					paragraphTokens.add("Thus, the rule");
					paragraphTokens.add(narrowedRule);
					paragraphTokens.add("is deleted.");
					tempOutput.add(new OutputElement(paragraphTokens,
							"STYLED_PARAGRAPH"));
				}

				break;
			}
		}
		// --------------------------------------
		// END applying processor
		// --------------------------------------

		// --------------------------------------
		// Creating new dependency pair problems
		// --------------------------------------

		// create result set
		Set<DependencyPairProblem> newProbs = new HashSet<DependencyPairProblem>();
		// Without narrowing the same problem object is returned unchanged.
		if (!performedNarrowing) {
			// keep prob, since no narrowing was performed and thus no
			// changes are required
			newProbs.add(prob);

		} else {
			// create initial new problems
			DependencyPairProblem newProb = DSFactory
					.createDependencyPairProblem(prob);
			// If no relevant narrowing was found, newRules is empty and the pair is just deleted.
			newProb.getDependencyPairs().remove(narrowedRule);
			newProb.getDependencyPairs().addAll(newRules);
			newProbs.add(newProb);
		}
		// --------------------------------------
		// END Creating new dependency pair problems
		// --------------------------------------

		if (performedNarrowing && (counter < 20 || counter % PRINT_EACH_NTH_OUTPUT == 0)) {
			// save output
			output = tempOutput;
		}
		return newProbs;
	}

	/**
	 * Checks if the right hand side of the given rule has overlaps with any
	 * left hand side.
	 * 
	 * @param rule
	 *            the given rule whose right hand side overlaps are checked.
	 * @param rules
	 *            the set of rules whose left hand sides are checked.
	 * @return true if an overlap can be found, false otherwise.
	 */
	private boolean rhsUnifiesWithAnyLhs(Rule rule, Set<Rule> rules) {
		for (Rule checkRule : rules) {
			try {
				Term renRhs = DSFactory.createTerm(rule.getRhs());
				// Renaming the copy keeps its variables apart from those of the other left-hand
				// side; the original rule is not changed.
				renRhs.ren("__y");
				UtilityFunctions.unify(renRhs, checkRule.getLhs());
				return true;
			} catch (UnificationException e) {
			}
		}
		return false;
	}

	public List<OutputElement> getOutput() {
		return output;
	}

	public boolean isComplete() {
		return true;
	}
}
