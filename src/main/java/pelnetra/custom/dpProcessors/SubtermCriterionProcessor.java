/*
 * Implements the subterm criterion for dependency pair problems: it looks for a map from each
 * function symbol to one argument index under which every pair's chosen lhs argument either equals
 * its chosen rhs argument or passes isProperSubterm, and drops the pairs of the second kind.
 * process rejects pairs with no arguments, runs a backtracking search that starts from an empty
 * projection, and reports the projection and removed pairs to a shared output list. Failure of the
 * search is signalled by an exception, which leaves the returned problem with all its pairs.
 */
package pelnetra.custom.dpProcessors;

import dranerix.datastructures.DependencyPairProblem;
import dranerix.datastructures.Pair;
import dranerix.datastructures.Rule;
import dranerix.datastructures.Term;
import dranerix.datastructures.impl.DSFactory;
import dranerix.dpProcessor.DPProcessor;
import dranerix.output.OutputElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Dependency pair processor applying the subterm criterion: it searches for a
 * projection of the function symbols to argument positions under which all
 * dependency pairs are weakly decreasing, and removes those pairs that are
 * strictly decreasing.
 * </p>
 */
public class SubtermCriterionProcessor implements DPProcessor {
	
	private static final long serialVersionUID = 1152597585518912862L;

	/**
	 * Shared by all calls to process and never cleared here, so the output of successive problems
	 * accumulates in the one list that getOutput returns.
	 */
	private List<OutputElement> output = new ArrayList<OutputElement>();

	public Set<DependencyPairProblem> process(DependencyPairProblem prob) {
		
		// newProb is what every return path hands back; pairs are only ever removed from it, never
		// from prob.
		DependencyPairProblem newProb = DSFactory.createDependencyPairProblem(prob);
		
		Set<DependencyPairProblem> resultProbs = new HashSet<DependencyPairProblem>();
		
		// the processor is not applicable if some rule has an empty lhs or rhs
		for (Rule r : prob.getDependencyPairs()) {
			// The search indexes argument lists directly, so a pair whose lhs or rhs has a null or
			// empty argument list cannot be projected and the problem is returned as is.
			if (r.getLhs().getSubterms() == null ||
				r.getLhs().getSubterms().size() == 0) {
				resultProbs.add(newProb);
				return resultProbs;
			}
			if (r.getRhs().getSubterms() == null ||
				r.getRhs().getSubterms().size() == 0) {
				resultProbs.add(newProb);
				return resultProbs;
			}
		}
		
		Map<String, Integer> projection = new HashMap<String, Integer>();
		Set<Rule> obsoleteRules = null;
		Map<String, Integer> finalProjection = null;
		
		// Any exception means no single projection handles all pairs, so the processor gives up
		// rather than removing anything.
		try {
			Pair<Set<Rule>, Map<String, Integer>> result = 
				findStrictlyOrientableRulesByProjection(new ArrayList<Rule>(prob.getDependencyPairs()), projection, false);
			obsoleteRules = result.getFirst();
			finalProjection = result.getSecond();
		} catch (Exception e) {
			resultProbs.add(newProb);
			return resultProbs;
		}
		
		for (Rule r : obsoleteRules) {
		}
		
		// if strictly orientable rules exist
		if(!obsoleteRules.isEmpty())
		{		
			// output 
			output.add(new OutputElement(DSFactory.createDependencyPairProblem(prob), "DEPENDENCY_PAIR_PROBLEM"));
			output.add(new OutputElement(null, "SEPARATOR"));
			output.add(new OutputElement("Projection", "HEADLINE3"));
			output.add(new OutputElement("The following projection was used:", "PARAGRAPH"));
			List<String> projList = new ArrayList<String>();
			// Indices are kept 0-based but printed 1-based, so a symbol projected to index 1 is
			// shown as its argument 2.
			for (String function : finalProjection.keySet())
				projList.add("&pi; (" + function + "): " + (finalProjection.get(function)+1));
			output.add(new OutputElement(projList, "UNORDERED_LIST"));
			output.add(new OutputElement("Thus, the following dependency pairs are removed: ", "PARAGRAPH"));
			output.add(new OutputElement(obsoleteRules, "RULE_LIST"));
			
			//remove obsolete rules and return remaining rules as a new problem
			newProb.getDependencyPairs().removeAll(obsoleteRules);
			resultProbs.add(newProb);
			return resultProbs;
		}
		else
		{
			resultProbs.add(newProb);
			return resultProbs;
		}
	}
    	
