package dranerix.datastructures;

import dranerix.datastructures.exceptions.AmbiguityException;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Term extends Serializable {

	/**
	 * Prefix used for variable names that are generated rather than written by the user.
	 */
	public static final String NEW_VARIABLE_PREFIX = "_x";
	
	/**
	 * Marks every subterm which is forbidden 
	 */
	public void markForbiddenTerms( Map<String, List<Integer>> replacementMap );
	
	/**
	 * Marks every subterm below the given function symbol whose argument position is not in replacementMap
	 */
	public void markForbiddenTerms( String function, List<Integer> replacementMap );
	
	/**
	 * Marks all variables of a term.
	 * 
	 * @param symbols the names of those functions which should be regarded as variables
	 */
	public void markVariables( List<String> symbols );
	
	/**
	 * Returns the replacement map for strategies of the sort fu_{Tid}(l1,...,lk)
	 * 
	 * @param Tid The identifier for a TRS
	 */
	public List<Integer> getReplacementMap( String Tid ) throws AmbiguityException;

	public boolean isForbidden();

	public void setForbidden( boolean forbidden );

	public boolean isVariable();

	public void setVariable( boolean variable );

	public String getFunction();

	public void setFunction( String function );

	public List<Term> getSubterms();

	public void setSubterms( List<Term> subterms );

	public Set<String> getVariables();

	public List<Term> getAllowedSubtermsWithRoot(List<String> symbolsContainedInDPs);

	public void markRoot();
	
	public void demarkRoot();
	
	public void instantiate( Substitution substitution );
	
	public boolean containsVariable( String variable );
	
	public void renameVariables();
	
	public void ren( String Tid );

	public void cap( String identifier, Collection<String> symbols );

	public void demarkVariables();
	
	/**
	 * Linearity Test
	 * 
	 * @return false iff any variable occurs twice in the term
	 */
	public boolean isLinear();
	
	
	public Set<String> getReplacingVariables();
	
	
	public Set<String> getNonReplacingVariables();
	
	
	public Set<String> getHiddenSymbols();
	
	
	/**
	 * Returns each narrowed term together with the substitution used to reach it; length bounds
	 * the number of narrowing steps.
	 */
	public Set<Pair<Term, Substitution>> narrow( RewriteSystem trs, int length, boolean allowForbiddenNarrowing, Strategy s );
	
	
	public void replaceVariable(String oldName, String newName);
	
	
	/**
	 * True when some variable name in the term begins with the given prefix, for example one made
	 * with NEW_VARIABLE_PREFIX.
	 */
	public boolean containsVariablePrefix(String prefix);
	
	
	public Set<String> getFunctions();

	
	public Set<Term> getSubtermsOfSignature(Set<String> s);


	public boolean isSubterm(Term term);

	
	/**
	 * Unlike isSubterm, a term is not counted as a proper subterm of itself.
	 */
	public boolean isProperSubterm(Term term);

	
	public Set<Pair<String, Integer>> getAllFunctionSymbolsWithArity();

	
	public void filter(Map<String, List<Integer>> filter);
	
	
	public boolean isNarrowable(RewriteSystem TRS);
	
	
	public boolean hasConstructorContext(String Tid, List<String> constructors);

	
	/**
	 * includeRoot decides whether the term itself may be counted when it is forbidden.
	 */
	public Set<Term> getAllForbiddenSubterms( boolean includeRoot );
	
	
	public void removeContextSensitivityFlags();
	
	public Set<String> getForbiddenFunctions();

}
