package dranerix.dpProcessor;

import dranerix.datastructures.Pair;
import dranerix.datastructures.RewriteSystem;
import dranerix.datastructures.Rule;
import dranerix.datastructures.Term;
import dranerix.datastructures.impl.DSFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An abstract implementation of a context-sensitive DPProcessor.
 *
 */
public abstract class AbstractCSProcessor implements ContextSensitiveDpProcessor {

    private static final long serialVersionUID = 1L;

                                        /*----------------------------*\
                                        |             Methods          |
                                        \*----------------------------*/
    /**
     * Orients a Rule with the lpo order (or subterm criterion).
     * @return an lpo that orients the rule.
     * @throws Exception if the rule cant be oriented.
     */
    protected static Set<List<String>> lpoOrient(Rule rule, Set<List<String>> ordering) throws Exception {

        List<Rule> ruleList = new ArrayList<Rule>();
        ruleList.add(rule);

        return lpoOrient(ruleList, ordering);

    }

    private static Set<List<String>> lpoOrient(List<Rule> rules, Set<List<String>> ordering) throws Exception {

        Set<List<String>> newOrdering = ordering;
        List<Rule> newRules = rules;

        if (rules == null || rules.size()<=0){
            return newOrdering;
        }

        Rule rule = rules.get(0);
        Term lhs = rule.getLhs();
        Term rhs = rule.getRhs();

        // if the right side of the rule is a subterm of the left side
        // of the rule => rule can be removed.
        if (lhs.isProperSubterm(rhs)){
            // newRules is the caller's list itself, so rules are removed and appended in place;
            // the single-rule entry point builds a fresh list so its caller's data is not touched.
            newRules.remove(rule);
            return lpoOrient(newRules,newOrdering);
        }

        // the rhs and the lhs havent to be variables (in this case the
        // operation cant be succesful!)
        if (lhs.isVariable() || rhs.isVariable()){
            throw new Exception("Non Orientable");
        }

        // If the function symbols of the rhs and lhs are the same, compare
        // the next level subterms: the first differing pair of subterms
        // yields a new rule, and lhs has to be greater than every subterm of rhs.
        else if (lhs.getFunction().equals(rhs.getFunction())){

            Rule newRule = null;
            boolean isEntirelyEqual = true;

            // check if the subterms are syntaktically identical
            for(int i=0;i<lhs.getSubterms().size();i++){
                // Subterm lists are indexed in parallel; this relies on both sides having the same
                // arity because they share a function symbol.
                if (!(lhs.getSubterms().get(i).equals(rhs.getSubterms().get(i)))){
                    // this is allowd as entire rules will be compared in the next method calls
                    newRule = DSFactory.createRule(lhs.getSubterms().get(i), rhs.getSubterms().get(i));
                    isEntirelyEqual = false;
                    break;
                }
            }

            // Identical arguments under the same symbol mean lhs equals rhs, which no strict order
            // can orient.
            if (isEntirelyEqual) {
                throw new Exception("Non Orientable");
            }

            // add a rule lhs -> subterm for every subterm of rhs and remove the original rule
            for (Term subterm : rhs.getSubterms()) {
               newRules.add(DSFactory.createRule(lhs, subterm));
            }
            newRules.remove(rule);

            // add the new rule
            newRules.add(newRule);
        }

        // different function symbols => add the function symbol ordering
        // into the ordering. In case thats not possible throw an exception,
        // then generate new rules for the subterms.
        else {

            // try to add the new ordering
            try {
                // The pair is (lhs symbol, rhs symbol), so each chain lists the lhs symbol before
                // the rhs symbol; the chains are read greatest first, as SizeChangePrinciple
                // prints them joined by ">".
                newOrdering = addConstraint(ordering, new Pair<String,String>(lhs.getFunction(), rhs.getFunction()));
                newRules.remove(rule);

                // second: if successful, create the new rules from subterms
                if (rhs.getSubterms() != null && rhs.getSubterms().size() > 0) {
                    for (Term subterm : rhs.getSubterms()) {
                        newRules.add(DSFactory.createRule(lhs, subterm));
                    }
                }
              
            } catch (Exception e) {
                throw new Exception("Non Orientable");
            }
        }

        // Each call removes the first rule or replaces it by rules on smaller terms, so recursion
        // ends when the list is empty and the accumulated ordering is returned.
        return lpoOrient(newRules,newOrdering);
    }

