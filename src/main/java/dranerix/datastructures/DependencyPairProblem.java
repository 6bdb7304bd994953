package dranerix.datastructures;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dependency pair problem interface (an encapsulation of a list of dependency pairs, a context sensitive rewrite problem and the symbols of an original system)
 */
public interface DependencyPairProblem extends Serializable {

	/**
	 * Dependency pairs are kept as a set, so equal pairs are stored only once.
	 */
	public abstract Set<Rule> getDependencyPairs();

	public abstract void setDependencyPairs(Set<Rule> dependencyPairs);

	public abstract RewriteSystem getRewriteSystem();

	public abstract void setRewriteSystem(RewriteSystem rewriteSystem);

	public abstract Set<String> getHiddenSymbols();

	public abstract Set<String> getSignature();

	public abstract void setSignature(Set<String> signature);

	public abstract Set<String> getDependencyPairSymbols();
	
	/**
	 * Applies an argument filtering, given as positions per function symbol, to the pairs and to
	 * the rewrite system.
	 */
	public abstract void filter(Map<String, List<Integer>> filtering);
	
}