	/**
	 * Handles the first rule and recurses on the rest with the extended projection, backtracking
	 * to the next index pair when a recursive call throws. oneStrict records that some earlier
	 * rule was already strictly decreasing. An empty rule list returns an empty set and empty map,
	 * which is why putAll on the returned map adds nothing at the bottom.
	 */
	private Pair<Set<Rule>, Map<String, Integer>> 
	findStrictlyOrientableRulesByProjection(List<Rule> rules, Map<String, Integer> projection, boolean oneStrict) throws Exception {
		
		Set<Rule> strictlyOrientableRules = new HashSet<Rule>();
		if (rules == null || rules.size() == 0)
			return new Pair<Set<Rule>, Map<String, Integer>>(strictlyOrientableRules, new HashMap<String, Integer>());

		// try every subterm of lhs
		Rule r = rules.get(0);
		for (int i=0; i<r.getLhs().getSubterms().size(); i++) {
			// A symbol already fixed by an earlier rule forces the same index here; the Integer is
			// unboxed for the comparison with i.
			if (projection.get(r.getLhs().getFunction()) != null &&
				projection.get(r.getLhs().getFunction()) != i)
				continue;
			for (int j=0; j<r.getRhs().getSubterms().size(); j++) {
				if (projection.get(r.getRhs().getFunction()) != null &&
						projection.get(r.getRhs().getFunction()) != j)
						continue;
				// A symbol has one projected index, so when lhs and rhs share a symbol only i
				// equal to j is consistent.
				if (r.getLhs().getFunction().equals(r.getRhs().getFunction())
					 && i != j) {
					continue;
				}
				Term lhsSt = DSFactory.createTerm(r.getLhs().getSubterms().get(i));
				Term rhsSt = DSFactory.createTerm(r.getRhs().getSubterms().get(j));
				
				// if lhs.subterm == rhs.subterm, project to these indices and proceed recursively
				if (lhsSt.equals(rhsSt)) {
					Map<String, Integer> newProj = new HashMap<String, Integer>(projection);
					newProj.put(r.getLhs().getFunction(), i);
					newProj.put(r.getRhs().getFunction(), j);
					List<Rule> recRules = new ArrayList<Rule>(rules);
					recRules.remove(0);
					Set<Rule> strictlyOrientableRulesRec = null; 
					try {
						Pair<Set<Rule>, Map<String, Integer>> recResult = 
							findStrictlyOrientableRulesByProjection(recRules, newProj, oneStrict);
						strictlyOrientableRulesRec = recResult.getFirst();
						newProj.putAll(recResult.getSecond());
					} catch (Exception e) {
						continue;
					}
					// An equal pair is accepted only if some rule is strict, here or deeper;
					// otherwise the loop keeps trying other indices. For F(x,s(y)) -> F(x,y)
					// alone, index 0 gives x and x with nothing strict, so index 1 is tried next.
					if (!strictlyOrientableRulesRec.isEmpty() || oneStrict) {
						strictlyOrientableRules.addAll(strictlyOrientableRulesRec);
						return new Pair<Set<Rule>, Map<String, Integer>>(strictlyOrientableRules, newProj);
					}				
				}
				// if rhs.subterm is a proper subterm of lhs.subterm, project to these indices and proceed recursively
				else if (lhsSt.isProperSubterm(rhsSt)) {
					Map<String, Integer> newProj = new HashMap<String, Integer>(projection);
					newProj.put(r.getLhs().getFunction(), i);
					newProj.put(r.getRhs().getFunction(), j);
					List<Rule> recRules = new ArrayList<Rule>(rules);
					recRules.remove(0);
					Set<Rule> strictlyOrientableRulesRec = null; 					
					try {
						Pair<Set<Rule>, Map<String, Integer>> recResult = 
							findStrictlyOrientableRulesByProjection(recRules, newProj, true);
						strictlyOrientableRulesRec = recResult.getFirst();
						newProj.putAll(recResult.getSecond());
					} catch (Exception e) {
						continue;
					}
					// if it works, add rule to strictly orientable ones
					strictlyOrientableRules.addAll(strictlyOrientableRulesRec);
					strictlyOrientableRules.add(DSFactory.createRule(r));
					return new Pair<Set<Rule>, Map<String, Integer>>(strictlyOrientableRules, newProj);					
				}
			}			
		}	
		// Reached when no index pair works for the first rule, which makes the caller try its next
		// choice.
		throw new Exception("Not orientable");
	}

	public void freeResources() {
	}

	public List<OutputElement> getOutput() {
		return output;
	}

	public boolean isComplete() {
		return true;
	}
}
