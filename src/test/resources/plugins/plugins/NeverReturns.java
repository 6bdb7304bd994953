package plugins;

import dranerix.datastructures.DependencyPairProblem;

import java.util.Set;

/** A processor of a user's jar that never returns. */
public class NeverReturns extends RemoveAllPairs {

	public Set<DependencyPairProblem> process(DependencyPairProblem problem) {
		while (true) {
			try {
				// Sleeps in steps and swallows interrupts, so an interrupt does not end the loop.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// keeps waiting
			}
		}
	}
}
