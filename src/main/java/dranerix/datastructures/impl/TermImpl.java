/*
 * Represents first-order terms as a mutable tree: each node holds a symbol, an optional argument
 * list, a forbidden flag marking a position that may not be rewritten, and a variable flag. Most
 * operations recurse over the argument list. markForbiddenTerms sets the forbidden flags from a
 * replacement map, and getReplacementMap, getAllowedSubtermsWithRoot, narrow and isNarrowable then
 * skip forbidden children. Narrowing copies each rule, renames its variables with an "_x" plus
 * counter prefix, unifies its left side at each allowed node and returns the instantiated right
 * side, with forbidden flags marked again. Two static counters are shared by all instances, and
 * several methods cast children to TermImpl, so trees must consist of this class.
 */
package dranerix.datastructures.impl;

import dranerix.datastructures.Pair;
import dranerix.datastructures.RewriteSystem;
import dranerix.datastructures.Rule;
import dranerix.datastructures.Strategy;
import dranerix.datastructures.Substitution;
import dranerix.datastructures.Term;
import dranerix.datastructures.UtilityFunctions;
import dranerix.datastructures.exceptions.AmbiguityException;
import dranerix.datastructures.exceptions.UnificationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class TermImpl implements Term {


	private static final long serialVersionUID = -3934337581450181125L;
	private String function = null;
	private List<Term> subterms = null;
	private boolean forbidden = false;
	private boolean variable = false;
	
	/**
	 * Shared by every instance and every call of ren and cap, and only ever incremented, so the
	 * numbers in generated names keep rising across calls.
	 */
	private static int tempFreeVariable = 1; 
	
	/** The greatest prefix counter that narrow has renamed a rule with, over all calls. */
	private static final AtomicInteger narrowingPrefixCounter = new AtomicInteger();
	

	/**
	 * Deep copy: every subterm is rebuilt as a new TermImpl, so changes to the copy's tree stay
	 * out of the source; a null list stays null, and a null argument leaves symbol and subterms
	 * null and both flags false.
	 */
	TermImpl(Term t) {
		if (t == null) return;
		this.function = t.getFunction();
		if (t.getSubterms() != null) {
			this.subterms = new ArrayList<Term>();
			for (Term subterm : t.getSubterms()) {
				subterms.add(new TermImpl(subterm));
			}
		}
		this.forbidden = t.isForbidden();
		this.variable = t.isVariable();
	}

	/**
	 * The given list is stored as is, not copied, so caller and term share it.
	 */
	TermImpl(String function, List<Term> subterms, boolean forbidden, boolean variable) {
		this.function = function;
		this.subterms = subterms;
		this.forbidden = forbidden;
		this.variable = variable;
	}


	/**
	 * As the four-argument constructor, with forbidden left false.
	 */
	TermImpl(String function, List<Term> subterms, boolean variable) {
		this.function = function;
		this.subterms = subterms;
		this.variable = variable;
	}


	/* (non-Javadoc)
	 * @see dranerix.datastructures.Term#markForbiddenTerms(java.util.Map)
	 */
	@Override
	public void markForbiddenTerms(Map<String,List<Integer>> repMap) {
		// Each entry only affects children of nodes carrying that symbol.
		for (String func : repMap.keySet()) {
			markForbiddenTerms(func,repMap.get(func));
		}
	}

	/* (non-Javadoc)
	 * @see dranerix.datastructures.Term#markForbiddenTerms(java.lang.String, java.util.List)
	 */
	@Override
	public void markForbiddenTerms(String function, List<Integer> replacementMap) {
		// Positions in the list are 1-based: for [1] and f(a, b), a is cleared and b becomes
		// forbidden. Every child gets set either way, so earlier flags there are overwritten.
		if (function.equals(this.function) && subterms != null && subterms.size() > 0) { 
			for (int i = 0; i < subterms.size(); i++) {
				if (!replacementMap.contains(i + 1)) {
					subterms.get(i).setForbidden(true);
				} else {
					subterms.get(i).setForbidden(false);
				}
			}
		} 
		// Recursion also enters forbidden children, so occurrences nested under them still get
		// their own children marked.
		if (subterms != null && subterms.size() > 0) { 
			for (Term subterm : subterms) {
				((TermImpl) subterm).markForbiddenTerms(function, replacementMap);
			}
		}
	}

	/* (non-Javadoc)
	 * @see dranerix.datastructures.Term#markVariables(java.util.List)
	 */
	@Override
	public void markVariables(List<String> vars) {
		// Matching is by name only, so a node with arguments can be marked too; the flag is never
		// cleared here.
		if (vars.contains(this.getFunction())) this.variable = true;
		if (subterms != null && subterms.size() > 0) {
			for (Term subterm : subterms) {
				subterm.markVariables(vars);
			}
		}
	}

	/* (non-Javadoc)
	 * @see dranerix.datastructures.Term#getReplacementMap(java.lang.String)
	 */
	@Override
	public List<Integer> getReplacementMap(String function) throws AmbiguityException {
		// Builds the 1-based indices of non-forbidden arguments of function, checked against every
		// deeper occurrence; for f(a, b) with b forbidden the result is [1].
		List<Integer> repMap = new ArrayList<Integer>();;
		if (function.equals(this.function)) {
			// A matching constant gives an empty list.
			if (subterms == null || subterms.size() == 0) return repMap;
			for (int i = 0; i < subterms.size(); i++) {
				if (!subterms.get(i).isForbidden()) {
					repMap.add(i + 1);
				}
			}
		} else if (subterms == null || subterms.size() == 0) return null;
		for (Term subterm : subterms) {
			List<Integer> subTermRepMap = subterm.getReplacementMap(function);
			// Occurrences without allowed arguments neither set nor contradict the result.
			if (subTermRepMap == null || subTermRepMap.size() == 0) continue;
			if (repMap.size() == 0) {
				repMap = subTermRepMap;
			} else if (!repMap.equals(subTermRepMap)) {
				throw new AmbiguityException("Replacement Map of function symbol " + function + " is ambiguous");
			}
		}
		return repMap;
	}
	
	
	/**
	 * @return the forbidden flag
	 */
	public boolean isForbidden() {
		return forbidden;
	}
	
	/**
	 * @param forbidden the forbidden flag to set
	 */
	public void setForbidden(boolean forbidden) {
		this.forbidden = forbidden;
	}
	
	/**
	 * @return the variable flag
	 */
	public boolean isVariable() {
		return variable;
	}
	
	/**
	 * @param variable the variable flag to set
	 */
	public void setVariable(boolean variable) {
		this.variable = variable;
	}
	
	
	/**
	 * @return the function
	 */
	public String getFunction() {
		return function;
	}
	
	/**
	 * @param function the function to set
	 */
	public void setFunction(String function) {
		this.function = function;
	}
	
	/**
	 * @return the subterms
	 */
	public List<Term> getSubterms() {
		return subterms;
	}
	
	/**
	 * @param subterms the subterms to set
	 */
	public void setSubterms(List<Term> subterms) {
		this.subterms = subterms;
	}


	@Override
	public String toString() {
		// Flags are not printed; a node with a null or empty argument list prints only its symbol.
		StringBuffer returnString = new StringBuffer();
		returnString.append(function);
		if (subterms != null && subterms.size() > 0) {
			returnString.append("(");
			Iterator<Term> termIter = subterms.iterator();
			if (termIter.hasNext()) returnString.append(termIter.next().toString());
			while(termIter.hasNext()) {
				returnString.append(", ");
				returnString.append(termIter.next().toString());
			}
			returnString.append(")");
		}
		return returnString.toString();
	}


	/* (non-Javadoc)
	 * @see dranerix.datastructures.Term#getVariables()
	 */
	@Override
	public Set<String> getVariables() {
		Set<String> vars = new HashSet<String>();
		// A variable node returns just its own name without visiting its subterms.
		if (isVariable()) {
			vars.add(getFunction());
			return vars;
		}
		if (subterms != null && subterms.size() > 0) {
			for (Term subterm : subterms) {
				vars.addAll(subterm.getVariables());
			}
		}
		return vars;
	}


	/* (non-Javadoc)
	 * @see dranerix.datastructures.Term#getAllowedSubtermsWithRoot(java.util.List)
	 */
	@Override
	public List<Term> getAllowedSubtermsWithRoot(List<String> rootSymbols) {
		List<Term> subtermsWithRoot = new ArrayList<Term>();
		// Copies are collected in preorder, and the root is tested whatever its own flag;
		// recursion stops at forbidden children, so nothing beneath them is returned.
		if (rootSymbols.contains(this.getFunction())) {
			subtermsWithRoot.add(new TermImpl(this));
		}
		if (subterms != null) {
			for (Term subterm : subterms) {
				if (!subterm.isForbidden()) {
					subtermsWithRoot.addAll(subterm.getAllowedSubtermsWithRoot(rootSymbols));
				}
			}
		}
		return subtermsWithRoot;
	}


	/* (non-Javadoc)
	 * @see dranerix.datastructures.Term#markRoot()
	 */
	@Override
	public void markRoot() {
		// Appends one "#" per call, and demarkRoot strips only one, so two calls need two
		// demarkRoot calls.
		String function = this.function;
		this.function = function + "#";
	}


	/* (non-Javadoc)
	 * @see dranerix.datastructures.Term#demarkRoot()
	 */
	@Override
	public void demarkRoot() {
		if (function.endsWith("#")) {
			function = function.substring(0, function.length() - 1);
		}
	}


	@Override
	public void instantiate(Substitution subst) {
		// A variable root in the substitution takes the value's symbol, variable flag and argument
		// list but keeps its own forbidden flag; a key mapped to null leaves it as it is.
		if (isVariable() && subst.getSubstitution().containsKey(this.getFunction())) {
			Term t = subst.getSubstitution().get(this.getFunction());
			if (t != null) {
				function = t.getFunction();
				variable = t.isVariable();
				subterms = t.getSubterms();
			}
		}
		// Variable children are replaced in the parent's list below, since a child cannot swap
		// itself out of that list.
		if (subterms == null || subterms.size() == 0) return;
		for (int i = 0; i < subterms.size(); i++) {
			if (subterms.get(i).isVariable()) {
				// The child's flag is restored after replacement, so the inserted copy keeps this
				// position's forbidden flag instead of the value's.
				boolean subtermIsForbidden = subterms.get(i).isForbidden();
				String variable = subterms.get(i).getFunction();
				if (subst.getSubstitution().containsKey(variable)) {
					subterms.set(i, new TermImpl(subst.getSubstitution().get(variable)));
				}
				subterms.get(i).setForbidden(subtermIsForbidden);
			} else {
				subterms.get(i).instantiate(subst);
			}
		}
	}


	@Override
	public boolean containsVariable(String var) {
		if (isVariable() && getFunction().equals(var)) {
			return true;
		}
		boolean containsVar = false;
		if (subterms != null && subterms.size() > 0) {
			for (Term subterm : subterms) {
				// Once a match is found, || skips the calls for the remaining children.
				containsVar = containsVar || subterm.containsVariable(var);
			}
		}
		return containsVar;
	}


	@Override
	public void renameVariables() {
		if (this.isVariable()) {
			// Each call adds another underscore, so two calls turn x into __x.
			this.setFunction("_" + this.getFunction());
		}
		if (subterms != null && subterms.size() > 0) {
			for (Term subterm : subterms) {
				subterm.renameVariables();
			}
		}
	}


	@Override
	public void ren(String var) {
		// Tries var plus the shared counter, skipping names already used as variables in this
		// subtree; with var "y" and counter 5 the first try is "y5".
		String tempVar = (var + tempFreeVariable++);
		while(containsVariable(tempVar)) {
			tempVar = (var + tempFreeVariable++); 
		}
		// Each node draws its own number, so repeated occurrences of one variable get different
		// names.
		if (this.isVariable()) {
			this.setFunction(tempVar);
		}
		if (subterms != null && subterms.size() > 0) {
			for (Term subterm : subterms) {
				subterm.ren(var);
				// Extra increment between children, so numbers are never reused.
				tempFreeVariable++;
			}
		}
	}


	@Override
	public void cap(String var, Collection<String> definedFunctions) {
		// A name is drawn at every node whether used or not.
		String tempVar = (var + tempFreeVariable++);
		while(containsVariable(tempVar)) {
			tempVar = (var + tempFreeVariable++); 
		}
		// A defined symbol becomes a fresh variable and loses its arguments, so the loop below
		// finds none. With var "z" and counter 7, c(f(x), y) with f defined draws z7 at c (unused)
		// and z8 at f, giving c(z8, y).
		if (definedFunctions.contains(this.getFunction())) {
			function = tempVar;
			variable = true;
			if (subterms != null) subterms.clear();
		}
		if (subterms != null && subterms.size() > 0) {
			for (Term subterm : subterms) {
				subterm.cap(var, definedFunctions);
			}
		}
	}


	@Override
	public void demarkVariables() {
		// Clears the flag on every node, forbidden positions included.
		variable = false;
		if (subterms != null && subterms.size() > 0) {
			for (Term subterm : subterms) {
				subterm.demarkVariables();
			}
		}
	}
	
	@Override
	public boolean isLinear() {
		return isLinear(new HashSet<String>());
	}
	
	/**
	 * vars is shared across the whole walk, so f(x, g(x)) is non-linear; after the first false, &&
	 * skips the remaining children.
	 */
	private boolean isLinear(Set<String> vars) {
		if (this.isVariable()) {
			boolean linear = !vars.contains(this.getFunction());
			vars.add(this.getFunction());
			return linear;
		}
		boolean linear = true;
		if (subterms != null && subterms.size() > 0) {
			for (Term subterm : subterms) {
				linear = linear && ((TermImpl) subterm).isLinear(vars);
			}
		}
		return linear;
	}


	@Override
	public Set<String> getReplacingVariables() {
		// Collects variables reachable without passing a forbidden argument; the root's own flag
		// is not checked.
		Set<String> variables = new HashSet<String>();
		if (isVariable()) {
			variables.add(getFunction());
		} else if (subterms != null && subterms.size() > 0) {
			for (Term subterm : subterms) {
				if (!subterm.isForbidden()) {
					variables.addAll(subterm.getReplacingVariables());
				}
			}
		}
		return variables;
	}


	@Override
	public Set<String> getHiddenSymbols() {
		Set<String> hiddenSymbols = new HashSet<String>();
		// Descends only into forbidden children, so with f(g(h)), g allowed and h forbidden, h is
		// not reported.
		if (isForbidden() && !isVariable()) {
			hiddenSymbols.add(getFunction());
		}
		if (subterms != null && subterms.size() > 0) {
			for (Term subterm : subterms) {
				if (subterm.isForbidden()) {
					hiddenSymbols.addAll(subterm.getHiddenSymbols());
				}
			}
		}
		return hiddenSymbols;
	}
	
	


	@Override
	public int hashCode() {
		// All four fields feed the hash, so a term must not be changed while held in a hash set.
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + (forbidden ? 1231 : 1237);
		result = PRIME * result + ((function == null) ? 0 : function.hashCode());
		result = PRIME * result + ((subterms == null) ? 0 : subterms.hashCode());
		result = PRIME * result + (variable ? 1231 : 1237);
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, and flags count, so the same shape with different forbidden flags is
		// unequal.
		if (getClass() != obj.getClass())
			return false;
		final TermImpl other = (TermImpl) obj;
		if (forbidden != other.forbidden)
			return false;
		if (function == null) {
			if (other.function != null)
				return false;
		} else if (!function.equals(other.function))
			return false;
		if (subterms == null) {
			if (other.subterms != null)
				return false;
		} else if (!subterms.equals(other.subterms))
			return false;
		if (variable != other.variable)
			return false;
		return true;
	}


	/* (non-Javadoc)
	 * @see dranerix.datastructures.Term#narrow(dranerix.datastructures.RewriteSystem, int, boolean, dranerix.datastructures.Strategy)
	 */
	public Set<Pair<Term,Substitution>> narrow(RewriteSystem trs, int variablePrefixCounter, boolean root, Strategy strat) {
		Set<Pair<Term,Substitution>> narrowings = new HashSet<Pair<Term,Substitution>>();
		// Variables are never narrowed, at this level or below.
		if (isVariable()) return narrowings;
		// With root true no rule is tried at this node, only in allowed subterms; recursive calls
		// pass false.
		if (!root) {
			for (Rule r : trs.getRules()) {
				// Renaming works on a copy, so the rewrite system's rules keep their names.
				Rule rule = new RuleImpl(r);
				// The prefix counter starts above every prefix used by earlier calls and is raised
				// until no variable in this term starts with "_x" + counter. Renaming the rule copy
				// to that prefix keeps its variables apart from the whole pair, including variables
				// that earlier narrowings put into it, before unification.
				variablePrefixCounter = Math.max(variablePrefixCounter, narrowingPrefixCounter.get() + 1);
				while (containsVariablePrefix("_x" + variablePrefixCounter)) {
					variablePrefixCounter++;
				}
				narrowingPrefixCounter.accumulateAndGet(variablePrefixCounter, Math::max);
				rule.renameVariables("_x" + variablePrefixCounter);
				try {
					// A failed unification only ends this rule's attempt, and the loop moves on to
					// the next rule.
					Substitution subst = UtilityFunctions.unify(this , rule.getLhs());
					// The result is a copy of the right side with the unifier applied; the pair
					// keeps the unifier for the caller.
					Term narrowing = new TermImpl(rule.getRhs());
					narrowing.instantiate(subst);
					// Flags are marked again because the new term carries the right side's flags,
					// not this position's.
					if (strat != null && strat.getReplacementMap() != null) {
						narrowing.markForbiddenTerms(strat.getReplacementMap());
					}
					narrowings.add(new Pair<Term,Substitution>(narrowing , subst));
				} catch (UnificationException e) {}
			}
		}
		if (subterms != null && subterms.size() > 0) {
			for (int i = 0; i < subterms.size(); i++) {
				if (!subterms.get(i).isForbidden()) {
					Set<Pair<Term,Substitution>> subtermNarrowings = subterms.get(i).narrow(trs, ++variablePrefixCounter, false, strat);
					for (Pair<Term,Substitution> subtermNarrowingPair : subtermNarrowings) {
						Term subtermNarrowing = subtermNarrowingPair.getFirst();
						// Each child result gets its own copy of this term with only position i
						// replaced; siblings are copied unchanged and the pair carries the child's
						// substitution.
						Term narrowing = new TermImpl(this);
						narrowing.getSubterms().set(i, subtermNarrowing);
						if (strat != null && strat.getReplacementMap() != null) {
							narrowing.markForbiddenTerms(strat.getReplacementMap());
						}
						narrowings.add(new Pair<Term,Substitution>(narrowing , subtermNarrowingPair.getSecond()));
					}
				}
			}
		}
		return narrowings;
	}

	/* (non-Javadoc)
	 * @see dranerix.datastructures.Term#replaceVariable(java.lang.String, java.lang.String)
	 */
	public void replaceVariable(String oldVar, String newVar) {
		// Non-variable nodes are not renamed, even with the same name.
		if (isVariable()) {
			if (getFunction().equals(oldVar)) {
				setFunction(newVar);
			}
		} else if (subterms != null && subterms.size() > 0) {
			for (Term subterm : subterms) {
				subterm.replaceVariable(oldVar, newVar);
			}
		}
	}
	

	/* (non-Javadoc)
	 * @see dranerix.datastructures.Term#containsVariablePrefix(java.lang.String)
	 */
	public boolean containsVariablePrefix(String prefix) {
		if (isVariable()) {
			// A prefix test, so "_x1" also matches "_x12y"; narrow then skips counter 1 as well.
			if (getFunction().startsWith(prefix)) return true;
			else return false;
		}
		boolean containsPrefix = false;
		if (subterms != null && subterms.size() > 0) {
			for (Term subterm : subterms) {
				containsPrefix = containsPrefix || subterm.containsVariablePrefix(prefix);
			}
		}
		return containsPrefix;
	}


	/* (non-Javadoc)
	 * @see dranerix.datastructures.Term#getFunctions()
	 */
	public Set<String> getFunctions() {
		Set<String> functions = new HashSet<String>();
		// Every non-variable symbol counts, forbidden positions included.
		if (!isVariable()) {
			functions.add(getFunction());
		}
		if (subterms != null && subterms.size() > 0) {
			for (Term subterm : subterms) {
				functions.addAll(subterm.getFunctions());
			}
		}
		return functions;
	}


	@Override
	public Set<Term> getSubtermsOfSignature(Set<String> signature) {
		Set<Term> subtermsOfSignature = new HashSet<Term>();
		// Equal copies collapse into one set element.
		if (!isVariable() && signature.contains(function)) {
			subtermsOfSignature.add(new TermImpl(this));
		}
		if (subterms != null && subterms.size() > 0) {
			for (Term subterm : subterms) {
				subtermsOfSignature.addAll(subterm.getSubtermsOfSignature(signature));
			}
		}
		return subtermsOfSignature;
	}
	
	
	@Override
	public boolean isSubterm(Term potentialSubterm) {
		// The copy takes this node's forbidden flag, so the top-level comparison ignores that
		// flag; flags deeper down and the variable flag must still match.
		Term compareTerm = new TermImpl(potentialSubterm);
		compareTerm.setForbidden(this.isForbidden());
		if (equals(compareTerm)) return true;
		if (subterms != null && subterms.size() > 0) {
			for (Term subterm : subterms) {
				if (subterm.isSubterm(potentialSubterm)) return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean isProperSubterm(Term potentialSubterm) {
		// The equality test at this node is skipped, so only strictly smaller subterms are found.
		if (subterms != null && subterms.size() > 0) {
			for (Term subterm : subterms) {
				if (subterm.isSubterm(potentialSubterm)) return true;
			}
		}
		return false;
	}


	@Override
	public Set<Pair<String, Integer>> getAllFunctionSymbolsWithArity() {
		Set<Pair<String, Integer>> allFunctions = new HashSet<Pair<String,Integer>>();
		if (!isVariable()) {
			int arity = 0;  
			// A null and an empty list both give arity 0; one symbol used with two arities yields
			// two pairs.
			if (subterms != null) arity = getSubterms().size();
			allFunctions.add(new Pair<String, Integer>(getFunction(), arity));
		}
		if (subterms != null && subterms.size() > 0) {
			for (Term subterm : subterms) {
				allFunctions.addAll(subterm.getAllFunctionSymbolsWithArity());
			}
		}
		return allFunctions;
	}


	@Override
	public void filter(Map<String, List<Integer>> filtering) {
		// check if leaf
		if (subterms == null || subterms.size() == 0) return;
		// check if variable
		if (isVariable()) return;
		// An entry lists 1-based positions to drop, or a single negative position whose argument
		// replaces the node.
		List<Integer> selectedSubterms = filtering.get(function);
		// nothing to filter -> apply recursively and return
		if (selectedSubterms == null) {
			if (subterms != null && subterms.size() > 0) {
				for (Term subterm : subterms) {
					subterm.filter(filtering);
				}
			}
			return;
		}
		// Sorts the map's own list in place, descending, so removals don't shift later positions:
		// [1, 3] on f(a, b, c) removes c, then a, giving f(b).
		Collections.sort(selectedSubterms);
		Collections.reverse(selectedSubterms);
		// check if function symbol gets replaced by subterm
		if (selectedSubterms.size() == 1 && selectedSubterms.get(0) < 0) {
			// With [-2], f(a, g(b)) filters g(b) and then becomes it; a position beyond the arity
			// leaves the node and its children unfiltered.
			int subtermIndex = - selectedSubterms.get(0);
			if (subterms != null && subterms.size() >= subtermIndex) {
				Term replaceSubterm = subterms.get(subtermIndex - 1);
				replaceSubterm.filter(filtering);
				this.function = replaceSubterm.getFunction();
				this.variable = replaceSubterm.isVariable();
				this.subterms = replaceSubterm.getSubterms();
			}
			return;
		}
		// remove the listed arguments, highest position first
		for (Integer removeIndex : selectedSubterms) {
			try {
				// removeIndex - 1 is an int, so List.remove(int) is called; an out-of-range
				// position is caught, printed, and the loop goes on.
				subterms.remove(removeIndex - 1);
			} catch(RuntimeException e) {
				System.out.println(this);
				System.out.println(subterms);
				System.out.println(selectedSubterms);
				System.out.println(removeIndex);
				System.out.println(filtering);
				e.printStackTrace();
			}
		}
		// apply filtering to children
		if (subterms != null && subterms.size() > 0) {
			for (Term subterm : subterms) {
				subterm.filter(filtering);
			}
		}
	}


	@Override
	public boolean isNarrowable(RewriteSystem sys) {
		// Starts at 1 on every call and leaves the shared counter alone; the first unifying rule
		// returns true.
		int variablePrefixCounter = 1; 
		boolean narrowable = false;
		if (!isVariable()) {
			for (Rule r : sys.getRules()) {
				Rule rule = new RuleImpl(r);
				while (containsVariablePrefix("_x" + variablePrefixCounter)) {
					variablePrefixCounter++;
				}
				rule.renameVariables("_x" + variablePrefixCounter);
				try {
					UtilityFunctions.unify(this , rule.getLhs());
					return true;
				} catch (UnificationException e) {}
			}
		}
		if (subterms != null && subterms.size() > 0) {
			for (int i = 0; i < subterms.size(); i++) {
				if (!subterms.get(i).isForbidden()) {
					// Once one child succeeds, || skips the remaining checks.
					narrowable = narrowable || subterms.get(i).isNarrowable(sys);
				}
			}
		} else {
			// A leaf that matched no rule cannot be narrowed.
			return false;
		}
		return narrowable;
	}


	@Override
	public boolean hasConstructorContext(String var,
			List<String> definedSymbols) {
		// The helper throws when var occurs below a defined symbol: c(f(x)) with f defined gives
		// false, c(x) gives true. An absent var also gives true, and any other Exception in the
		// helper gives false.
		try {
			hasConstructorContextHelper(var, definedSymbols);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	
	private boolean hasConstructorContextHelper(String var, List<String> definedSymbols) throws Exception {
		if (isVariable() && function.equals(var)) {
			return true;
		}
		if (definedSymbols.contains(function)) {
			boolean containsVariable = false;
			if (subterms != null && subterms.size() > 0) {
				for (Term subterm : subterms) {
					containsVariable = containsVariable || ((TermImpl) subterm).hasConstructorContextHelper(var, definedSymbols);
				}
			} else {
				// A defined constant cannot contain var.
				return false;
			}
			if (containsVariable) {
				throw new Exception();
			}
			return false;
		}
		boolean containsVariable = false;
		if (subterms != null && subterms.size() > 0) {
			for (Term subterm : subterms) {
				containsVariable = containsVariable || ((TermImpl) subterm).hasConstructorContextHelper(var, definedSymbols);
			}
		} else {
			return false;
		}
		return containsVariable;		
	}


	@Override
	public Set<Term> getAllForbiddenSubterms(boolean include) {
		Set<Term> allSubterms = new HashSet<Term>();
		// include turns true at the first forbidden child and stays true below it; the nodes
		// themselves, not copies, are added.
		if (include)
			allSubterms.add(this);
		if (subterms != null && subterms.size() > 0) {
			for (Term subterm : subterms) {
				allSubterms.addAll(subterm.getAllForbiddenSubterms(include || subterm.isForbidden()));
			}
		}
		return allSubterms;
	}


	@Override
	public void removeContextSensitivityFlags() {
		// Every node is cleared, including those under forbidden children.
		if (isForbidden()) setForbidden(false);
		if (subterms != null) {
			for (Term subterm : subterms) {
				subterm.removeContextSensitivityFlags();
			}
		}
	}


	/* (non-Javadoc)
	 * @see dranerix.datastructures.Term#getNonReplacingVariables()
	 */
	public Set<String> getNonReplacingVariables() {
		// A forbidden child contributes all its variables; an allowed child is searched further:
		// f(x, y) with y forbidden gives {y}.
		Set<String> forbiddenVariables = new HashSet<String>();
		if (isVariable() && isForbidden()) {
			forbiddenVariables.add(getFunction());
		}
		if (getSubterms() != null) {
			for (Term subterm : subterms) {
				if (subterm.isForbidden()) {
					forbiddenVariables.addAll(subterm.getVariables());
				} else {
					forbiddenVariables.addAll(subterm.getNonReplacingVariables());
				}
			}
		}
		return forbiddenVariables;
	}


	@Override
	public Set<String> getForbiddenFunctions() {
		Set<String> forbiddenFunctions = new HashSet<String>();
		// Below a forbidden node every non-variable symbol counts, whatever the deeper flags;
		// otherwise the search goes down, unlike getHiddenSymbols, through allowed children too.
		if (isForbidden() && !isVariable()) {
			forbiddenFunctions.add(function);
		}
		if (subterms != null) {
			if (forbidden) {
				for (Term subterm : subterms) {
					forbiddenFunctions.addAll(subterm.getFunctions());
				}
			} else {
				for (Term subterm : subterms) {
					forbiddenFunctions.addAll(subterm.getForbiddenFunctions());
				}
			}
		}
		return forbiddenFunctions;
	}

}
