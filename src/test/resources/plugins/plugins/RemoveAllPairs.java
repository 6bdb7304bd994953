/*
 * Processor that answers each problem with a single problem whose pairs have all been cleared, and
 * records one paragraph of output per call. NeverReturns extends it.
 */
package plugins;

import dranerix.datastructures.DependencyPairProblem;
import dranerix.datastructures.impl.DSFactory;
import dranerix.dpProcessor.DPProcessor;
import dranerix.output.OutputElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A processor of a user's jar: removes every pair. */
public class RemoveAllPairs implements DPProcessor {

	/**
	 * Grows by one element with each call to process; freeResources does not clear it.
	 */
	private final List<OutputElement> output = new ArrayList<OutputElement>();

	public Set<DependencyPairProblem> process(DependencyPairProblem problem) {
		// The pairs are cleared on the problem the factory creates from the input.
		DependencyPairProblem result = DSFactory.createDependencyPairProblem(problem);
		result.getDependencyPairs().clear();
		output.add(new OutputElement("All pairs removed.", OutputElement.PARAGRAPH));
		Set<DependencyPairProblem> results = new HashSet<DependencyPairProblem>();
		results.add(result);
		return results;
	}

	public List<OutputElement> getOutput() {
		return output;
	}

	public void freeResources() {
	}

	/**
	 * Reports the processor as complete.
	 */
	public boolean isComplete() {
		return true;
	}
}
