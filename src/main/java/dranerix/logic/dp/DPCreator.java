/*
 * Turns a rewrite system into a dependency-pair problem. It chooses a fresh tuple symbol and marks
 * roots to build a pair from each left-hand side to each allowed subterm of the right-hand side
 * that has a defined root. It also adds pairs to the tuple symbol for variables that migrate into
 * replacing positions, then hide-pairs for forbidden subterms. Along the way it copies replacement
 * restrictions onto the marked symbols in the strategy of the input system, so that system is
 * modified. A separate static method computes the dependency graph's edges by unifying capped and
 * renamed terms.
 */
package dranerix.logic.dp;

import dranerix.datastructures.DependencyPairProblem;
import dranerix.datastructures.Pair;
import dranerix.datastructures.RewriteSystem;
import dranerix.datastructures.Rule;
import dranerix.datastructures.Term;
import dranerix.datastructures.UtilityFunctions;
import dranerix.datastructures.exceptions.UnificationException;
import dranerix.datastructures.impl.DSFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DPCreator {
	
	/**
	 * Creates a dependency pair problem for the TRS system sys.
	 * 
	 * @param sys The input TRS.
	 * @return The related dependency pair problem.
	 */
	public DependencyPairProblem createDependencyPairs(RewriteSystem sys) {
		
		// Appends T until the name is unused; with T and TT in the signature, for example, the
		// result is TTT.
		String tupleSymbol = "T";
		while (sys.getSignature().contains(tupleSymbol)) tupleSymbol = tupleSymbol + "T";
		// The new symbol gets an empty restriction list; this changes the input system's strategy.
		sys.getStrategy().addRestriction(tupleSymbol, new ArrayList<Integer>());

		Set<Rule> dPairs = new HashSet<Rule>();
		
		List<String> definedFunctionSymbols = sys.getDefinedFunctionSymbols();
		
		for (Rule rule : sys.getRules()) {
			
			Term newLhs = DSFactory.createTerm(rule.getLhs());
			// Marking is done on a copy, so the rule's own left-hand side stays unmarked.
			newLhs.markRoot();
			
			// The marked root inherits the restriction list of the unmarked symbol, but only if a
			// replacement map exists and has an entry for that symbol.
			if (sys.getStrategy().getReplacementMap() != null
				&&sys.getStrategy().getReplacementMap().get(rule.getLhs().getFunction()) != null) {
				sys.getStrategy().addRestriction(newLhs.getFunction(), sys.getStrategy().getReplacementMap().get(rule.getLhs().getFunction()));
			}
			
			for (Term t : rule.getRhs().getAllowedSubtermsWithRoot(definedFunctionSymbols)) {
				
				// The function name is read before markRoot, so the lookup below uses the unmarked
				// symbol.
				String funcT = t.getFunction();
				
				t.markRoot();
				dPairs.add(DSFactory.createRule(newLhs, t));
				
				if (sys.getStrategy().getReplacementMap() != null
						&&sys.getStrategy().getReplacementMap().get(funcT) != null) {
					sys.getStrategy().addRestriction(t.getFunction(), sys.getStrategy().getReplacementMap().get(funcT));
				}
			}
			
			// These variables are at replacing positions in the right-hand side but not in the
			// left-hand side; each one yields a pair from the marked left-hand side to the tuple
			// symbol applied to that variable.
			Set<String> migratingVariables = rule.getRhs().getReplacingVariables();
			migratingVariables.removeAll(rule.getLhs().getReplacingVariables());
			
			for (String var : migratingVariables) {
				Term migratingVariableTerm = DSFactory.createTerm(var, null, true, true);
				List<Term> subterms = new ArrayList<Term>();
				subterms.add(migratingVariableTerm);
				Term hidingRhs = DSFactory.createTerm(tupleSymbol, subterms, false, false);

				dPairs.add(DSFactory.createRule(newLhs, hidingRhs));
			}
			
		}
		
		// for Hide-DPs:
		// find all subterms of the right hand sides of the rules
		// that are in forbidden zones
		for (Rule r : sys.getRules()) {
			// The forbidden subterms are computed twice, and a null result skips the rule.
			if (r.getRhs().getAllForbiddenSubterms(false) != null) {
				for (Term subterm : r.getRhs().getAllForbiddenSubterms(false)) {
					// if the term has a defined function symbol create a corresponding
					// Hide-DP of the form T(subterm) -> f(...)
					if (definedFunctionSymbols.contains(subterm.getFunction())) {
						List<Term> subterms = new ArrayList<Term>();
						Term newSubterm = DSFactory.createTerm(subterm);
						newSubterm.setForbidden(true);
						subterms.add(newSubterm);
						Term newLhs = DSFactory.createTerm(tupleSymbol, subterms, false, false);
						Term newRhs = DSFactory.createTerm(subterm);
						newRhs.markRoot();
						
						if (sys.getStrategy().getReplacementMap() != null
								&&sys.getStrategy().getReplacementMap().get(subterm.getFunction()) != null) {
							sys.getStrategy().addRestriction(newRhs.getFunction(), sys.getStrategy().getReplacementMap().get(subterm.getFunction()));
						}

						dPairs.add(DSFactory.createRule(newLhs, newRhs));
					}
					// for each argument containing defined symbols or replacing variables
					// create a Hide-DP of the form T(f(x_1,...,x_n)) -> T(x_i)
					if (subterm.getSubterms() != null) {
						// Variable names are 1-based: argument index 0 becomes x_1.
						for (int i = 0; i < subterm.getSubterms().size(); i++) {
							Term subsubterm = subterm.getSubterms().get(i);
							Set<String> functions = subsubterm.getFunctions();
							functions.retainAll(definedFunctionSymbols);
							
							// An argument qualifies if it contains a defined symbol or a replacing
							// variable.
							if ((functions.size() > 0)
								|| (subsubterm.getReplacingVariables().size() > 0)) {
								List<Term> newLhsSubterms = new ArrayList<Term>();
								Term newLhsSubterm = DSFactory.createMostGeneralTerm(subterm.getFunction(), subterm.getSubterms().size(), sys.getStrategy().getReplacementMap().get(subterm.getFunction()));
								newLhsSubterm.setForbidden(true);
								newLhsSubterms.add(newLhsSubterm);
								Term newLhs = DSFactory.createTerm(tupleSymbol, newLhsSubterms, false, false);
								Term newRhsSubterm = DSFactory.createTerm("x_" + (i+1), null, true, true);
								List<Term> newRhsSubterms = new ArrayList<Term>();
								newRhsSubterms.add(newRhsSubterm);
								Term newRhs = DSFactory.createTerm(tupleSymbol, newRhsSubterms, false, false);
								dPairs.add(DSFactory.createRule(newLhs, newRhs));
							}
						}
					}
				}
			}	
		}
		
		// The problem gets a new rewrite system created from sys and a new set holding the
		// signature.
		DependencyPairProblem p = DSFactory.createDependencyPairProblem(dPairs, DSFactory.createRewriteSystem(sys), new HashSet<String>(sys.getSignature()));
		return p;
	}
	
	/** Creates the dependency graph for the THDP Problem "depPairs". */
	public static List<Pair<Rule, Rule>> createDependencyGraph(DependencyPairProblem depPairs) {
		Set<String> hiddenSymbols = depPairs.getHiddenSymbols();
		List<Pair<Rule, Rule>> edges = new ArrayList<Pair<Rule, Rule>>();
		// Every ordered pair is tested, including a pair with itself; the edge (p, q) means the
		// right-hand side of p can be followed by the left-hand side of q.
		for (Rule depPair : depPairs.getDependencyPairs()) {
			for (Rule depPair2 : depPairs.getDependencyPairs()) {
				try {
					Term lhs = DSFactory.createTerm(depPair2.getLhs());
					Term rhs = DSFactory.createTerm(depPair.getRhs());
					// just make sure that variable do never clash, so that we can use
					// the simple direct unification routine
					// BUT: normal renaming is not enough, as terms below constructors
					// can equal!
					lhs.ren("x");
					// Capping both renamed sides with the defined symbols approximates reduction
					// below the root before unification.
					lhs.cap("x", depPairs.getRewriteSystem().getDefinedFunctionSymbols());
					rhs.ren("y");
					rhs.cap("y", depPairs.getRewriteSystem().getDefinedFunctionSymbols());
					// If the capped right-hand side is a variable, no unification is done; the
					// edge exists only when the demarked root of q is a hidden symbol.
					if (rhs.isVariable()) {
						lhs.demarkRoot();
						if (hiddenSymbols.contains(lhs.getFunction())) {
							edges.add(new Pair<Rule, Rule>(depPair, depPair2));
						}
					}
					else {
						// Otherwise the edge exists exactly when unification succeeds; a failure
						// is caught and adds nothing.
						UtilityFunctions.unify(lhs, rhs);
						edges.add(new Pair<Rule, Rule>(depPair, depPair2));
					}
				} catch (UnificationException e) {
				}
			}
		}
		// The order of the edges follows set iteration, and there are at most n² of them for n
		// pairs.
		return edges;
	}
}
