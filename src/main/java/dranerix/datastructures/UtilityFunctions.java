package dranerix.datastructures;

import dranerix.datastructures.exceptions.UnificationException;
import dranerix.datastructures.impl.DSFactory;

/**
 * Utility functions on terms
 */
public class UtilityFunctions {

	
	/**
	 * Unifier function for the computation of critical pairs.
	 * 
	 * @param t1 First term for unification, the result of the most general unifier must be a subterm of this term.
	 * @param t2 Second term for unification, which must not contain any of the variables of the first term.
	 * 
	 * @return a substitution sigma (mgu of t1 and t2) with sigma(t1) = sigma(t2)
	 * @throws UnificationException if unification impossible
	 */
	public static Substitution unify(Term t1, Term t2) throws UnificationException {
		Substitution subst = DSFactory.createSubstitution();
		//Trivial cases
		if (t1.isVariable()) {
			subst.getSubstitution().put(t1.getFunction(), DSFactory.createTerm(t2));
			return subst;
		}
		if (t2.isVariable()) {
			subst.getSubstitution().put(t2.getFunction(), DSFactory.createTerm(t1));
			return subst;
		}
		// Different root symbols can never unify.
		if (!t1.getFunction().equals(t2.getFunction())) {
				throw new UnificationException("Clash!");
		}

		//Induction step
		if (t1.getSubterms() != null) {
			for (int i = 0; i < t1.getSubterms().size(); i++) {
				// A clash in any argument, or a merge conflict, ends the whole unification with an
				// exception.
				subst.merge(unify(t1.getSubterms().get(i),t2.getSubterms().get(i)));
			}
		}
		return subst;
	}

	
	
	/**
	 * Simple structural embedding test
	 * 
	 * @param embedded the term searched for
	 * @param container the term searched in
	 * @return true iff embedded is embedded structurally into container
	 */
	public static boolean termIsEmbedded( Term embedded, Term container ) {
		
		boolean isEmbedded = false;
		
		/*
		 * Iff there is a subterm that is structurally equal to embedded
		 */
		if (container.getSubterms() != null)
			for (Term subterm : container.getSubterms())
				isEmbedded = isEmbedded || termIsEmbedded(embedded, subterm);
		
		/*
		 * Test for structural equality (possibly recursive - if we want to 
		 * test structural embedding)
		 */
		if (isEmbedded == false) {
			// Otherwise try to match at the root: same symbol, and each argument embedded in the
			// argument at the same position.
			if (embedded.getFunction().equals(container.getFunction())) {
				isEmbedded = true;
				// A constant or variable only needs its name to match; the container must have at
				// least as many arguments as embedded.
				if (embedded.getSubterms() != null && embedded.getSubterms().size() > 0) {
					for (int subtermIndex = 0; subtermIndex < embedded.getSubterms().size(); subtermIndex++) {
						isEmbedded = isEmbedded 
								&& termIsEmbedded(embedded.getSubterms().get(subtermIndex), container.getSubterms().get(subtermIndex));
					}
				}
			}
		}
		return isEmbedded;
	}
}
