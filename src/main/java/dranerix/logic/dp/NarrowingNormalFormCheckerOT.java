package dranerix.logic.dp;

import dranerix.datastructures.DependencyPairProblem;
import dranerix.datastructures.Pair;
import dranerix.datastructures.RewriteSystem;
import dranerix.datastructures.Substitution;
import dranerix.datastructures.Term;
import dranerix.datastructures.impl.DSFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * A narrowing is relevant unless some subterm over symbols outside the problem signature cannot
 * reach a term within a bounded number of steps.
 */
public class NarrowingNormalFormCheckerOT implements NarrowingRelevanceChecker {

	private static final long serialVersionUID = -1657680245801133062L;

	/** The number of narrowing steps which are considered. */
	private int number_of_narrowing_steps = 2;

	/**
	 * Checks if the narrowing(true) or forward chaining(false) relations are
	 * checked.
	 */
	private boolean checkForward = false;

	/**
	 * Constructor setting the desired properties:
	 * 
	 * @param checkForward
	 *            if the narrowing(true) or forward chaining(false) relations
	 *            are checked
	 * @param number_of_narrowing_steps
	 *            the number of narrowing steps which are considered
	 */
	public NarrowingNormalFormCheckerOT(boolean checkForward,
			int number_of_narrowing_steps) {
		this.checkForward = checkForward;
		this.number_of_narrowing_steps = number_of_narrowing_steps;
	}

	public boolean narrowingIsRelevant(Term narrowing, DependencyPairProblem prob) {
		// if forward chaining relations are considered, we reverse the rewrite
		// system

		// get alien signature
		Set<String> alienSignature = prob.getRewriteSystem().getSignature();
		// Works on the set returned by getSignature; this only stays safe if that call returns a
		// copy.
		alienSignature.removeAll(prob.getSignature());

		RewriteSystem narrowingSystem = DSFactory.createRewriteSystem(prob
				.getRewriteSystem());
		// With checkForward false, the reversed system is used, so steps go backwards.
		if (!checkForward) {
			narrowingSystem.reverse();
		}

		// create initial set of narrowings
		Set<Term> narrowings = new HashSet<Term>();
		narrowings.add(narrowing);

		Set<Term> subtermsRootedBySubSignature = narrowing.getSubtermsOfSignature(alienSignature);
		
		// check for every subterm of the signature set
		for (Term alienTerm : subtermsRootedBySubSignature) {
			try {
				if (checkNarrowingForSteps(alienTerm, narrowingSystem,
						prob.getSignature(), 0).isEmpty()) {
					// A subterm from which no term can be reached within the steps makes the whole
					// narrowing irrelevant.
					return false;
				}
			} catch (Exception e) {
				return true;
			}
		}

		return true;
	}

	/**
	 * Checks for a given number of narrowing steps, if the initial term can be
	 * narrowed to a term, where the given root symbol is not contained.
	 * 
	 * @param term
	 *            the initial term which is considered.
	 * @param sys
	 *            the rewrite system to consider
	 * @param sign
	 *            the target set of symbols, where any occurrence of the symbols
	 *            is improper.
	 * @param depthCounter
	 *            the counter.
	 * @return the set of terms, which can be reached by max. depth narrowing
	 *         steps and do not contain any symbol of the given set.
	 * @throws Exception
	 *             is thrown if a narrowing is rooted by a symbol of the given
	 *             set.
	 */
	private Set<Term> checkNarrowingForSteps(Term term, RewriteSystem sys,
			Set<String> sign, int depthCounter) throws Exception {
		// create initial set of narrowings
		Set<Term> narrowings = new HashSet<Term>();

		// At depth number_of_narrowing_steps the term itself is returned; with 2 steps, depths 0
		// and 1 narrow and depth 2 stops.
		if (depthCounter >= number_of_narrowing_steps) {
			narrowings.add(term);
			return narrowings;
		}

		Set<Pair<Term, Substitution>> initialNarrowings = term.narrow(sys, 1,
				false, sys.getStrategy());

		// we add all initial narrowings to the set
		for (Pair<Term, Substitution> narrowing : initialNarrowings) {
			// check for upcoming rules
			if (sign.contains(narrowing.getFirst().getFunction())) {
				throw new Exception("Reduced to original term");
			}
			narrowings.add(narrowing.getFirst());
		}

		// if there are no more narrowings, return EmptySet
		if (initialNarrowings == null || initialNarrowings.size() <= 0) {
			return narrowings;
		} else {
			// else, repeat on all narrowings the call
			narrowings.clear();
			for (Pair<Term, Substitution> narrowing : initialNarrowings) {
				// check for upcoming rules
				if (sign.contains(narrowing.getFirst().getFunction())) {
					throw new Exception("Reduced to original term");
				}
				narrowings.addAll(checkNarrowingForSteps(narrowing.getFirst(),
						sys, sign, depthCounter + 1));
			}
			return narrowings;
		}
	}
}
