/*
 * Plugin processor that splits a problem into one new problem per dependency pair and supplies no
 * output text.
 */
package plugins;

import dranerix.datastructures.DependencyPairProblem;
import dranerix.datastructures.Rule;
import dranerix.datastructures.impl.DSFactory;
import dranerix.output.OutputElement;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A processor of a user's jar without output text: one problem for each pair. */
public class SplitPairs extends RemoveAllPairs {

	public Set<DependencyPairProblem> process(DependencyPairProblem problem) {
		Set<DependencyPairProblem> results = new HashSet<DependencyPairProblem>();
		// With no pairs the loop never runs and the returned set is empty.
		for (Rule pair : problem.getDependencyPairs()) {
			DependencyPairProblem result = DSFactory.createDependencyPairProblem(problem);
			// Clearing first leaves only this pair in the new problem.
			result.getDependencyPairs().clear();
			result.getDependencyPairs().add(pair);
			// Results go into a HashSet, so problems that compare equal are kept only once.
			results.add(result);
		}
		return results;
	}

	public List<OutputElement> getOutput() {
		return null;
	}
}
