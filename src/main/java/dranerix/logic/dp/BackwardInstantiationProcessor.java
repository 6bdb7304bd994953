/*
 * For every dependency pair that passes an admissibility check, gathers the pairs whose right-hand
 * side has the same root as its left-hand side and treats them as potential predecessors. If each
 * predecessor unifies with the left-hand side, both after capping and after renaming, and every
 * unifier keeps the left-hand side's variables under constructor contexts, the pair is replaced by
 * its instances under each predecessor's unifier. Changes are collected across the whole loop and
 * applied only to a copy of the problem. Each call to process rebuilds the report that getOutput
 * returns.
 */
package dranerix.logic.dp;

import dranerix.datastructures.DependencyPairProblem;
import dranerix.datastructures.Rule;
import dranerix.datastructures.Substitution;
import dranerix.datastructures.Term;
import dranerix.datastructures.UtilityFunctions;
import dranerix.datastructures.exceptions.UnificationException;
import dranerix.datastructures.impl.DSFactory;
import dranerix.dpProcessor.AbstractCSProcessor;
import dranerix.output.OutputElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of an instantiation processor. A dependency pair
 * is replaced by its instances determined by matching its left-hand side
 * against the right-hand sides of its potential predecessors.
 * (See Backward Instantiation)
 */
public class BackwardInstantiationProcessor extends AbstractCSProcessor {

	private static final long serialVersionUID = 4876017067077579270L;
	
	/**
	 * Null until the first call to process, then replaced by each call.
	 */
	private List<OutputElement> output = null;

	public boolean isComplete() {
		return true;
	}

