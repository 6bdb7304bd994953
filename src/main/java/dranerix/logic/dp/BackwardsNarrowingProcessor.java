/*
 * Looks for a single dependency pair whose left-hand side is linear and unifies with no right-hand
 * side, then narrows that left-hand side backwards with a reversed copy of the rewrite system.
 * Narrowings accepted by the relevance checker become new rules, and the pair is replaced by them,
 * or deleted if none remain. The result is one problem: the input itself when no pair qualified,
 * otherwise a modified copy. Reports are only built and published while the static counter is
 * below 20 or a multiple of ForwardNarrowingProcessor.PRINT_EACH_NTH_OUTPUT; this class only reads
 * that counter.
 */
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

/**
 * A processor implementation which performs backwards narrowing.
 */
public class BackwardsNarrowingProcessor extends AbstractCSProcessor {
	/**
	 * Static and public, so it is shared by every instance and can be set from outside.
	 */
	public static int counter = 0;
	
	/**
	 * Keeps the last published report; a call that is not logged or narrows nothing leaves the
	 * earlier one in place.
	 */
	private List<OutputElement> output = null;
	
	private static final long serialVersionUID = 6674975479823921346L;

	/**
	 * Decides for each narrowed term whether it becomes a new rule.
	 */
	private NarrowingRelevanceChecker relevanceChecker = null;

	/**
	 * Creates a new instance of <code>BackwardsNarrowingProcessor</code>.
	 * 
	 * @param relevanceChecker The employed relevance checker
	 */
	public BackwardsNarrowingProcessor(NarrowingRelevanceChecker relevanceChecker) {
		this.relevanceChecker = relevanceChecker;
	}
	
	public boolean isComplete() {
		return true;
	}

	public Set<DependencyPairProblem> process(DependencyPairProblem prob) {
		List<OutputElement> tempOutput = new ArrayList<OutputElement>();
		// With a print interval of 5, for example, counter 25 builds a report and counter 26 does
		// not.
		if (counter < 20 || counter % ForwardNarrowingProcessor.PRINT_EACH_NTH_OUTPUT == 0) {
			tempOutput.add(new OutputElement(DSFactory.createDependencyPairProblem(prob), "DEPENDENCY_PAIR_PROBLEM"));
			tempOutput.add(new OutputElement(null, "SEPARATOR"));
		}
		
		Set<DependencyPairProblem> newProbs = new HashSet<DependencyPairProblem>();
		RewriteSystem narrowingSystem = DSFactory.createRewriteSystem(prob.getRewriteSystem());
		// The reversal is applied to the system created here, not to the one the problem holds.
		narrowingSystem.reverse();

		boolean performedNarrowing = false;
		Set<Rule> newRules = new HashSet<Rule>();
		Rule narrowedRule = null;
		// Pairs are tried in set order, and the breaks below stop after the first one that
		// qualifies.
		for (Rule rule : prob.getDependencyPairs()) {
			// narrow only rules with linear left-hand sides that no right-hand side unifies with
			// it is not allowed to backward narrow in arg 0 (therefore, position is 1)
			if (!lhsUnifiesWithAnyRhs(rule, prob.getDependencyPairs())
				&& (rule.getLhs().isLinear())) {
				// Set as soon as a pair qualifies, even if every narrowing later turns out
				// irrelevant.
				performedNarrowing = true;
				
				Set<Term> nonRelevantTerms = new HashSet<Term>();
				Set<Term> relevantTerms = new HashSet<Term>();
				
				narrowedRule = rule;
				// Each result pairs a narrowed term with the substitution used to reach it.
				Set<Pair<Term, Substitution>> narrowings = rule.getLhs().narrow(narrowingSystem, 1, true, prob.getRewriteSystem().getStrategy());
				for (Pair<Term, Substitution> narrowing : narrowings) {
					// Irrelevant terms only appear in the report and produce no rule.
					if (!relevanceChecker.narrowingIsRelevant(narrowing.getFirst(), prob)) {
						nonRelevantTerms.add(narrowing.getFirst());
						continue;
					}
					relevantTerms.add(narrowing.getFirst());
					
					// The copy gets the narrowed term as its left-hand side, and its right-hand
					// side is instantiated with the same substitution so that shared variables
					// stay linked.
					Rule newRule = DSFactory.createRule(rule);
					newRule.setLhs(narrowing.getFirst());
					newRule.getRhs().instantiate(narrowing.getSecond());
					
					newRules.add(newRule);
				}
				
				// In unlogged runs the loop ends here without building report text; the resulting
				// problem is the same.
				if (counter >= 20 && counter % ForwardNarrowingProcessor.PRINT_EACH_NTH_OUTPUT != 0) {
					break;
				}
				
				List<Object> paragraphTokens = new ArrayList<Object>();
				paragraphTokens.add("The left-hand side of the rule");
				paragraphTokens.add(narrowedRule);
				paragraphTokens.add("is backward narrowed to the following relevant and irrelevant terms (a narrowing is irrelevant if by dropping it the correctness (and completeness) of the processor is not influenced).");
				tempOutput.add(new OutputElement(paragraphTokens, "STYLED_PARAGRAPH"));
				
				Map<String, List<Term>> relTerms = new HashMap<String, List<Term>>();
				relTerms.put("Relevant Terms", new ArrayList<Term>(relevantTerms));
				relTerms.put("Irrelevant Terms", new ArrayList<Term>(nonRelevantTerms));
				tempOutput.add(new OutputElement(relTerms, "TABLE"));
				
				paragraphTokens = new ArrayList<Object>();
				if (!newRules.isEmpty()) {
					paragraphTokens.add("Thus, the rule");
					paragraphTokens.add(narrowedRule);
					paragraphTokens.add("is replaced by the following rules:");
					tempOutput.add(new OutputElement(paragraphTokens, "STYLED_PARAGRAPH"));

					tempOutput.add(new OutputElement(newRules, "TABLE_LIST"));
					// Both branches break, so at most one pair is narrowed per call.
					break;
				}
				paragraphTokens.add("Thus, the rule");
				paragraphTokens.add(narrowedRule);
				paragraphTokens.add("is deleted.");
				tempOutput.add(new OutputElement(paragraphTokens, "STYLED_PARAGRAPH"));
				break;
			}
		}
		
		if (!performedNarrowing) {
			newProbs.add(prob);
		} else {
			DependencyPairProblem newProb = DSFactory.createDependencyPairProblem(prob);
			// When no narrowing was relevant, newRules is empty and the pair is simply deleted.
			newProb.getDependencyPairs().remove(narrowedRule);
			newProb.getDependencyPairs().addAll(newRules);
			
			newProbs.add(newProb);
		}
		
		// The report is published only when a narrowing happened and logging is enabled for this
		// counter value.
		if (performedNarrowing && (counter < 20 || counter % ForwardNarrowingProcessor.PRINT_EACH_NTH_OUTPUT == 0)) {
			output = tempOutput;
		}		
		return newProbs;
	}


	/**
	 * Returns true at the first right-hand side that unifies, including the pair's own, and false
	 * for an empty set.
	 */
	private boolean lhsUnifiesWithAnyRhs(Rule rule, Set<Rule> rules) {
		for (Rule checkRule : rules) {
			try {
				Term renLhs = DSFactory.createTerm(rule.getLhs());
				// just make sure that variable do never clash, so that we can use
				// the simple direct unification routine
				renLhs.ren("__y");
				UtilityFunctions.unify(renLhs, checkRule.getRhs());
				return true;
			} catch (UnificationException e) {
			}
		}
		return false;
	}

	public List<OutputElement> getOutput() {
		return output;
	}
}
