package dranerix.logic.dp;

import dranerix.datastructures.Pair;
import dranerix.datastructures.RewriteSystem;
import dranerix.datastructures.Substitution;
import dranerix.datastructures.Term;

import java.io.Serializable;
import java.util.Set;

/**
 * Checks if a term is in normal form with respect to a rewrite system.
 */
public class NarrowingNormalFormChecker implements Serializable {

	private static final long serialVersionUID = -6558961778657068983L;

	/**
	 * Checks if a given term narrowing is in normal form.
	 * 
	 * @param narrowing
	 *            which is checked
	 * @param sys
	 *            The rewrite system to consider.
	 * @return true, if the given term narrowing is in normal form, false
	 *         otherwise.
	 */
	public boolean narrowingIsNormalForm(Term narrowing, RewriteSystem sys) {
		Set<Pair<Term, Substitution>> narrowings = narrowing.narrow(sys, 1,
				false, sys.getStrategy());
		// A null result counts as no narrowing, so the term is treated as a normal form.
		if (narrowings != null && !narrowings.isEmpty()) {
			// found a narrowing, so the term is not in normal form
			return false;
		}

		return true;
	}

}