	public Set<DependencyPairProblem> process(DependencyPairProblem prob) {
		output = new ArrayList<OutputElement>();
		// The report starts with a problem created from the input, not the input object itself.
		output.add(new OutputElement(DSFactory.createDependencyPairProblem(prob), "DEPENDENCY_PAIR_PROBLEM"));
		output.add(new OutputElement(null, "SEPARATOR"));
		
		// Removals and additions are applied to a copy only at the end, so the set being iterated
		// is never changed during the loop.
		Set<Rule> removeRules = new HashSet<Rule>();
		Set<Rule> addRules = new HashSet<Rule>();

		// consider each dependency pair
		for (Rule r : prob.getDependencyPairs()) {

			// check admissibility
    	    Set<String> forbiddenVariablesRhs = r.getRhs().getNonReplacingVariables();
    	    // What remains are the variables that sit at a non-replacing position of the
    	    // right-hand side but a replacing position of the left-hand side; any such variable
    	    // makes the pair inadmissible, and it is skipped.
    	    forbiddenVariablesRhs.retainAll(r.getLhs().getReplacingVariables());

    	    if (!forbiddenVariablesRhs.isEmpty()) {
    	    	continue;
        	}

    	    // get potential predecessors of rule r
			Set<Rule> predecessors = getRuleWithRightHandSideRootedBy(r.getLhs().getFunction(), prob.getDependencyPairs());

			// Starts true, so a pair with no predecessors at all passes; it is then removed and
			// gets no instances.
			boolean predecessorsFound = true;
			for (Rule predecessor : predecessors) {

				// check for unification of lhs and rhs root with capped terms
				Term lhsCapRen = DSFactory.createTerm(r.getLhs());
				Term rhsCapRen = DSFactory.createTerm(predecessor.getRhs());

				// rename both terms such that they are disjoint
				lhsCapRen.ren("x");
				// Capping both renamed copies with the defined symbols gives a coarse test: if
				// even these fail to unify, the break below leaves the flag false and the pair is
				// kept unchanged.
				lhsCapRen.cap("x", prob.getRewriteSystem().getDefinedFunctionSymbols());
				rhsCapRen.ren("y");
				rhsCapRen.cap("y", prob.getRewriteSystem().getDefinedFunctionSymbols());

				try {
					UtilityFunctions.unify(lhsCapRen, rhsCapRen);
				} catch (UnificationException e1) {
					predecessorsFound = false;
					break;
				}

				// unify rhs of predecessor (demarked) with left-hand side of rule (!)
				Term lhs = DSFactory.createTerm(r.getLhs());
				Term rhs = DSFactory.createTerm(predecessor.getRhs());
				// Unification here does no renaming of its own, so the predecessor's variables are
				// renamed until they are disjoint from the pair's variables.
				while (!Collections.disjoint(lhs.getVariables(), rhs.getVariables())) {
		        	rhs.renameVariables();
				}
				// Only this check demarks the right-hand side; the instance loop below unifies
				// without demarking.
				rhs.demarkVariables();

				try {
					Substitution subst = UtilityFunctions.unify(lhs, rhs);

					// The first bound variable of the left-hand side that is not under a
					// constructor context clears the flag; the break leaves only this variable
					// loop, but the flag stays false.
					for (String var : subst.getSubstitution().keySet()) {
						if (lhs.containsVariable(var)
							&& !lhs.hasConstructorContext(var, prob.getRewriteSystem().getDefinedFunctionSymbols())) {
							// a variable is not embedded in a constructor context,
							// so the rule is not instantiated
							predecessorsFound = false;
							break;
						}
					}
				} catch (UnificationException e) {
					predecessorsFound = false;
					break;
				}
			}

			// A ground left-hand side is left alone, because no substitution can change it.
			if (predecessorsFound && !r.getLhs().getVariables().isEmpty()) {
				output.add(new OutputElement("Instantiation", "HEADLINE3"));

				List<Object> paragraphTokens = new ArrayList<Object>();
				paragraphTokens.add("For all potential predecessors");
				paragraphTokens.add(DSFactory.createRule(DSFactory.createTerm("l"), DSFactory.createTerm("r")));
				paragraphTokens.add("of the rule");
				paragraphTokens.add(r);
				paragraphTokens.add("on dependency pair chains it holds that:");
				output.add(new OutputElement(paragraphTokens, "STYLED_PARAGRAPH"));
				
				List<String> listElements = new ArrayList<String>();
				listElements.add(r.getLhs().toString() + " matches r,");
				listElements.add("all variables of " + r.getLhs().toString() + " are embedded in constructor contexts," +
								 " i.e., each subterm of " + r.getLhs() + ", containing a variable is rooted by a constructor symbol.");
				output.add(new OutputElement(listElements, "UNORDERED_LIST"));
				
				paragraphTokens = new ArrayList<Object>();
				paragraphTokens.add("Thus,");
				paragraphTokens.add(r);
				paragraphTokens.add("is replaced by instances determined through the above matching. These instances are:");
				output.add(new OutputElement(paragraphTokens, "STYLED_PARAGRAPH"));
				
				// The pair is removed even if no predecessor yields an instance below.
				removeRules.add(r);

				Set<Rule> newRules = new HashSet<Rule>();
				for (Rule predecessor : predecessors) {
					Term lhs = DSFactory.createTerm(r.getLhs());
					Term rhs = DSFactory.createTerm(predecessor.getRhs());
					// Fresh copies are made for each predecessor, so every unifier is computed
					// independently of the others.
					while (!Collections.disjoint(lhs.getVariables(), rhs.getVariables())) {
			        	rhs.renameVariables();
					}
					try {
						// A predecessor whose right-hand side fails to unify here adds no instance
						// and is skipped silently.
						Substitution subst = UtilityFunctions.unify(lhs, rhs);

						Term newRuleLhs = DSFactory.createTerm(r.getLhs());
						Term newRuleRhs = DSFactory.createTerm(r.getRhs());
						// Both sides use the same substitution, so variables shared between them
						// stay consistent.
						newRuleLhs.instantiate(subst);
						newRuleRhs.instantiate(subst);

						Rule newRule = DSFactory.createRule(newRuleLhs, newRuleRhs);
						// Because addRules is a set, equal instances from several predecessors or
						// pairs are kept only once.
						addRules.add(newRule);
						newRules.add(newRule);
					} catch (UnificationException e) {
					}
				}
				output.add(new OutputElement(newRules, "TABLE_LIST"));
			}

		}
		
		// Any removal means the problem changed, so the static counter shared by all
		// ForwardNarrowingProcessor instances is reset to zero.
		if (!removeRules.isEmpty()) {
			// the problem has changed, count again...
			ForwardNarrowingProcessor.counter = 0;
		}
		
		// construct the new problem
		Set<DependencyPairProblem> newProbs = new HashSet<DependencyPairProblem>();
		DependencyPairProblem newProb = DSFactory.createDependencyPairProblem(prob);
		// Removal runs before addition, so an instance equal to a removed pair survives.
		newProb.getDependencyPairs().removeAll(removeRules);
		newProb.getDependencyPairs().addAll(addRules);
		newProbs.add(newProb);
		// A single problem is always returned, even when nothing was replaced.
		return newProbs;
	}


	/**
	 * Compares the root symbol of each right-hand side by equals; the result is a HashSet, so the
	 * order in which predecessors are visited is not fixed.
	 */
	private Set<Rule> getRuleWithRightHandSideRootedBy(String function, Set<Rule> rules) {
		Set<Rule> rs = new HashSet<Rule>();
		for (Rule r : rules) {
			if (r.getRhs().getFunction().equals(function)) {
				rs.add(r);
			}
		}
		return rs;
	}
	
	public List<OutputElement> getOutput() {
		return output;
	}
	
}
