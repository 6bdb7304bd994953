package dranerix.datastructures;

import dranerix.datastructures.exceptions.UnificationException;

import java.io.Serializable;
import java.util.Map;

/**
 * Interface for a mapping from variables to terms.
 */
public interface Substitution extends Serializable {

	public Map<String, Term> getSubstitution();

	/**
	 * Adds the bindings of s to this one; raises UnificationException when the two cannot be
	 * combined.
	 */
	public void merge( Substitution s ) throws UnificationException;
	
}
