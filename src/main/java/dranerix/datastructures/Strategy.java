/*
 * Declares a rewriting strategy as an int type, taken from the constants below, together with a
 * replacement map from function symbols to lists of argument positions.
 */
package dranerix.datastructures;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Interface for a context sensitive strategy.
 */
public interface Strategy extends Serializable {
	
	public static final int INNERMOST = 0;
	public static final int OUTERMOST = 1;
	public static final int CONTEXTSENSITIVE = 2;
	public static final int ARBITRARY = -1;

	public void setReplacementMap(Map<String, List<Integer>> replacementMap);

	public Map<String, List<Integer>> getReplacementMap();
	
	public void addRestriction( String f, List<Integer> pos );
	
	public int getType();
}
