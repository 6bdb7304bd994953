package dranerix.logic.dp;

import dranerix.datastructures.DependencyPairProblem;
import dranerix.datastructures.Pair;
import dranerix.datastructures.Rule;
import dranerix.datastructures.Strategy;
import dranerix.datastructures.impl.DSFactory;
import dranerix.dpProcessor.AbstractCSProcessor;
import dranerix.output.OutputElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reduction pair processor. This Processor removes the dependency pairs which
 * are strictly ordered using an lpo, taking one argument filtering at a time.
 */
public class ReductionPairProcessorSimple1 extends AbstractCSProcessor {

    private static final long serialVersionUID = 5183768877133168481L;

    /**
     * A filtering is tried in full, over every DP, or skipped. A DP goes into removableDPs only
     * when every usable rule of the filtered system can also be oriented under the same lpo
     * precedence.
     */
    public Set<DependencyPairProblem> process(DependencyPairProblem prob) {

        Set<Pair<String, Integer>> dpPairsFunctionSymbols = new HashSet<Pair<String, Integer>>();
        // taking all possible const signature
        for (Rule r : prob.getDependencyPairs()) {
            dpPairsFunctionSymbols.addAll(r.getLhs()
                    .getAllFunctionSymbolsWithArity());
            dpPairsFunctionSymbols.addAll(r.getRhs()
                    .getAllFunctionSymbolsWithArity());
        }
        // Filterings range over every symbol and arity in the DPs, so their number grows with the
        // product of per-symbol choices.
        Set<Map<String, List<Integer>>> argumentFilterings = computeAllArgumentFilterings(new ArrayList<Pair<String, Integer>>(
                dpPairsFunctionSymbols));

        Set<Rule> removableDPs = new HashSet<Rule>();
        // foreach filtering
l1:     for (Map<String, List<Integer>> filtering : argumentFilterings) {
            DependencyPairProblem filteredProblem = DSFactory
                    .createDependencyPairProblem(prob); // new problem filtered
            filteredProblem.filter(filtering);
            Set<Rule> strictlyOrderedDpPairs = new HashSet<Rule>();
            // The precedence built so far is threaded through every lpoOrient call. An orientation
            // is only valid if it fits the constraints already collected for this filtering.
            Set<List<String>> ordering = new HashSet<List<String>>();
            // try to orient the rules
            for (Rule r : prob.getDependencyPairs()) {
                Rule filteredRule = DSFactory.createRule(r);
                filteredRule.filter(filtering);
                try {
                    // skip rules with l = r
                    if (filteredRule.getLhs().equals(filteredRule.getRhs()))
                        continue;
                    // Any exception from lpoOrient counts as "not orientable" and drops this whole
                    // filtering.
                    ordering = lpoOrient(filteredRule, ordering);
                    // save rule
                    strictlyOrderedDpPairs.add(r);
                } catch (Exception e) {
                    continue l1;
                }
            }
            // now we know if the filtered rules can be oriented strict
            if (!strictlyOrderedDpPairs.isEmpty()) {
                // The precedence of the pairs alone, so that each try on the usable rules below
                // starts from it.
                Set<List<String>> dpOrdering = new HashSet<List<String>>();
                for (List<String> chain : ordering) {
                    dpOrdering.add(new ArrayList<String>(chain));
                }
                // we found rules which can be strict oriented
                // now construct the filtered TRS
                Set<String> definedFunctions = getDefinedFunctions(prob
                        .getDependencyPairs(), prob.getRewriteSystem()
                        .getDefinedFunctionSymbols());
                // Usable rules are computed from a copy of the rewrite system.
                Set<Rule> useableRules = computeUseableRules(DSFactory
                        .createRewriteSystem(prob.getRewriteSystem()),
                        definedFunctions);
                // On a context-sensitive problem whose pairs or usable rules are not strongly
                // conservative, the generalized usable rules replace the plain ones.
                boolean stronglyConservative = true;
                if (prob.getRewriteSystem().getStrategy().getType() == Strategy.CONTEXTSENSITIVE) {
                    for (Rule r : prob.getDependencyPairs()) {
                        stronglyConservative = stronglyConservative && isStronglyConservative(r);
                    }
                    for (Rule r : useableRules) {
                        stronglyConservative = stronglyConservative && isStronglyConservative(r);
                    }
                    if (!stronglyConservative) {
                        definedFunctions.addAll(getDefinedFunctions(prob.getRewriteSystem().getRules(),
                                prob.getRewriteSystem().getDefinedFunctionSymbols()));
                        definedFunctions.addAll(getForbiddenFunctions(prob.getDependencyPairs()));
                        useableRules = computeGeneralizedUseableRules(DSFactory
                                .createRewriteSystem(prob.getRewriteSystem()), definedFunctions);
                    }
                }
                // now orient the TRS artefacts
                boolean isOrientable = true;
                odtrs: for (Rule r : useableRules) {
                    Rule filteredRule = DSFactory.createRule(r);
                    filteredRule.filter(filtering);
                    try {
                        if (filteredRule.getLhs().equals(
                                filteredRule.getRhs())) {
                            // skip this rule
                            continue;
                        }
                        ordering = lpoOrient(filteredRule, ordering);
                    } catch (Exception e) {
                        // no orientation for this trs-rule exists
                        isOrientable = false;
                        break odtrs;
                    }
                }
                if (isOrientable) {
                    removableDPs.addAll(strictlyOrderedDpPairs);
                } else {
                    // compute all filters for used dp-constructors left from
                    // the actual constructor signature
                    Set<Pair<String, Integer>> notFilteredFunctions = new HashSet<Pair<String, Integer>>();
                    for (Rule r : useableRules) {
                        notFilteredFunctions.addAll(r.getLhs()
                                .getAllFunctionSymbolsWithArity());
                        notFilteredFunctions.addAll(r.getRhs()
                                .getAllFunctionSymbolsWithArity());
                    }
                    Set<Pair<String, Integer>> removeFunctions = new HashSet<Pair<String, Integer>>();
                    for (Pair<String, Integer> func : notFilteredFunctions) {
                        if (filtering.keySet().contains(func.getFirst()))
                            removeFunctions.add(func);
                    }
                    notFilteredFunctions.removeAll(removeFunctions);
                    // now compute filterings
                    Set<Map<String, List<Integer>>> trsArgumentFilterings = computeAllArgumentFilterings(new ArrayList<Pair<String, Integer>>(
                            notFilteredFunctions));
                    // apply each filtering
                    trs: for (Map<String, List<Integer>> trsFiltering : trsArgumentFilterings) {
                        ordering = new HashSet<List<String>>();
                        for (List<String> chain : dpOrdering) {
                            ordering.add(new ArrayList<String>(chain));
                        }
                        // try to orient the usable rules
                        for (Rule r : useableRules) {
                            Rule filteredRule = DSFactory.createRule(r);
                            // The DP filtering is applied first, then the extra one. Both hold at
                            // once.
                            filteredRule.filter(filtering);
                            filteredRule.filter(trsFiltering);
                            try {
                                if (filteredRule.getLhs().equals(
                                        filteredRule.getRhs())) {
                                    // skip this rule
                                    continue;
                                }
                                ordering = lpoOrient(filteredRule, ordering);
                            } catch (Exception e) {
                                // the next trsFiltering starts again from the pairs' precedence
                                continue trs; // this trsFiltering can not be
                                                // applied that way so try a
                                                // other trsFiltering
                            }
                        }
                        // save the removable rules because now all trs rules
                        // are oriented
                        removableDPs.addAll(strictlyOrderedDpPairs);
                        // stop once all DPs are removable, otherwise try the
                        // next filtering
                        if (removableDPs.equals(prob.getDependencyPairs())) {
                            break l1;
                        }
                        // The first working trsFiltering is enough; the next DP filtering follows.
                        continue l1;
                    }
                }
            }
        }

        if (removableDPs.isEmpty()) {
        }

        Set<DependencyPairProblem> newProbs = new HashSet<DependencyPairProblem>();
        DependencyPairProblem newProb = DSFactory
                .createDependencyPairProblem(prob);
        // remove this rules from the copy
        newProb.getDependencyPairs().removeAll(removableDPs);
        newProbs.add(newProb);
        return newProbs;
    }

    @Override
    public List<OutputElement> getOutput() {
        // No explanation output is produced.
        return null;
    }

    public boolean isComplete() {
        return true;
    }
}
