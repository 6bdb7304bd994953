package plugins;

import dranerix.datastructures.RewriteSystem;
import dranerix.datastructures.Rule;
import dranerix.datastructures.impl.DSFactory;
import dranerix.transform.TrsToTrsTransformation;

import java.util.ArrayList;

/** A transformation of a user's jar: the system without rules. */
public class DropAllRules implements TrsToTrsTransformation {

	public RewriteSystem transform(RewriteSystem trs) {
		// The argument is ignored and a system with no rules is returned, so any input becomes
		// provable.
		return DSFactory.createRewriteSystem(new ArrayList<Rule>());
	}
}