    /**
     * Adds a ordering constraint to a set of constraints. All new derived
     * constraints will be added. If the new constraint conflicts with an existing
     * constraint, an exception will be thrown.
     *
     * Important: constraint: String::String  The second string is greater
     * @throws Exception if the constraint cannot be added
     */
    private static Set<List<String>> addConstraint(Set<List<String>> orderings, Pair<String,String> constraint)throws Exception{

        // seperate the function symbols
        String smaller = constraint.getFirst();
        String greater = constraint.getSecond();

        // boolean will be true when the constraint is covered in the existing
        // set of constraints.
        boolean constraintAlreadyCovered = false;

        // if the generated constraints ordering a function symbol
        // with itself, throw an exception as the the outer procedure cant
        // work otherwise.
        if (smaller.equals(greater)){
            throw new Exception("Ordering the same element...");
        }

        // collect the symbols related to each of the two symbols; if the other
        // symbol is found on the wrong side, an exception will be thrown.
        Set<String> greaterSet = new HashSet<String>(); greaterSet.add(greater);
        Set<String> smallerSet = new HashSet<String>(); smallerSet.add(smaller);

        // The lists are walked transitively before any change, so a contradiction spread over
        // several chains (a<b in one, b<c in another, new c<a) is rejected without the orderings
        // having been altered.
        if (getGreaterSymbols(new ArrayList<List<String>>(orderings),smallerSet).contains(greater)){
            throw new Exception("Cannot order!");
        }

        if (getSmallerSymbols(new ArrayList<List<String>>(orderings),greaterSet).contains(smaller)){
            throw new Exception("Cannot order!");
        }

        // check for all existing orderings, if new constraint collides.
        // If not, add the constraint.
        for(List<String> ordering:orderings){

            if (ordering.contains(smaller)){

                // if both symbols are in the constraint, we have to check if
                // the ordering is not conradicting with the new ordering symbol
                if (ordering.contains(greater)){
                    // The indices are compared only after both contains checks, so neither indexOf
                    // returns -1 here; equal or reversed positions mean the pair is already
                    // ordered the other way.
                    if (ordering.indexOf(smaller)>=ordering.indexOf(greater)){
                        // if conflict => throw exception
                        throw new Exception("New constraint contradicts existing ordering");
                    } else {
                        // else the constraint is already covered by this ordering
                        constraintAlreadyCovered = true;
                    }

                }
                // if the ordering has the smaller symbol at the end of the list
                // (and not the greater one), add the greater symbol after the smaller.
                else if (ordering.indexOf(smaller)==ordering.size()-1){
                    // Extending a chain at its tail keeps each list a strictly increasing
                    // sequence, so the rule "earlier index is smaller" also holds for the new
                    // symbol.
                    ordering.add(greater);
                    constraintAlreadyCovered = true;
                }
            }
            else {
                // if the ordering has not the smaller element somewhere in its constraint
                // but the greater at the beginning, add the smaller at the beginning
                if (ordering.contains(greater)){
                    // Only a chain that starts with the greater symbol can take the smaller one in
                    // front; if greater sits further inside, this ordering is left alone and a
                    // separate two-element list may be added below.
                    if (ordering.indexOf(greater)==0){
                        ordering.add(0,smaller);
                        constraintAlreadyCovered =true;
                    }
                }
                // if an existing constraint doesnt have any, old or new, symbol,
                // simply continue with the next constraint.
            }
        }

        // if no action was taken to integrate the new ordering (neither adding
        // nor as supersequence of the existing ordering) then add just the
        // new ordering. If it couldnt be added, then the exception will be
        // thrown at the start of the method.
        if (!constraintAlreadyCovered){
            // A new list always has exactly two elements, smaller then greater, keeping the same
            // index convention as the existing chains.
            List<String> newConstraint = new ArrayList<String>();
            newConstraint.add(smaller);newConstraint.add(greater);
            orderings.add(newConstraint);

        }

        // return the value and leave.
        return orderings;
    }

