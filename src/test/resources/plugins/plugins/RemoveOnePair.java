/*
 * Plugin processor that turns a problem into a single new problem with one dependency pair fewer.
 */
package plugins;

import dranerix.datastructures.DependencyPairProblem;
import dranerix.datastructures.impl.DSFactory;

import java.util.HashSet;
import java.util.Set;

/** A processor of a user's jar: removes one pair per call. */
public class RemoveOnePair extends RemoveAllPairs {

	public Set<DependencyPairProblem> process(DependencyPairProblem problem) {
		DependencyPairProblem result = DSFactory.createDependencyPairProblem(problem);
		// Removes whichever pair the set's iterator yields first, so the problem must hold at
		// least one pair.
		result.getDependencyPairs().remove(result.getDependencyPairs().iterator().next());
		Set<DependencyPairProblem> results = new HashSet<DependencyPairProblem>();
		results.add(result);
		return results;
	}
}
