/*
 * Models a term rewrite system as a rule list, an evaluation strategy and a list of variable
 * names. markVariables passes the names to every rule, and the setters for rules and variables
 * both call it, so setting both in either order leaves the rules marked. Most queries loop over
 * the rules and merge what each rule returns. narrow instead unifies a term with rule left sides
 * at the root and recursively at each argument.
 */
package dranerix.datastructures.impl;

import dranerix.datastructures.Pair;
import dranerix.datastructures.RewriteSystem;
import dranerix.datastructures.Rule;
import dranerix.datastructures.Strategy;
import dranerix.datastructures.Substitution;
import dranerix.datastructures.Term;
import dranerix.datastructures.UtilityFunctions;
import dranerix.datastructures.exceptions.UnificationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of RewriteSystem
 */
class RewriteSystemImpl implements RewriteSystem {
    private static final long serialVersionUID = -263773979440158628L;

    /**
     * Taken by reference from the constructors and setRules and returned as is, so callers share
     * it; reverse swaps in a new list rather than editing this one.
     */
    private List<Rule> rules = new ArrayList<Rule>();

    private Strategy strategy = new StrategyImpl(Strategy.ARBITRARY);

    /**
     * Starts empty, so no rule is marked until a non-empty list is set or copied in.
     */
    private List<String> variables = new ArrayList<String>();

    /**
     * Constructor
     */
    RewriteSystemImpl() {
        /* empty */
    }

    /**
     * Constructor
     * 
     * @param rules
     */
    RewriteSystemImpl(List<Rule> rules) {
        this.rules = rules;
    }

    /**
     * Constructor
     * 
     * @param rules
     * @param strategy
     */
    RewriteSystemImpl(List<Rule> rules, int strategy) {
        this.rules = rules;
        this.strategy = new StrategyImpl(strategy);
        // The variable list is still empty here, so this call returns at its first check.
        markVariables();
    }

    /**
     * Constructor
     * 
     * @param rules
     * @param strategy
     */
    RewriteSystemImpl(List<Rule> rules, Strategy strategy) {
        this.rules = rules;
        this.strategy = strategy;
        markVariables();
    }

    /**
     * Constructor, copies the rewrite system
     * 
     * @param sys
     */
    RewriteSystemImpl(RewriteSystem sys) {
        // Builds its own list, strategy and rule objects instead of sharing those of sys, then
        // marks the copied rules with the copied names.
        this.variables = new ArrayList<String>(sys.getVariables());
        this.strategy = new StrategyImpl(sys.getStrategy());
        for (Rule r : sys.getRules())
            rules.add(new RuleImpl(r));
        markVariables();

    }

    /**
     * Each rule becomes a new RuleImpl built from the same two Term objects, with the sides
     * swapped. That constructor leaves conditions null, so conditions are dropped, and a null rule
     * list becomes an empty one.
     */
    public void reverse() {
        List<Rule> newRules = new ArrayList<Rule>();
        if (rules != null && rules.size() > 0) {
            for (Rule rule : rules) {
                newRules.add(new RuleImpl(rule.getRhs(), rule.getLhs()));
            }
        }
        rules = newRules;
    }

    public List<Rule> getRules() {
        return rules;
    }

    public void setRules(List<Rule> rules) {
        this.rules = rules;
        markVariables();
    }

    public Strategy getStrategy() {
        return strategy;
    }

    public void setStrategy(Strategy strategy) {
        this.strategy = strategy;
    }

    public List<String> getVariables() {
        return variables;
    }

    /**
     * A null or empty list makes markVariables return early, leaving the rules untouched.
     */
    public void setVariables(List<String> variables) {
        this.variables = variables;
        markVariables();
    }

    @Override
    public String toString() {
        // Writes up to three sections, each skipped when empty. For variables x and y, INNERMOST
        // and one rule, the lines are (VAR x y), then (STRATEGY INNERMOST), then (RULES, the
        // rule's text, and a closing parenthesis.
        StringBuffer returnString = new StringBuffer();

        // Variables
        if (variables != null && variables.size() > 0) {
            returnString.append("(VAR");
            for (String var : variables) {
                returnString.append(" ");
                returnString.append(var);
            }
            returnString.append(")\n");
        }

        if (strategy != null) {
            if (strategy.getType() == Strategy.INNERMOST)
                returnString.append("(STRATEGY INNERMOST)\n");
            else if (strategy.getType() == Strategy.OUTERMOST)
                returnString.append("(STRATEGY OUTERMOST)\n");
            else if (strategy.getType() == Strategy.CONTEXTSENSITIVE) {
                Map<String, List<Integer>> replacementMap = strategy
                        .getReplacementMap();
                // A null or empty map writes no STRATEGY line at all, and functions appear in the
                // map's key iteration order.
                if (replacementMap != null && replacementMap.size() > 0) {
                    returnString.append("(STRATEGY CONTEXTSENSITIVE");
                    for (String function : replacementMap.keySet()) {
                        returnString.append("\n(");
                        returnString.append(function);

                        // Drops repeated positions but keeps first-seen order, so a list [2, 1, 2]
                        // is written as 2 1.
                        Set<Integer> poss = new LinkedHashSet<Integer>();
                        for (Integer replPos : replacementMap.get(function)) {
                            poss.add(replPos);
                        }
                        for (Integer pos : poss) {
                            returnString.append(" ");
                            returnString.append(pos);
                        }
                        returnString.append(")");
                    }
                    returnString.append(")\n");
                }
            }
        }

        // Rules
        if (rules != null && rules.size() > 0) {
            returnString.append("(RULES");
            for (Rule rule : rules) {
                returnString.append("\n");
                returnString.append(rule.toString());
            }
            returnString.append("\n)");
        }
        return returnString.toString();
    }