    /**
     * Collects, transitively, all symbols that precede one of the input symbols
     * in some ordering. The input set is extended and returned.
     * @param orderings - the orderings to search.
     * @param funcs - the input symbols, which will be in the output as well.
     * @return the result of the calculations.
     */
    private static Set<String> getGreaterSymbols(List<List<String>> orderings, Set<String> funcs){
        // if no orderings are present: No more symbols to add, leave
        // input set is output set as well.
        if (orderings == null || orderings.isEmpty()) {
            return funcs;
        }

        List<List<String>> remainingOrderings = new ArrayList<List<String>>();
        boolean isFix = true;

        // if there are orderings, calculate. Always pick one ordering and
        // check if one of the needed elements is in! At the end of the method,
        // make a breadth-first search.
        for(List<String> ordering:orderings){
            boolean orderingCovered = false;

        // check for each new component if relevant, i.e. if containing an input symbol
            for(String func:new ArrayList<String>(funcs)){

                if(ordering.contains(func)){
                    orderingCovered = true;

                    // add all smaller symbols of current ordering to output set
                    for(int i=0;i<=ordering.indexOf(func);i++){
                        funcs.add(ordering.get(i));
                        // isFix is set even when the added symbol was already present, so any
                        // ordering that contains a wanted symbol forces another round on the
                        // remaining lists; termination follows because covered orderings are never
                        // passed on.
                        isFix=false; // = not fixpoint --> new elements
                    }
                }
            }
            // if the ordering didnt contain any of the needed symbols,
            // keep it for the next iteration.
            if (!orderingCovered){
                remainingOrderings.add(ordering);
            }
        }

        // if finally a fixpoint was achieved, then return the result set.
        // else: recursive call with the remaining orderings (breadth first).
        if (isFix){
            return funcs;
        }else {
            // Only uncovered orderings are passed down, so each list is scanned for new symbols at
            // most once and the recursion depth is bounded by the number of orderings.
            return getGreaterSymbols(remainingOrderings, funcs);
        }
    }

    /**
     * Collects, transitively, all symbols that follow one of the input symbols
     * in some ordering. The input set is extended and returned.
     * @param orderings - the orderings to search.
     * @param funcs - the input symbols, which will be in the output as well.
     * @return the result of the calculations.
     */
    private static Set<String> getSmallerSymbols(List<List<String>> orderings, Set<String> funcs){
        // if no orderings are present: No more symbols to add, leave
        // input set is output set as well.
        if (orderings == null || orderings.isEmpty()) {
            return funcs;
        }

        List<List<String>> remainingOrderings = new ArrayList<List<String>>();
        boolean isFix = true;

        // if there are orderings, calculate. Always pick one ordering and
        // check if one of the needed elements is in! At the end of the method,
        // make a breadth-first search.
        for(List<String> ordering:orderings){
            boolean orderingCovered = false;

        // check for each new component if relevant, i.e. if containing an input symbol
            for(String func:new ArrayList<String>(funcs)){

                if(ordering.contains(func)){
                    orderingCovered = true;

                    // add all bigger symbols of current ordering to output set
                    for(int i=ordering.indexOf(func);i<ordering.size();i++){
                        funcs.add(ordering.get(i));
                        isFix=false; // = not fixpoint --> new elements
                    }
                }
            }
            // if the ordering didnt contain any of the needed symbols,
            // keep it for the next iteration.
            if (!orderingCovered){
                remainingOrderings.add(ordering);
            }
        }

        // if finally a fixpoint was achieved, then return the result set.
        // else: recursive call with the remaining orderings (breadth first).
        if (isFix){
            return funcs;
        }else {
            return getSmallerSymbols(remainingOrderings, funcs);
        }
    }

