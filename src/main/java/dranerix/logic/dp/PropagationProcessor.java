/*
 * Merges two dependency pairs r and r2 into the single pair lhs(r) -> rhs(r2) when rhs(r) equals
 * lhs(r2) and no other pair can chain out of r or into r2. process scans every ordered pair of
 * dependency pairs and records the merged pairs and their replacements. It builds output
 * explaining each merge, followed by a summary table. It returns a one-element set holding either
 * a rewritten copy of the problem or the input problem itself.
 */
package dranerix.logic.dp;

import dranerix.datastructures.DependencyPairProblem;
import dranerix.datastructures.Rule;
import dranerix.datastructures.Term;
import dranerix.datastructures.UtilityFunctions;
import dranerix.datastructures.exceptions.UnificationException;
import dranerix.datastructures.impl.DSFactory;
import dranerix.dpProcessor.AbstractCSProcessor;
import dranerix.output.OutputElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Propagation processor: consolidates two dependency pairs into a single one.
 */
public class PropagationProcessor extends AbstractCSProcessor {

    private static final long serialVersionUID = -3779073697947903664L;

    /**
     * Holds the explanation of the last call that merged something. It stays null until such a
     * call, and a call that merges nothing leaves it untouched.
     */
    private List<OutputElement> output = null;

    public List<OutputElement> getOutput() {
        return output;
    }

