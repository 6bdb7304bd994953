/*
 * Holds a dependency pair problem in three fields: the set of dependency pairs, the rewrite system
 * and a signature of symbol names. The three-argument constructor stores the given objects as they
 * are. The copy constructor rebuilds each pair and the rewrite system through the implementations'
 * copy constructors and copies the signature into a new set. filter rewrites the pairs and the
 * rewrite system in place, and equals and hashCode both use all three fields.
 */
package dranerix.datastructures.impl;

import dranerix.datastructures.DependencyPairProblem;
import dranerix.datastructures.RewriteSystem;
import dranerix.datastructures.Rule;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class DependencyPairProblemImpl implements DependencyPairProblem {

	private static final long serialVersionUID = 3153259110568968249L;
	
	/**
	 * The fields are public and the getters return these same objects, so any caller that changes
	 * them changes this problem.
	 */
	public Set<Rule> dependencyPairs = null;
	public RewriteSystem rewriteSystem = null;
	public Set<String> signature = null;

	DependencyPairProblemImpl( Set<Rule> dependencyPairs, RewriteSystem rewriteSystem, Set<String> signature ) {
		this.dependencyPairs = dependencyPairs;
		this.rewriteSystem = rewriteSystem;
		this.signature = signature;
	}

	/**
	 * A null argument yields an empty pair set, an empty signature and a null rewrite system.
	 */
	DependencyPairProblemImpl( DependencyPairProblem dp ) {
		this.dependencyPairs = new HashSet<Rule>();
		if ( dp != null ) {
			if ( dp.getDependencyPairs() != null && dp.getDependencyPairs().size() > 0 ) {
				for ( Rule depPair : dp.getDependencyPairs() ) {
					this.dependencyPairs.add( new RuleImpl( depPair ) );
				}
			}
			this.rewriteSystem = new RewriteSystemImpl( dp.getRewriteSystem() );
		}
		this.signature = new HashSet<String>();
		if ( dp != null ) {
			if ( dp.getSignature() != null && dp.getSignature().size() > 0 ) {
				for ( String function : dp.getSignature() )
					this.signature.add( function );			
			}
			this.rewriteSystem = new RewriteSystemImpl( dp.getRewriteSystem() );
		}
	}

	@Override
	public Set<Rule> getDependencyPairs() {
		return dependencyPairs;
	}

	@Override
	public void setDependencyPairs(Set<Rule> dependencyPairs) {
		this.dependencyPairs = dependencyPairs;
	}

	@Override
	public RewriteSystem getRewriteSystem() {
		return rewriteSystem;
	}

	@Override
	public void setRewriteSystem(RewriteSystem rewriteSystem) {
		this.rewriteSystem = rewriteSystem;
	}

	
	/**
	 * Gathers the hidden symbols of each rule's right-hand side in the rewrite system; the
	 * dependency pairs are not consulted, and a null rewrite system throws NullPointerException.
	 */
	public Set<String> getHiddenSymbols() {
		Set<String> hiddenSymbols = new HashSet<String>();
		
		for (Rule r: rewriteSystem.getRules()) {
			hiddenSymbols.addAll(r.getRhs().getHiddenSymbols());
		}
		
		return hiddenSymbols;
	}
	
	
	/**
	 * Only the dependency pairs are printed; the rewrite system and the signature do not appear.
	 */
	public String toString() {
		
		StringBuffer buf = new StringBuffer();
		
		buf.append( dependencyPairs.toString() );
		
		return buf.toString();
	}

	public Set<String> getSignature() {
		return signature;
	}

	public void setSignature(Set<String> signature) {
		this.signature = signature;
	}
	
	
	/**
	 * Adds the root symbol of both sides of each pair, so a pair F(x) -> G(x) contributes F and G.
	 */
	public Set<String> getDependencyPairSymbols() {
		Set<String> dependencyPairSymbols = new HashSet<String>();
		for ( Rule r : dependencyPairs ) {
			dependencyPairSymbols.add( r.getLhs().getFunction() );
			dependencyPairSymbols.add( r.getRhs().getFunction() );
		}
		return dependencyPairSymbols;
	}


	@Override
	public void filter(Map<String, List<Integer>> filtering) {
		//Sort filtering positions in descending order
	    for (List<Integer> intList : filtering.values()) {
	    	Collections.sort(intList);
	    	Collections.reverse(intList);
	    }
		
		for (Rule r : dependencyPairs) {
			r.filter(filtering);
		}
		
		rewriteSystem.filter(filtering);
	}
	
	
	/**
	 * Combines the three fields with multiplier 31 and treats null as 0, matching the fields that
	 * equals compares.
	 */
	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + ((dependencyPairs == null) ? 0 : dependencyPairs.hashCode());
		result = PRIME * result + ((rewriteSystem == null) ? 0 : rewriteSystem.hashCode());
		result = PRIME * result + ((signature == null) ? 0 : signature.hashCode());
		return result;
	}

	/**
	 * Equal only to an object of exactly this class whose three fields are each equal or both
	 * null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final DependencyPairProblemImpl other = (DependencyPairProblemImpl) obj;
		if (dependencyPairs == null) {
			if (other.dependencyPairs != null)
				return false;
		} else if (!dependencyPairs.equals(other.dependencyPairs))
			return false;
		if (rewriteSystem == null) {
			if (other.rewriteSystem != null)
				return false;
		} else if (!rewriteSystem.equals(other.rewriteSystem))
			return false;
		if (signature == null) {
			if (other.signature != null)
				return false;
		} else if (!signature.equals(other.signature))
			return false;
		return true;
	}
	
}