    /**
     * Tries to orient the rule with embedding.
     */
    protected static void embedOrient(Rule rule) throws Exception{

        // Only direct arguments are checked: for f(g(x)) -> x this throws, since x is not an
        // immediate subterm.
        if (!rule.getLhs().getSubterms().contains(rule.getRhs())){
            throw new Exception("Rhs is not subterm of Lhs!");
        }
    }

    /**
     * Computes all argument filterings for a list of function symbols with their arities.
     * Each argument filtering is returned as Data Structure (HashMap -> String: function symbol,
     * List<Integer> Argument filtering). Argument positions can also be negative
     * and special symbols, like U symbols, are supported.
     * The passed list is emptied.
     */
    protected static Set<Map<String,List<Integer>>> computeAllArgumentFilterings(List<Pair<String,Integer>> functions) {

        if (functions == null || functions.size()==0){
            return new HashSet<Map<String,List<Integer>>>();
        }

        // Rec call, first component will be analyzed, which pair is just analyzing is saved into a variable
        Pair<String,Integer> currFunction = functions.get(0);
        // The argument list is consumed by this call; callers that still need it must pass a copy.
        functions.remove(currFunction);
        Set<Map<String,List<Integer>>> allArgumentFilterings = new HashSet<Map<String,List<Integer>>>();
        Set<Map<String,List<Integer>>> recArgumentFilterings = computeAllArgumentFilterings(functions);
        Set<List<Integer>> argPosPowerSet = null;

        // if no U function symbol, compute negative and positive argument positions.
        // possible argument positions are lists including non-duplicated pos
        // argument positions or a single neg argument position.
        if (!currFunction.getFirst().startsWith("U")){

            argPosPowerSet = computePowerSet(currFunction.getSecond());
            // Negative positions are single-element lists, so for arity 2 the choices are the 4
            // subsets of {1,2} plus [-1] and [-2], 6 in all.
            for (int i=1;i<=currFunction.getSecond();i++){
                List<Integer> negPosList = new ArrayList<Integer>();
                negPosList.add(-i);
                argPosPowerSet.add(negPosList);
            }

        }
        // else powerset is just first argument included yes/no
        else {
            argPosPowerSet = new HashSet<List<Integer>>();
            List<Integer> filterFirstArgument = new ArrayList<Integer>();
            filterFirstArgument.add(1);
            List<Integer> dontFilterFirstArgument = new ArrayList<Integer>();
            argPosPowerSet.add(dontFilterFirstArgument);
            argPosPowerSet.add(filterFirstArgument);

        }

        // if the recursive call returned no more argument filterings,
        // add the current function to the filtering.
        if (recArgumentFilterings.size()==0){

            for(List<Integer> filtering:argPosPowerSet){
                boolean isUSymbol = currFunction.getFirst().startsWith("U");
                Map<String,List<Integer>> newMap = new HashMap<String, List<Integer>>();
                newMap.put(currFunction.getFirst(),filtering);
                allArgumentFilterings.add(newMap);
            }
        }

        // for every argument filtering that the recursive call created add all
        // possible argument filterings to that one and add all these filterings
        // to the set of argumentFilterings.
        for(Map<String,List<Integer>> argumentFiltering:recArgumentFilterings){
            for(List<Integer> filtering:argPosPowerSet){
                // new map is copy of the recursive map
                Map<String,List<Integer>> newMap = new HashMap<String, List<Integer>>(argumentFiltering);
                newMap.put(currFunction.getFirst(),filtering);
                allArgumentFilterings.add(newMap);
            }
        }

        return allArgumentFilterings;
    }

