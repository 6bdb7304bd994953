package dranerix.transform;

import dranerix.datastructures.RewriteSystem;

/**
 * An interface for transformations that turn a rewrite system into another
 * rewrite system (e.g. the unraveling of conditional systems).
 */
public interface TrsToTrsTransformation {

	/**
	 * Returns the transformed rewrite system.
	 */
	public RewriteSystem transform(RewriteSystem trs);
}
