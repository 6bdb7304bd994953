package dranerix.datastructures.impl;

import dranerix.datastructures.Substitution;
import dranerix.datastructures.Term;
import dranerix.datastructures.UtilityFunctions;
import dranerix.datastructures.exceptions.UnificationException;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of Substitution interface
 */
class SubstitutionImpl implements Substitution {
	
    private static final long serialVersionUID = -5517536148298843421L;

    private Map<String,Term> substitution = new HashMap<String, Term>();

	/**
	 * @return the substitution as a map of strings to terms.
	 */
	public Map<String, Term> getSubstitution() {
		return substitution;
	}

	/**
	 * Adds the bindings from newSubst to this substitution. A variable bound in both gets its two
	 * terms unified, and the unifier is merged in recursively. A binding of a variable to a term
	 * containing that variable is skipped when the term's function name is the variable itself,
	 * and otherwise throws.
	 */
	public void merge(Substitution newSubst) throws UnificationException {

		// Unify if both substitutions contain the same variable
		for (String variable: newSubst.getSubstitution().keySet()) {
			if (newSubst.getSubstitution().get(variable).containsVariable(variable)) {
				// Occurs check
				if (!newSubst.getSubstitution().get(variable).getFunction().equals(variable))
					throw new UnificationException("Occurs Check");
				else
					continue;
			}
			if (!substitution.containsKey(variable)) {
				// After a new binding, the terms already held are instantiated with newSubst, and
				// newSubst's terms with this substitution, so neither side is left with a variable
				// the other binds. This changes the Term objects of newSubst too.
				substitution.put(variable,newSubst.getSubstitution().get(variable));
				// Instantiate all substitution terms with the newSubst
				for (Term t: substitution.values()) {
					t.instantiate(newSubst);
				}
				for (Term t: newSubst.getSubstitution().values()) {
					t.instantiate(this);
				}
			} else {
				Term t1 = substitution.get(variable);
				Term t2 = newSubst.getSubstitution().get(variable);
				Substitution unifiedSubst = UtilityFunctions.unify(t1, t2);
				TermImpl newSubstTerm = new TermImpl(t2); 
				newSubstTerm.instantiate(unifiedSubst);
				substitution.put(variable, newSubstTerm);
				// Recursing on the unifier can throw UnificationException after this map has
				// already been changed, so a failed merge leaves it partly updated.
				merge(unifiedSubst);
			}
		}


	}

	/**
	 * @return the content of the substitution as a string.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (String variable: substitution.keySet()) {
			buf.append(variable);
			buf.append(" -> ");
			buf.append(substitution.get(variable));
			buf.append("\n");
		}
		return buf.toString();
	}



}