    /**
     * Computes the powerset of the argument positions 1..i.
     * The result is a set of lists of integers.
     */
    private static Set<List<Integer>> computePowerSet(int i) {

        // basis case
        if (i==0){

            List<Integer> emptyList = new ArrayList<Integer>();
            Set<List<Integer>> returnSet = new HashSet<List<Integer>>();
            returnSet.add(emptyList);
            return returnSet;
        }

        // i is the element that will be filtered or not filtered in new iteration
        // and while creating the new filterings
        int val = i--;

        // recursive call
        Set<List<Integer>> recPowerSet = computePowerSet(i);

        // set for new elements
        Set<List<Integer>> returnSet = new HashSet<List<Integer>>();

        // for each set in the recursive call add a variant in which the new
        // value is also included and one in which this is not the case.
        for(List<Integer> list:recPowerSet){

            // new list - including the new value.
            List<Integer> newList = new ArrayList<Integer>(list);
            newList.add(val);

            // The recursive lists are reused unchanged while the extended ones are new copies, so
            // including val never alters the sublist it came from.
            returnSet.add(list);
            returnSet.add(newList);

        }

        // return
        return returnSet;

    }

    /**
     * Returns the defined function symbols occurring on the right-hand sides
     * of the given rules.
     */
    public static Set<String> getDefinedFunctions(Collection<Rule> rules, List<String> allDefinedFunctions){
        // create set of defined function symbols of all the input rules ...
        Set<String> definedFunctionSymbols = new HashSet<String>();
        for(Rule r:rules){
            for(String function:r.getRhs().getFunctions()){
                // if is defined symbol, add it to the defined symbols
                if (allDefinedFunctions.contains(function)){
                    definedFunctionSymbols.add(function);
                }
            }
        }
        return definedFunctionSymbols;
    }

    /**
     * Computes useable Rules withon the input TRS.
     * Rules will be removed from the TRS, but not added to to the DPs.
     */
    public static Set<Rule> computeUseableRules(RewriteSystem system,
            Set<String> definedSymbols) {
        // all rules that have been taken over from the original TRS
        Set<Rule> useableRules = new HashSet<Rule>();
        // all symbols that are dependant from the TRS
        Set<String> dependantSymbols = new HashSet<String>();
        
        // return empty set if rules already empty
        if (system.getRules().size()==0){
            return useableRules;
        }
        
        // all rules that dont have to stay in the system.
        Set<Rule> removeRules = new HashSet<Rule>();

        // for every rule of the system:
        for (Rule r:system.getRules()){
            // if r has defined left side, i.e. if it is maybe reachable by
            // a dependency pair
            if (definedSymbols.contains(r.getLhs().getFunction())){                
                // add it to the set of useable rules
                useableRules.add(r);
                // add the function symbols of the rhs of r to the dependant symbols set
                dependantSymbols.addAll(r.getRhs().getFunctions());
                
                // add r also to rule set that will be deleted from the original TRS
                removeRules.add(r);
            }
        }
        
        // remove rules from original TRS
        system.getRules().removeAll(removeRules);
        
        // ignore dependant symbols that have already been processed
        dependantSymbols.removeAll(definedSymbols);
        
        // if new dependant symbols found, calculate further useable rules
        // with recursive call on these symbols
        if (dependantSymbols.size()>0){
            useableRules.addAll(
                    computeUseableRules(system,dependantSymbols));
        }
        
        // return useable rules
        return useableRules;
    }
    
    /**
     * Computes generalized useableRules.
     *
     * @see #computeUseableRules(RewriteSystem, Set)
     */
    public static Set<Rule> computeGeneralizedUseableRules(RewriteSystem system,
            Set<String> definedSymbols) {
        // all rules that have been taken over from the original TRS
        Set<Rule> useableRules = new HashSet<Rule>();
        // all symbols that are dependant from the TRS
        Set<String> dependantSymbols = new HashSet<String>();
        
        // return empty set if rules already empty
        if (system.getRules().size()==0){
            return useableRules;
        }
        
        // all rules that dont have to stay in the system.
        Set<Rule> removeRules = new HashSet<Rule>();

        // for every rule of the system:
        for (Rule r:system.getRules()){
            // if r has defined left side, i.e. if it is maybe reachable by
            // a dependency pair
            if (definedSymbols.contains(r.getLhs().getFunction())){                
                // add it to the set of useable rules
                useableRules.add(r);
                // add the function symbols of the rhs of r to the dependant symbols set
                dependantSymbols.addAll(r.getRhs().getFunctions());
                // add the forbidden function symbols of the lhs to the dependant symbols
                dependantSymbols.addAll(r.getLhs().getForbiddenFunctions());
                
                // add r also to rule set that will be deleted from the original TRS
                removeRules.add(r);
            }
        }
        
        // remove rules from original TRS
        system.getRules().removeAll(removeRules);
        
        // ignore dependant symbols that have already been processed
        dependantSymbols.removeAll(definedSymbols);
        
        // if new dependant symbols found, calculate further useable rules
        // with recursive call on these symbols
        if (dependantSymbols.size()>0){
            useableRules.addAll(
                    computeGeneralizedUseableRules(system,dependantSymbols));
        }
        
        // return useable rules
        return useableRules;
    }
    
