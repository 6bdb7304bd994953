/*
 * Represents one rewrite rule: a left and a right term, with an optional list of conditions that
 * are themselves rules. Marking, renaming, function collection and flag removal walk both sides
 * and every condition. filter and getAllFunctionSymbolsWithArity use only the two sides. The copy
 * constructor rebuilds both terms with TermImpl and each condition recursively with RuleImpl.
 */
package dranerix.datastructures.impl;

import dranerix.datastructures.Pair;
import dranerix.datastructures.Rule;
import dranerix.datastructures.Term;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of Rule.
 */
class RuleImpl implements Rule {
    private static final long serialVersionUID = -4926605212218315855L;

    private Term lhs = null;

    private Term rhs = null;

    /**
     * isConditional and toString treat null and an empty list alike as unconditional, but equals
     * tells the two apart.
     */
    private List<Rule> conditions = null;

    /**
     * Constructor, parameters are left and right hand side of a rule.
     * 
     * @param lhs
     * @param rhs
     */
    RuleImpl(Term lhs, Term rhs) {
        this.lhs = lhs;
        this.rhs = rhs;
    }

    /**
     * Constructor, parameters are left and right hand side of a rule and
     * conditions
     * 
     * @param lhs
     * @param rhs
     * @param conditions
     */
    RuleImpl(Term lhs, Term rhs, List<Rule> conditions) {
        this.lhs = lhs;
        this.rhs = rhs;
        this.conditions = conditions;
    }

    /**
     * Constructor, copies the rule.
     * 
     * @param rule
     */
    RuleImpl(Rule rule) {
        // Conditions stay null when the source has none. Otherwise each condition is copied
        // recursively, so conditions nested inside conditions are copied too.
        this.lhs = new TermImpl(rule.getLhs());
        this.rhs = new TermImpl(rule.getRhs());
        if (rule.getConditions() != null) {
            this.conditions = new ArrayList<Rule>();
            for (Rule condRule : rule.getConditions()) {
                this.conditions.add(new RuleImpl(condRule));
            }
        }
    }

    /**
     * Both sides must be non-null, since they are dereferenced without a check.
     */
    public void markVariables(List<String> vars) {
        this.getLhs().markVariables(vars);
        this.getRhs().markVariables(vars);
        if (conditions != null && conditions.size() > 0) {
            for (Rule cond : conditions) {
                cond.markVariables(vars);
            }
            return;
        } else
            return;
    }

    /**
     * Renames every variable of the rule to var plus a counter starting at 1, skipping any
     * generated name that is already an old variable other than the one being renamed. With var
     * "y" and variables {x, y1}: if x is visited first, y1 is skipped, x becomes y2 and y1 becomes
     * y3. If y1 comes first, it keeps the name y1 and x becomes y2. HashSet order decides which
     * case happens.
     */
    public void renameVariables(String var) {
        // Filled once before any renaming, so the collision test in the loop compares only against
        // the original names.
        Set<String> variables = new HashSet<String>();
        variables.addAll(this.getLhs().getVariables());
        variables.addAll(this.getRhs().getVariables());
        if (conditions != null && conditions.size() > 0) {
            for (Rule cond : conditions) {
                variables.addAll(cond.getLhs().getVariables());
                variables.addAll(cond.getRhs().getVariables());
            }
        }

        int counter = 1;
        for (Iterator<String> varIter = variables.iterator(); varIter.hasNext();) {
            // Renaming is one at a time, so a new name like "y2" that is already an old variable
            // of the rule is skipped; otherwise the two variables would merge.
            String currVar = varIter.next();
            while (variables.contains(var + counter) && !currVar.equals(var + counter)) {
                counter++;
            }
            this.getLhs()
                    .replaceVariable(currVar, var + Integer.toString(counter));
            this.getRhs()
                    .replaceVariable(currVar, var + Integer.toString(counter));
            if (conditions != null && conditions.size() > 0) {
                for (Rule cond : conditions) {
                    cond.getLhs().replaceVariable(currVar,
                            var + Integer.toString(counter));
                    cond.getRhs().replaceVariable(currVar,
                            var + Integer.toString(counter));
                }
            }
            // Advancing after each rename keeps two variables from getting the same new name.
            counter++;
        }
        return;
    }

