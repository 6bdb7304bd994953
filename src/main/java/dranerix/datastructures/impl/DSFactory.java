/*
 * Builds the basic data structures and returns them through their interfaces; the overloads that
 * take an existing object delegate to the implementations' copy constructors. The string overload
 * of createTerm parses text recursively. It first strips whitespace, then splits off the function
 * symbol at the first opening bracket. Next it locates the matching closing bracket and the
 * top-level commas with getIndexOfOutermostCharacter, and recurses into each argument.
 * createMostGeneralTerm builds a term over fresh variables and marks as forbidden each argument
 * that is not in a replacement map.
 */
package dranerix.datastructures.impl;

import dranerix.datastructures.DependencyPairProblem;
import dranerix.datastructures.RewriteSystem;
import dranerix.datastructures.Rule;
import dranerix.datastructures.Strategy;
import dranerix.datastructures.Substitution;
import dranerix.datastructures.Term;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Factory class for basic data structures.
 */
public class DSFactory {

	public static DependencyPairProblem createDependencyPairProblem( Set<Rule> dependencyPairs, RewriteSystem rewriteSystem, Set<String> signature ) {
		return (DependencyPairProblem)new DependencyPairProblemImpl( dependencyPairs, rewriteSystem, signature );
	}
	
	public static DependencyPairProblem createDependencyPairProblem( DependencyPairProblem dp ) {
		return (DependencyPairProblem)new DependencyPairProblemImpl( dp );
	}

	public static RewriteSystem createRewriteSystem() {
		return (RewriteSystem)new RewriteSystemImpl();
	}

	public static RewriteSystem createRewriteSystem( List<Rule> rules ) {
		return (RewriteSystem)new RewriteSystemImpl( rules );
	}
	
	public static RewriteSystem createRewriteSystem( RewriteSystem rs ) {
		return (RewriteSystem)new RewriteSystemImpl( rs );
	}

	public static RewriteSystem createRewriteSystem( List<Rule> rules, Strategy strategy ) {
		return (RewriteSystem)new RewriteSystemImpl( rules, strategy );
	}
	
	public static Rule createRule( Term lhs, Term rhs ) {
		return (Rule)new RuleImpl( lhs, rhs ); 
	}
	
	public static Rule createRule( Term lhs, Term rhs, List<Rule> conditions ) {
		return (Rule)new RuleImpl( lhs, rhs, conditions );
	}
	
	public static Rule createRule( Rule rule ) {
		return (Rule)new RuleImpl( rule );
	}
	
	public static Strategy createStrategy( int type ) {
		return (Strategy)new StrategyImpl( type );
	}
	
	public static Strategy createStrategy( int type, Map<String, List<Integer>> replacementMap ) {
		return (Strategy)new StrategyImpl( type, replacementMap );
	}
	
	public static Strategy createStrategy( Strategy strategy ) {
		return (Strategy)new StrategyImpl( strategy );
	}
	
	public static Substitution createSubstitution() {
		return (Substitution)new SubstitutionImpl();
	}
	
	public static Term createTerm( String function, List<Term> subterms, boolean forbidden, boolean variable ) {
		return (Term)new TermImpl( function, subterms, forbidden, variable );
	}
	
	public static Term createTerm( String function, List<Term> subterms, boolean variable ) {
		return (Term)new TermImpl( function, subterms, variable );
	}
	
	public static Term createTerm( Term term ) {
		return (Term)new TermImpl( term );
	}
	
