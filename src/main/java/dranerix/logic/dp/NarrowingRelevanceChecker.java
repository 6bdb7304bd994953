package dranerix.logic.dp;

import dranerix.datastructures.DependencyPairProblem;
import dranerix.datastructures.Term;

import java.io.Serializable;

/**
 * Implementations decide whether a narrowed term is kept as a new dependency pair; a false result
 * drops it.
 */
public interface NarrowingRelevanceChecker extends Serializable {

	/**
	 * Checks if a given narrowing is relevant for the given problem.
	 * 
	 * @param narrowing
	 *            the given narrowing
	 * @param prob
	 *            the given dependency pair problem
	 * @return true, if the given narrowing is relevant, false otherwise
	 */
	public abstract boolean narrowingIsRelevant(Term narrowing,
			DependencyPairProblem prob);

}