    public Term getLhs() {
        return lhs;
    }

    public void setLhs(Term lhs) {
        this.lhs = lhs;
    }

    public Term getRhs() {
        return rhs;
    }

    public void setRhs(Term rhs) {
        this.rhs = rhs;
    }

    public List<Rule> getConditions() {
        return conditions;
    }

    public void setConditions(List<Rule> conditions) {
        this.conditions = conditions;
    }

    /**
     * @return the content of the rule as a string in the TRS syntax.
     */
    @Override
    public String toString() {
        // Writes lhs -> rhs. For a non-empty condition list it then adds " | " and the conditions'
        // own texts joined by ", ", as in l -> r | a -> b, c -> d.
        StringBuffer returnString = new StringBuffer();
        returnString.append(lhs.toString());
        returnString.append(" -> ");
        returnString.append(rhs.toString());
        if (conditions != null && conditions.size() > 0) {
            returnString.append(" | ");
            Iterator<Rule> ruleIter = conditions.iterator();
            returnString.append(ruleIter.next().toString());
            while (ruleIter.hasNext()) {
                returnString.append(", ");
                returnString.append(ruleIter.next().toString());
            }
        }

        return returnString.toString();
    }

    public boolean isConditional() {
        if (conditions != null && conditions.size() > 0)
            return true;
        else
            return false;
    }

    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        // Hash and equality cover conditions, lhs and rhs, and condition lists are compared in
        // order.
        result = PRIME * result
                + ((conditions == null) ? 0 : conditions.hashCode());
        result = PRIME * result + ((lhs == null) ? 0 : lhs.hashCode());
        result = PRIME * result + ((rhs == null) ? 0 : rhs.hashCode());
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
        final RuleImpl other = (RuleImpl) obj;
        if (conditions == null) {
            if (other.conditions != null)
                return false;
        } else if (!conditions.equals(other.conditions))
            return false;
        if (lhs == null) {
            if (other.lhs != null)
                return false;
        } else if (!lhs.equals(other.lhs))
            return false;
        if (rhs == null) {
            if (other.rhs != null)
                return false;
        } else if (!rhs.equals(other.rhs))
            return false;
        return true;
    }

    /**
     * Union of the function names from both sides and from both sides of each direct condition.
     */
    public Set<String> getFunctions() {
        Set<String> functions = new HashSet<String>();
        functions.addAll(lhs.getFunctions());
        functions.addAll(rhs.getFunctions());
        if (conditions != null && conditions.size() > 0) {
            for (Rule r : conditions) {
                functions.addAll(r.getLhs().getFunctions());
                functions.addAll(r.getRhs().getFunctions());
            }
            return functions;
        } else {
            return functions;
        }
    }

    /**
     * Only the two sides receive the filtering; conditions are not passed to it.
     */
    public void filter(Map<String, List<Integer>> filtering) {
        lhs.filter(filtering);
        rhs.filter(filtering);

    }

    /**
     * Collects from the right side, then the left side; condition terms are not included.
     */
    public Set<Pair<String, Integer>> getAllFunctionSymbolsWithArity() {
        Set<Pair<String, Integer>> allFunctionSymbolsWithArity = new HashSet<Pair<String, Integer>>();
        allFunctionSymbolsWithArity.addAll(rhs
                .getAllFunctionSymbolsWithArity());
        allFunctionSymbolsWithArity.addAll(lhs
                .getAllFunctionSymbolsWithArity());
        return allFunctionSymbolsWithArity;

    }

    /**
     * Unlike filter, this also reaches every condition, and each condition clears its own sides
     * and conditions.
     */
    public void removeContextSensitivityFlags() {
        lhs.removeContextSensitivityFlags();
        rhs.removeContextSensitivityFlags();
        if (this.conditions != null) {
            for (Rule cond : conditions) {
                cond.removeContextSensitivityFlags();
            }
        }

    }

}
