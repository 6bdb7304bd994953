/*
 * Holds a strategy's int type and, for context-sensitive rewriting, a map from each function
 * symbol to the argument positions listed for it. The map exists from the start only for
 * CONTEXTSENSITIVE. addRestriction merges positions into it and does nothing while it is null, so
 * other types get a map only through the map constructor, the copy constructor or
 * setReplacementMap. Equality and hashing combine the type with the map contents.
 */
package dranerix.datastructures.impl;

import dranerix.datastructures.Strategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of Strategy
 */
class StrategyImpl implements Strategy {
    private static final long serialVersionUID = -3447261052045419245L;

    // 0 = innermost, 1 = outermost, 2 = context-sensitive
    private final int type;

    /**
     * This is non-null only for CONTEXTSENSITIVE or after copying or setting a map;
     * addRestriction does nothing while it is null.
     */
    private Map<String, List<Integer>> replacementMap = null;

    /**
     * Constructor, only specifies the type
     * 
     * @param type
     */
    StrategyImpl(int type) {
        // Only CONTEXTSENSITIVE gets an empty map here; every other type keeps a null map.
        this.type = type;
        if (type == CONTEXTSENSITIVE)
            this.replacementMap = new HashMap<String, List<Integer>>();
    }

    /**
     * Constructor, specifies the type and the replacement map.
     * 
     * @param type
     * @param repMap
     */
    StrategyImpl(int type, Map<String, List<Integer>> repMap) {
        // Always creates a map, whatever the type. Each function's first list is stored as given,
        // not copied, so a later addRestriction for that function appends to the caller's list
        // before replacing it.
        this.type = type;
        this.replacementMap = new HashMap<String, List<Integer>>();
        for (String function : repMap.keySet()) {
            this.addRestriction(function, repMap.get(function));
        }
    }

    /**
     * Copies each position list into a new ArrayList, so edits through the copy do not reach the
     * lists of strat; a null map stays null.
     */
    StrategyImpl(Strategy strat) {
        this.type = strat.getType();
        if (strat.getReplacementMap() != null) {
            this.replacementMap = new HashMap<String, List<Integer>>();
            for (String function : strat.getReplacementMap().keySet()) {
                List<Integer> rest = new ArrayList<Integer>(strat
                        .getReplacementMap().get(function));
                replacementMap.put(function, rest);
            }
        }
    }

    /**
     * Stores the map by reference; passing null turns addRestriction into a no-op.
     */
    public void setReplacementMap(Map<String, List<Integer>> repMap) {
        this.replacementMap = repMap;
    }

    public Map<String, List<Integer>> getReplacementMap() {
        return this.replacementMap;
    }

    /**
     * Merges positions into the function's list and removes repeats. An existing [1, 2] plus [2,
     * 3] becomes a new list holding 1, 2 and 3, in HashSet order rather than insertion order.
     */
    public void addRestriction(String function, List<Integer> poss) {
        if (this.replacementMap == null)
            return;
        List<Integer> oldRestr = replacementMap.get(function);
        if (oldRestr == null)
            replacementMap.put(function, poss);
        else {
            oldRestr.addAll(poss);
            replacementMap.put(function,
                    new ArrayList<Integer>(new HashSet<Integer>(oldRestr)));
        }
    }

    public int getType() {
        return type;
    }

    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result
                + ((replacementMap == null) ? 0 : replacementMap.hashCode());
        result = PRIME * result + type;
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
        final StrategyImpl other = (StrategyImpl) obj;
        if (replacementMap == null) {
            if (other.replacementMap != null)
                return false;
        } else if (!replacementMap.equals(other.replacementMap))
            return false;
        if (type != other.type)
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuffer returnString = new StringBuffer();
        // After a heading, lists each function with its distinct positions on its own line. A type
        // other than the three named here gives an empty string.
        if (type == CONTEXTSENSITIVE) {
            returnString.append("Context-sensitive strategy:\n");
            if (replacementMap != null) {
                for (String function : replacementMap.keySet()) {
                    returnString.append("\n" + function);
                    Set<Integer> poss = new LinkedHashSet<Integer>();
                    for (Integer replPos : replacementMap.get(function)) {
                        poss.add(replPos);
                    }
                    for (Integer pos : poss) {
                        returnString.append(" ");
                        returnString.append(pos);
                    }
                }
            }
        } else if (type == INNERMOST) {
            returnString.append("Innermost Strategy\n");
        } else if (type == OUTERMOST) {
            returnString.append("Outermost Strategy\n");
        }
        return returnString.toString();
    }
}
