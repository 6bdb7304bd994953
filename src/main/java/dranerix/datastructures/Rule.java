/*
 * Declares a rewrite rule made of left- and right-hand side terms and an optional list of
 * conditions, each itself a Rule. It also offers in-place operations for marking and renaming
 * variables, filtering argument positions and removing context-sensitivity flags.
 */
package dranerix.datastructures;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface for a rule of a conditional context sensitive TRS.
 */
public interface Rule extends Serializable{

	public void markVariables( List<String> variables );
	
	public void renameVariables( String identifier );
	
	public Term getLhs() ;

	public void setLhs( Term lhs );

	public Term getRhs();

	public void setRhs( Term rhs );

	public List<Rule> getConditions();

	public void setConditions( List<Rule> conditions );

	public boolean isConditional();

	public Set<String> getFunctions();
	
	public void filter(Map<String, List<Integer>> filtering);
	
	public Set<Pair<String, Integer>> getAllFunctionSymbolsWithArity();
	
	public void removeContextSensitivityFlags();
	
}