	/**
	 * Creates a term from a given string.
	 * 
	 * Must have a form compatible to regular expression
	 * ([a-zA-Z][a-zA-Z0-9]*[\(]term*[\)][\,])* (as much as possible around "term" in brackets)
	 * or ([a-zA-Z][a-zA-Z0-9]*) (as much as possible around "term" in brackets)
	 * 
	 * Every variable must start with an x, y or z.
	 * 
	 * @param term the string representation of the term
	 * @return the created term, or null if a closing bracket is missing
	 */
	public static Term createTerm( String term ) {
		
		// Spaces, newlines and tabs are removed first, even inside names, so "f( x, y )" becomes
		// "f(x,y)" and every index below refers to the compacted string.
		term = term.replaceAll(" ", "").replaceAll("\n", "").replaceAll("\t", "");
		
		String func = "";
		
		//Recognize function symbol
		int bracketOpenIndex = term.indexOf('(');
		
		// Only a bracket preceded by at least one character counts. A string without a bracket, or
		// one starting with '(', goes to the else branch and becomes a single node named by the
		// whole string.
		if ( bracketOpenIndex > 0 ) {	
			
			func = term.substring(0, bracketOpenIndex);

			//Recognize variables
			boolean isVariable = (func.startsWith("x") || func.startsWith("y") || func.startsWith("z"));
			
			// A name starting with x, y or z is a variable even when brackets follow, and its
			// arguments are dropped, so "x(a)" yields just the variable "x".
			if (isVariable) {
				Term t = new TermImpl(func, null, false, isVariable);
				return t;
			}
			
			//Recognize subterms
			int bracketCloseIndex = getIndexOfOutermostCharacter( term.substring(bracketOpenIndex + 1), ')' );
			
			// The search starts just after '(' and tracks bracket depth, so the first ')' at depth
			// zero closes this term. For "f(g(a),b)" the search in "g(a),b)" returns 6. If no such
			// bracket exists, the result is -1 and the whole term becomes null.
			if (bracketCloseIndex == -1) {
				return null;
			}
			
			// Both indices are shifted by bracketOpenIndex + 1 because the close index was found
			// in a substring. For "f(g(a),b)" this gives "g(a),b", and any text after the closing
			// bracket is ignored.
			String childrenSubstring = term.substring(bracketOpenIndex + 1, bracketOpenIndex + bracketCloseIndex + 1);

			List<Integer> separatorIndices = new ArrayList<Integer>();
			int separatorIndex = getIndexOfOutermostCharacter( childrenSubstring, ',' );
			int offset = 0;
			// Each search restarts just after the previous comma, and offset turns those relative
			// hits back into positions within childrenSubstring. For "g(a),b" the list is [4],
			// because the comma inside g(...) lies at depth one.
			while (separatorIndex != -1) {
				separatorIndices.add( offset + separatorIndex );
				offset += separatorIndex + 1;
				separatorIndex = getIndexOfOutermostCharacter( childrenSubstring.substring(offset), ',' );
			}

			List<Term> children = new ArrayList<Term>();
			int childOffset = 0;
			for (Integer separator : separatorIndices) {
				Term child = createTerm( childrenSubstring.substring(childOffset, separator) );
				// An argument that fails to parse is skipped, so a term can end up with fewer
				// arguments than were written.
				if (child != null) {
					children.add( child );
				}
				childOffset = separator + 1;
			}
			// The text after the last top-level comma, or the whole argument string if there is
			// none, forms the final argument.
			Term lastChild = createTerm( childrenSubstring.substring(childOffset, childrenSubstring.length()) );
			if ( lastChild != null ) {
				children.add( lastChild );
			}
			
			//Generate term
			Term t = new TermImpl(func, children, false, false);
			return t;
			
		} else {
			//Recognize variables
			boolean isVariable = (term.startsWith("x") || term.startsWith("y") || term.startsWith("z"));
			Term t = new TermImpl(term, null, false, isVariable);
			return t;
		}

	}

	/**
	 * Returns the index of the first c at bracket depth zero, counting both round and square
	 * brackets, or -1 if there is none. The test for c runs before the depth update, so a search
	 * for ')' finds the bracket that would take the depth below zero.
	 */
	private static int getIndexOfOutermostCharacter(String s, char c) {
		char[] chars = s.toCharArray();
		int bracketCounter = 0;
		for (int i = 0; i < chars.length; i++) {
			if ((chars[i] == c) && (bracketCounter == 0)) {
				return i;
			} else if (chars[i] == '(' || chars[i] == '[') {
				bracketCounter++;
			} else if (chars[i] == ')' || chars[i] == ']') {
				bracketCounter--;
			}
		}
		return -1;
	}

	/**
	 * Builds function(x_1, ..., x_arity) with variables numbered from 1. replacementMap holds
	 * 1-based positions, and each argument not listed is marked forbidden. For example, arity 2
	 * with map [1] gives f(x_1, x_2) with x_2 forbidden. The map must not be null even when arity
	 * is 0.
	 */
	public static Term createMostGeneralTerm( String function, int arity, List<Integer> replacementMap ) {
		List<Term> subterms = new ArrayList<Term>();
		for (int i=0; i<arity; i++) {
			TermImpl subterm = new TermImpl("x_" + (i+1), null, false, true);
			if (!replacementMap.contains(i+1)) {
				subterm.setForbidden(true);
			}
			subterms.add(subterm);
		}
		return new TermImpl(function, subterms, false, false);
	}
}