    /**
     * Reads each left side's root symbol from its text: everything before the first "(", or the
     * whole text for a constant, so a left side printed as f(x,g(y)) gives f. The HashSet removes
     * repeats, so the returned list has no fixed order.
     */
    public List<String> getDefinedFunctionSymbols() {
        Set<String> functions = new HashSet<String>();
        for (Rule rule : getRules()) {
            if (rule.getLhs().toString().indexOf("(") == -1) {
                functions.add(rule.getLhs().toString());
            } else {
                functions.add(rule.getLhs().toString().substring(0,
                        rule.getLhs().toString().indexOf("(")));
            }
        }
        return new ArrayList<String>(functions);
    }

    /**
     * Does nothing unless both lists are non-null and non-empty.
     */
    public void markVariables() {
        if (this.variables != null && variables.size() > 0 && rules != null
                && rules.size() > 0) {
            for (Rule rule : rules) {
                rule.markVariables(variables);
            }
            return;
        } else
            return;
    }

    /**
     * Collects one-step narrowings. Each rule whose left side unifies with t adds its instantiated
     * right side, and each narrowing of argument i adds a copy of t with argument i replaced.
     * Results are not deduplicated, and t itself is renamed and demarked in place.
     */
    public List<Term> narrow(Term t) {
        List<Term> narrowings = new ArrayList<Term>();
        t.renameVariables();
        // Read after renaming but before demarking, so that every result can be marked with these
        // names at the end.
        Set<String> variables = t.getVariables();
        t.demarkVariables();
        // Narrow at top
        if (rules != null && rules.size() > 0) {
            for (Rule r : rules) {
                try {
                    Substitution subst = UtilityFunctions.unify(t, r.getLhs());
                    // Instantiation is done on a new TermImpl built from the right side, not on
                    // the rule's own term; rule conditions are not consulted.
                    Term newT = new TermImpl(r.getRhs());
                    newT.instantiate(subst);
                    narrowings.add(newT);
                } catch (UnificationException e) {
                    // no unifier: this rule does not narrow at the top
                }
            }
        }
        // Narrow at subterms
        if (t.getSubterms() != null && t.getSubterms().size() > 0) {
            for (int i = 0; i < t.getSubterms().size(); i++) {
                List<Term> subtermNarrowings = narrow(t.getSubterms().get(i));
                for (Term subtermNarrowing : subtermNarrowings) {
                    Term newT = new TermImpl(t);
                    // Example: for t = f(a, b), a narrowing c of b adds a copy of t whose second
                    // argument is set to c, giving f(a, c).
                    newT.getSubterms().set(i, subtermNarrowing);
                    narrowings.add(newT);
                }
            }
        }
        for (Term nar : narrowings) {
            nar.markVariables(new ArrayList<String>(variables));
        }
        return narrowings;
    }

    public Set<String> getSignature() {
        Set<String> signature = new HashSet<String>();
        for (Rule r : rules) {
            signature.addAll(r.getFunctions());
        }
        return signature;
    }

    /**
     * Sorts each position list into descending order in place, so [1, 3, 2] becomes [3, 2, 1]. The
     * caller's lists are changed before any rule sees them.
     */
    public void filter(Map<String, List<Integer>> filtering) {
        // Reverse filtering
        for (List<Integer> intList : filtering.values()) {
            Collections.sort(intList);
            Collections.reverse(intList);
        }
        for (Rule r : rules) {
            r.filter(filtering);
        }
    }

    public boolean isConditional() {
        for (Rule r : rules) {
            if (r.isConditional())
                return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Built from mutable fields with order-sensitive list comparison, so reordering rules, or
        // changing a system held in a hash-based collection, changes its hash.
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((rules == null) ? 0 : rules.hashCode());
        result = PRIME * result
                + ((strategy == null) ? 0 : strategy.hashCode());
        result = PRIME * result
                + ((variables == null) ? 0 : variables.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final RewriteSystemImpl other = (RewriteSystemImpl) obj;
        if (rules == null) {
            if (other.rules != null)
                return false;
        } else if (!rules.equals(other.rules))
            return false;
        if (strategy == null) {
            if (other.strategy != null)
                return false;
        } else if (!strategy.equals(other.strategy))
            return false;
        if (variables == null) {
            if (other.variables != null)
                return false;
        } else if (!variables.equals(other.variables))
            return false;
        return true;
    }

    public Set<Pair<String, Integer>> getAllFunctionSymbolsWithArity() {
        Set<Pair<String, Integer>> allFunctionSymbolsWithArity = new HashSet<Pair<String, Integer>>();
        for (Rule r : rules) {
            allFunctionSymbolsWithArity.addAll(r
                    .getAllFunctionSymbolsWithArity());
        }
        return allFunctionSymbolsWithArity;
    }

    public void removeContextSensitivityFlags() {
        for (Rule r : rules) {
            r.removeContextSensitivityFlags();
        }

    }
}