    /**
     * Returns all function symbols on forbidden places in the specified rules.
     */
    public static Set<String> getForbiddenFunctions(Collection<Rule> rules){
        // set of all forbidden function symbols
        Set<String> forbiddenFunctions = new HashSet<String>();
        for(Rule r:rules){
            // get forbidden function symbols on lhs
            forbiddenFunctions.addAll(getForbiddenFunctions(r.getLhs()));
        }
        return forbiddenFunctions;
    }
    
    /**
     * Rec. method to find out if function symbols on forbidden places.
     */
    private static Set<String> getForbiddenFunctions(Term t){
        // set of all forbidden function symbols in this term
        Set<String> forbiddenFunctions = new HashSet<String>();
        // Once a term is forbidden its whole set of symbols counts, and its subterms are not
        // searched further.
        if (t.isForbidden()){
            // if t is forbidden term, return all function symbols in that term
            forbiddenFunctions.addAll(t.getFunctions());
        }else{
            if (t.getSubterms()!=null){
                // rec. call for all subterms
                for(Term subterm:t.getSubterms()){
                    forbiddenFunctions.addAll(getForbiddenFunctions(subterm));
                }
                // return forbidden function symbols to the caller
                return forbiddenFunctions;
            }
        }
        return forbiddenFunctions;
    }
    
    
   /**
    * Returns true if this rule fulfills the condition of being strongly conservative.
    */
    public static boolean isStronglyConservative(Rule r) {
        Set<String> rhsReplacingVars = r.getRhs().getReplacingVariables();
        Set<String> lhsReplacingVars = r.getLhs().getReplacingVariables();
        // remove all replacing variables of the right side that are also replacing
        // on the left side
        rhsReplacingVars.removeAll(lhsReplacingVars);
        // if there are still some replacing variables on the right side,
        // return false.
        if (!rhsReplacingVars.isEmpty()){
            return false;
        }
        
        // The left-side set is fetched again because removeAll above was applied to the right-side
        // set only, and retainAll below changes this one.
        lhsReplacingVars = r.getLhs().getReplacingVariables();
        // find out if no variable is both replacing and non-replacing
        // on the lhs, and likewise on the rhs.
        Set<String> lhsNonReplacingVariables = r.getLhs().getNonReplacingVariables();
        Set<String> rhsReplacingVariables = r.getRhs().getReplacingVariables();
        Set<String> rhsNonReplacingVariables = r.getRhs().getNonReplacingVariables();
        
        // After retainAll each set holds the variables that occur both replacing and non-replacing
        // on that side; the rule is strongly conservative only if both are empty and no right-side
        // replacing variable is missing on the left.
        lhsReplacingVars.retainAll(lhsNonReplacingVariables);
        rhsReplacingVariables.retainAll(rhsNonReplacingVariables);
        
        // return true if both sets are empty.
        if (lhsReplacingVars.isEmpty() && rhsReplacingVariables.isEmpty()){
            return true;
        }else {
            return false;
        }
    }
    
    /**
     * Free any resources. 
     * 
     * This implementation is empty.
     */
    public void freeResources() {
        // do nothing
    }
    
}
