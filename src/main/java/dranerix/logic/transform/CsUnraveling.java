package dranerix.logic.transform;

import dranerix.datastructures.Pair;
import dranerix.datastructures.RewriteSystem;
import dranerix.datastructures.Rule;
import dranerix.datastructures.Strategy;
import dranerix.datastructures.Term;
import dranerix.datastructures.impl.DSFactory;
import dranerix.transform.TrsToTrsTransformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/*
 * This implements the unraveling of conditional term rewriting systems into a
 * context sensitive term rewriting system U(R).
 */
public class CsUnraveling implements TrsToTrsTransformation {

    /* singleton */
    private static CsUnraveling instance = null;

	/**
	 * Each conditional rule l -> r <= s1->t1,...,sn->tn with index i becomes a chain of rules. l
	 * -> Ui1(s1, vars(l)) starts it, Uik(tk, ...) -> Ui(k+1)(s(k+1), ..., new vars of tk)
	 * continues it, and Uin(tn, ...) -> r ends it. For n=1 there are two rules. Names are built as
	 * "U"+i+k, so for instance i=1,k=11 and i=11,k=1 both give "U111".
	 */
	@Override
	public RewriteSystem transform(RewriteSystem trs) {
		RewriteSystem ucsR = DSFactory.createRewriteSystem();
		ucsR.setVariables(trs.getVariables());
		Strategy strat = trs.getStrategy();
		// A context-sensitive strategy is kept or forced, because the result relies on a
		// replacement map. A copy is kept, so the input's own map stays as it is.
		if (strat.getType()==Strategy.CONTEXTSENSITIVE) {
			ucsR.setStrategy(DSFactory.createStrategy(strat));
		} else {
			ucsR.setStrategy(DSFactory.createStrategy(Strategy.CONTEXTSENSITIVE));
		}
		List<Rule> rules = trs.getRules();
		List<Rule> newRules = new ArrayList<Rule>();
		for (int i=0; i < rules.size(); i++) {
			Rule currRule = rules.get(i);
			if (currRule.isConditional()) {
				Term currUTerm = null;
				List<Term> rhs1stRuleArgs = new ArrayList<Term>();
				rhs1stRuleArgs.add(currRule.getConditions().get(0).getLhs());
				for (String variable: currRule.getLhs().getVariables()) {
					// Each lhs variable is passed along so that later conditions and the final rhs
					// can use it.
					rhs1stRuleArgs.add(DSFactory.createTerm(variable, null, true, true));
				}
				Term rhs1stRule = DSFactory.createTerm("U"+i+"1", rhs1stRuleArgs, false);
				currUTerm = rhs1stRule;
				Rule firstRule = DSFactory.createRule(currRule.getLhs(), rhs1stRule);
				newRules.add(firstRule);
				for(int j=0; j<currRule.getConditions().size()-1; j++) {
					Rule cond = currRule.getConditions().get(j);
					Rule succCond = currRule.getConditions().get(j+1);
					List<Term> newLhsArgs = new ArrayList<Term>(currUTerm.getSubterms());
					// replace first arg by rhs of current condition
					newLhsArgs.set(0, cond.getRhs());
					Term newLhs = DSFactory.createTerm("U"+i+(j+1), newLhsArgs, false);
					List<Term> newRhsArgs = new ArrayList<Term>(currUTerm.getSubterms());
					newRhsArgs.set(0, succCond.getLhs());
					Set<String> newVariables = cond.getRhs().getVariables();
					// Only variables first bound by t_j are appended, so argument lists grow along
					// the chain.
					newVariables.removeAll(currUTerm.getVariables());
					for(String newVariable: newVariables) {
						newRhsArgs.add(DSFactory.createTerm(newVariable, null, true, true));
					}
					Term newRhs = DSFactory.createTerm("U"+i+(j+2), newRhsArgs, false);
					currUTerm = newRhs;
					newRules.add(DSFactory.createRule(newLhs, newRhs));
				}
				Rule lastCond = currRule.getConditions().get(currRule.getConditions().size()-1);
				List<Term> newLhsArgs = new ArrayList<Term>(currUTerm.getSubterms());
				// replace first arg by rhs of current (= last) condition
				newLhsArgs.set(0, lastCond.getRhs());
				Term newLhs = DSFactory.createTerm("U"+i+(currRule.getConditions().size()), newLhsArgs, false);
				newRules.add(DSFactory.createRule(newLhs, currRule.getRhs()));
			} else {
				newRules.add(currRule);
			}
		}
		for (Rule r: newRules) {
			for(Pair<String, Integer> func: r.getLhs().getAllFunctionSymbolsWithArity()) {
				// Any symbol starting with "U" is treated as a generated one, including original
				// symbols with that prefix. Only argument 1, the condition being evaluated, is
				// replacing.
				if (func.getFirst().startsWith("U")) {
					// 1st arg of U-function is replacing (= replacing[U][1])
					List<Integer> oneList = new ArrayList<Integer>();
					oneList.add(1);
					ucsR.getStrategy().getReplacementMap().put(func.getFirst(), oneList);
					
				} else {
					// Other symbols are replacing at every position 1..arity, unless the input
					// strategy's map already holds an entry for them.
					ucsR.getStrategy().getReplacementMap().putIfAbsent(func.getFirst(), createList1ToN(func.getSecond()));
				}
			}
			for(Pair<String, Integer> func: r.getRhs().getAllFunctionSymbolsWithArity()) {
				if (func.getFirst().startsWith("U")) {
					// 1st arg of U-function is replacing (= replacing[U][1])
					List<Integer> oneList = new ArrayList<Integer>();
					oneList.add(1);
					ucsR.getStrategy().getReplacementMap().put(func.getFirst(), oneList);
					
				} else {
					ucsR.getStrategy().getReplacementMap().putIfAbsent(func.getFirst(), createList1ToN(func.getSecond()));
				}
			}
		}
		ucsR.setRules(newRules);
		// The unraveled rules, the terms of the conditions included, carry the marks of the final
		// replacement map.
		for (Rule r: newRules) {
			r.getLhs().markForbiddenTerms(ucsR.getStrategy().getReplacementMap());
			r.getRhs().markForbiddenTerms(ucsR.getStrategy().getReplacementMap());
		}
		return ucsR;
	}
	
	/**
	 * For example, n=3 gives [1,2,3], and n=0 gives an empty list.
	 */
	private List<Integer> createList1ToN(int n) {
		List<Integer> list = new ArrayList<Integer>();
		for(int i=1; i<=n; i++) {
			list.add(i);
		}
		return list;
	}
	
	/**
	 * Get the instance
	 * @return csUnravelingInstance
	 */
	public synchronized static CsUnraveling getInstance() {
		if (instance == null) {
			instance = new CsUnraveling();
		}
		return instance;
	}
}
