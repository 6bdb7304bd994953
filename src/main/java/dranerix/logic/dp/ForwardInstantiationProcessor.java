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
 * Replaces a dependency pair by its instances for each successor it can unify with, provided that
 * every successor allows it.
 */
public class ForwardInstantiationProcessor extends AbstractCSProcessor {

	private static final long serialVersionUID = -5982388829350781211L;

	/** the resulting output */
	private List<OutputElement> output = null;

	/** {@inheritDoc} */
	public Set<DependencyPairProblem> process(DependencyPairProblem prob) {

		// --------------------------------------
		// Applying the processor
		// --------------------------------------

		// prepare for output
		output = new ArrayList<OutputElement>();
		// The output is rebuilt on every call, so the problem is shown even when no pair is
		// instantiated.
		output.add(new OutputElement(DSFactory
				.createDependencyPairProblem(prob), "DEPENDENCY_PAIR_PROBLEM"));
		output.add(new OutputElement(null, "SEPARATOR"));

		// sets of rules to keep track of the changes
		Set<Rule> removeRules = new HashSet<Rule>();
		Set<Rule> addRules = new HashSet<Rule>();

		// iterate over all dependency pairs
		for (Rule r : prob.getDependencyPairs()) {

			// if non-replacing variables of the left hand side occur as
			// replacing variables of the right hand side, we cannot apply the
			// instantiation processor
			Set<String> forbiddenVariablesLhs = r.getLhs()
					.getNonReplacingVariables();
			// retainAll changes the set returned by getNonReplacingVariables, so this must stay a
			// set of its own and not a shared view.
			forbiddenVariablesLhs.retainAll(r.getRhs().getReplacingVariables());
			if (!forbiddenVariablesLhs.isEmpty()) {
				continue;
			}

			// find all potential successors for the dependency pair r w.r.t.
			// the current dependency pair problem prob, i.e., compute those
			// dependency pairs having the same root symbol as the right hand
			// side of r
			Set<Rule> successors = getRuleWithLeftHandSideRootedBy(r.getRhs()
					.getFunction(), prob.getDependencyPairs());

			// if there is a rule, on which no instantiation is possible, the
			// instantiation processor cannot be applied
			boolean instantiationPossible = true;
			// An empty successor set leaves instantiationPossible true, so the pair is still
			// replaced, by no instances.
			for (Rule successor : successors) {
				// rename dependency pair
				Term lhsCapRen = DSFactory.createTerm(successor.getLhs());
				Term rhsCapRen = DSFactory.createTerm(r.getRhs());
				// Different prefixes keep the variables of the two capped terms apart before they
				// are unified.
				lhsCapRen.ren("x"); // we start all variable names with "x" as the
									// right hand sides start with "y"
				lhsCapRen.cap("x", prob.getRewriteSystem()
						.getDefinedFunctionSymbols());
				rhsCapRen.ren("y");
				rhsCapRen.cap("y", prob.getRewriteSystem()
						.getDefinedFunctionSymbols());

				// This first unify is only a test of the capped terms; its result is not used.
				try {
					// try to unify
					UtilityFunctions.unify(lhsCapRen, rhsCapRen);
				} catch (UnificationException e) {
					instantiationPossible = false;
					break;
				}

				// rename dependency pair
				Term lhs = DSFactory.createTerm(successor.getLhs());
				Term rhs = DSFactory.createTerm(r.getRhs());
				// Variables of rhs are renamed until the two terms share none, so unify does not
				// link unrelated variables of the same name.
				while (!Collections.disjoint(lhs.getVariables(), rhs
						.getVariables())) {
					rhs.renameVariables();
				}
				lhs.demarkVariables();

				// check if the right hand side of the current dependency pair
				// and the left hand side of the successor can be instantiated
				// on each other:
				// 1) find the unifier
				try {
					Substitution subst = UtilityFunctions.unify(lhs, rhs);

					// 2) check that each variable of the right hand side
					// instantiated by subst is embedded in a constructor context
					boolean contextsOK = true;
					// Every variable of the right-hand side bound by the unifier has to be under
					// constructors only; one failure stops this successor and the whole pair.
					for (String var : subst.getSubstitution().keySet()) {
						// ignore the variables not occurring in the right hand
						// side
						if (!rhs.containsVariable(var))
							continue;
						if (!rhs.hasConstructorContext(var, prob
								.getRewriteSystem().getDefinedFunctionSymbols())) {
							contextsOK = false;
							break;
						}
					}

					if (!contextsOK) {
						// the instantiation can not be applied
						instantiationPossible = false;
						break;
					}
				} catch (UnificationException e) {
					// terms can't be unified thus there is no instantiation, no
					// changes here
					instantiationPossible = false;
					break;
				}
			}

			// dependency pairs without variables on the left hand side are
			// not instantiated
			if (!instantiationPossible || r.getLhs().getVariables().isEmpty()) {
				continue;
			}

			output.add(new OutputElement("Instantiation", "HEADLINE3"));

			// print explanation
			List<Object> paragraphTokens = new ArrayList<Object>();
			paragraphTokens.add("For all potential successors");
			paragraphTokens.add(DSFactory.createRule(
					DSFactory.createTerm("l"), DSFactory.createTerm("r")));
			paragraphTokens.add("of the rule");
			paragraphTokens.add(r);
			paragraphTokens
					.add("on dependency pair chains it holds that:");
			output.add(new OutputElement(paragraphTokens,
					"STYLED_PARAGRAPH"));

			// create list
			List<String> listElements = new ArrayList<String>();
			listElements.add(r.getRhs().toString() + " matches l,");
			listElements
					.add("all variables of "
							+ r.getRhs().toString()
							+ " are embedded in constructor contexts, i.e., each subterm of "
							+ r.getRhs()
							+ " containing a variable is rooted by a constructor symbol.");
			output.add(new OutputElement(listElements, "UNORDERED_LIST"));

			// create explanations
			paragraphTokens = new ArrayList<Object>();
			paragraphTokens.add("Thus,");
			paragraphTokens.add(r);
			paragraphTokens
					.add("is replaced by instances determined through the above matching. These instances are:");
			output.add(new OutputElement(paragraphTokens,
					"STYLED_PARAGRAPH"));

			// remove current dependency pair
			removeRules.add(r);

			// build the new rules, one instance for each unifiable successor
			Set<Rule> newRules = new HashSet<Rule>();
			// Unlike the check above, lhs is renamed here, so the unifier binds the variables of
			// r, which are then applied to both sides of r.
			for (Rule successor : successors) {
				Term lhs = DSFactory.createTerm(successor.getLhs());
				Term rhs = DSFactory.createTerm(r.getRhs());
				while (!Collections.disjoint(lhs.getVariables(), rhs
						.getVariables())) {
					lhs.renameVariables();
				}
				try {
					Substitution subst = UtilityFunctions.unify(lhs, rhs);
					Term newRuleLhs = DSFactory.createTerm(r.getLhs());
					Term newRuleRhs = DSFactory.createTerm(r.getRhs());

					// instantiate
					newRuleLhs.instantiate(subst);
					newRuleRhs.instantiate(subst);

					Rule newRule = DSFactory.createRule(newRuleLhs,
							newRuleRhs);
					addRules.add(newRule);
					newRules.add(newRule);
				} catch (UnificationException e) {
					// no instance for this successor
				}
			}

			// create table consisting of a serious of rules
			output.add(new OutputElement(newRules, "TABLE_LIST"));
		}
		// --------------------------------------
		// END applying processor
		// --------------------------------------

		if (!removeRules.isEmpty()) {
			// reset the output elements of the NarrowingProcessor
			ForwardNarrowingProcessor.counter = 0;
		}

		// --------------------------------------
		// Creating new dependency pair problem
		// --------------------------------------

		// create result set
		Set<DependencyPairProblem> newProbs = new HashSet<DependencyPairProblem>();

		// create initial new problem
		DependencyPairProblem newProb = DSFactory
				.createDependencyPairProblem(prob);

		// change the set of dependency pairs accordingly
		newProb.getDependencyPairs().removeAll(removeRules);
		// Pairs are removed before instances are added, so an instance equal to a removed pair
		// stays in the problem.
		newProb.getDependencyPairs().addAll(addRules);

		// add newProb to result set
		newProbs.add(newProb);
		// --------------------------------------
		// END Creating new dependency pair problem
		// --------------------------------------

		return newProbs;
	}

	/**
	 * Finds all rules, such that the left hand side of a rule is rooted by the
	 * given function symbol.
	 * 
	 * @param function
	 *            -- The function symbol.
	 * @param rules
	 *            -- The set of rules to search in.
	 * @return The set of all found rules.
	 */
	private Set<Rule> getRuleWithLeftHandSideRootedBy(String function,
			Set<Rule> rules) {
		Set<Rule> rs = new HashSet<Rule>();
		for (Rule r : rules) {
			if (r.getLhs().getFunction().equals(function)) {
				rs.add(r);
			}
		}
		return rs;
	}

	/** {@inheritDoc} */
	public List<OutputElement> getOutput() {
		return output;
	}

	/** {@inheritDoc} */
	public boolean isComplete() {
		return true;
	}
}