    public Set<DependencyPairProblem> process(DependencyPairProblem prob) {
        // Output is collected here first and is published to the output field only if at least one
        // merge happens.
        List<OutputElement> tempOutput = new ArrayList<OutputElement>();
        tempOutput.add(new OutputElement(DSFactory
                .createDependencyPairProblem(prob), "DEPENDENCY_PAIR_PROBLEM"));
        tempOutput.add(new OutputElement(null, "SEPARATOR"));
        Set<Rule> removeRules = new HashSet<Rule>();
        Set<Rule> newRules = new HashSet<Rule>();
l1:     for (Rule r : prob.getDependencyPairs()) {
l2:         for (Rule r2 : prob.getDependencyPairs()) {
                Set<String> erasedReplacingVariables = r.getRhs()
                        .getReplacingVariables();
                // These are variables replacing in rhs(r), present in lhs(r) and rhs(r2), but
                // non-replacing in both of those. Any such variable skips this r2.
                erasedReplacingVariables.retainAll(r.getLhs().getVariables());
                erasedReplacingVariables.retainAll(r2.getRhs().getVariables());
                erasedReplacingVariables.removeAll(r.getLhs()
                        .getReplacingVariables());
                erasedReplacingVariables.removeAll(r2.getRhs()
                        .getReplacingVariables());
                if (!erasedReplacingVariables.isEmpty()) {
                    continue l2;
                }
                // This test depends only on r, so one failing variable ends the scan of every
                // partner for this r (break l2), not just the current r2.
                Set<String> erasedVariables = r.getRhs().getVariables();
                for (String erasedVariable : erasedVariables) {
                    if (!r.getRhs().hasConstructorContext(erasedVariable,
                            prob.getRewriteSystem().getDefinedFunctionSymbols())) {
                        break l2;
                    }
                }
                // Merging needs syntactic equality, variable names included. r = F(x) -> G(s(x))
                // and r2 = G(s(x)) -> H(x) give F(x) -> H(x), while an r2 with lhs G(s(y)) is
                // passed over.
                if (!r.getRhs().equals(r2.getLhs())) {
                    continue l2;
                }
                // A pair already merged in this call is not merged again, so no chain through it
                // is lost.
                if (removeRules.contains(r) || removeRules.contains(r2)) {
                    continue l2;
                }
               
                // r is skipped if another pair can follow r or precede r2
                for (Rule r3 : prob.getDependencyPairs()) {
                    // The two sides get different renaming prefixes so their variables cannot
                    // clash, and both are capped against the defined symbols. If unify returns
                    // without a UnificationException, the terms can meet and the whole r is
                    // dropped via continue l1.
                    Term rRhs = DSFactory.createTerm(r.getRhs());
                    Term r3Lhs = DSFactory.createTerm(r3.getLhs());
                    rRhs.ren("x");
                    rRhs.cap("x", prob.getRewriteSystem().getDefinedFunctionSymbols());
                    r3Lhs.ren("y");
                    r3Lhs.cap("y", prob.getRewriteSystem().getDefinedFunctionSymbols());
                    // r2 is exempt as the intended partner, but r3 == r is still tested, so r can
                    // block its own merge.
                    if (r3 != r2) {
                        try {
                            UtilityFunctions.unify(rRhs, r3Lhs);
                            continue l1;
                        } catch (UnificationException e) {
                        }
                    }
    
                    Term r2Lhs = DSFactory.createTerm(r2.getLhs());
                    Term r3Rhs = DSFactory.createTerm(r3.getRhs());
                    r2Lhs.ren("x");
                    r2Lhs.cap("x", prob.getRewriteSystem().getDefinedFunctionSymbols());
                    r3Rhs.ren("y");
                    r3Rhs.cap("y", prob.getRewriteSystem().getDefinedFunctionSymbols());
                    // This is the mirror check: any pair other than r that may precede r2, r2
                    // itself included, blocks the merge.
                    if (r3 != r) {
                        try {
                            UtilityFunctions.unify(r2Lhs, r3Rhs);
                            continue l1;
                        } catch (UnificationException e) {
                        }
                    }
                }
    
                List<Object> paragraphTokens = new ArrayList<Object>();
                paragraphTokens.add("The dependency pairs");
                paragraphTokens.add(r);
                paragraphTokens.add("and");
                paragraphTokens.add(r2);
                paragraphTokens.add("are consolidated into the rule");
                
                paragraphTokens.add(DSFactory.createRule(r.getLhs(), r2.getRhs()));
                paragraphTokens.add(".");
                tempOutput.add(new OutputElement(paragraphTokens, "STYLED_PARAGRAPH"));
                tempOutput.add(new OutputElement("This is possible as", "PARAGRAPH")); 
                List<Object> list = new ArrayList<Object>();
                list.add(new StringBuilder("all subterms of ").append(r.getRhs().toString()).append(" containing variables are rooted by a constructor symbol,  ").toString());
                list.add(new StringBuilder("there is no variable that is replacing in ").append(r.getRhs()).append(", but non-replacing in both ").append(r.getLhs().toString()).append(" and ").append(r2.getRhs().toString()).toString());
                tempOutput.add(new OutputElement(list, "UNORDERED_LIST"));
                    
    
                // Once r and r2 are marked, the check above skips every later partner for r and
                // every later use of r or r2. Each pair therefore takes part in at most one merge
                // per call.
                removeRules.add(r);
                removeRules.add(r2);
                newRules.add(DSFactory.createRule(r.getLhs(), r2.getRhs()));
            }
        }
        Set<DependencyPairProblem> newProbs = new HashSet<DependencyPairProblem>();
        // column1 and column2 follow the hash sets' iteration order, so the removed and added rows
        // need not line up pairwise.
        if (!removeRules.isEmpty()) {
            this.output = tempOutput;
            Map<String, List<Object>> summary = new LinkedHashMap<String, List<Object>>();
            List<Object> column1 = new ArrayList<Object>();
            for (Rule r : removeRules) {
                column1.add(r);    
            }
            List<Object> column2 = new ArrayList<Object>();
            for (Rule r : newRules) {
                column2.add(r);    
            }
            output.add(new OutputElement(null, "SEPARATOR"));
            output.add(new OutputElement("Summary", "HEADLINE3"));
            summary.put("Removed Dependency Pairs", column1);
            summary.put("Added Dependency Pairs", column2);
            output.add(new OutputElement(summary, "TABLE"));
            DependencyPairProblem newProb = DSFactory
                    .createDependencyPairProblem(prob);
            // The copy drops the merged pairs and gains the consolidated ones. For example, pairs
            // {A, B, C} with A and B merged into D become {C, D}.
            newProb.getDependencyPairs().removeAll(removeRules);
            newProb.getDependencyPairs().addAll(newRules);
            newProbs.add(newProb);
            return newProbs;
        } else {
            // With no merge, the input problem object itself is returned.
            newProbs.add(prob);
            return newProbs;
        }
    }

    public boolean isComplete() {
        return true;
    }

}
