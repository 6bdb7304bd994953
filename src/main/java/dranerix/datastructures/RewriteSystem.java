/*
 * Declares what a context-sensitive rewrite system offers: access to its rules, strategy,
 * variables, defined symbols and signature, narrowing of a term, and in-place changes such as
 * reversing, filtering argument positions and removing context-sensitivity flags.
 */
package dranerix.datastructures;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface for context sensitive TRS
 */
public interface RewriteSystem extends Serializable {

	public void reverse();
	
	public List<Rule> getRules();

	public void setRules(List<Rule> rules);

	public Strategy getStrategy();

	public void setStrategy(Strategy strategy);

	public List<String> getVariables();

	public void setVariables(List<String> variables);

	public List<String> getDefinedFunctionSymbols();

	public List<Term> narrow(Term s);
	
	public Set<String> getSignature();
	
	public void filter(Map<String, List<Integer>> filtering);
	
	public boolean isConditional();
	
	public Set<Pair<String, Integer>> getAllFunctionSymbolsWithArity();
	
	public void removeContextSensitivityFlags();
	
}
