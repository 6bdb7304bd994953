/*
 * Checks that unifying two deeply nested terms finishes without throwing; the returned result is
 * never examined, so only an exception fails the test.
 */
package dranerix.tests;

import dranerix.datastructures.Term;
import dranerix.datastructures.UtilityFunctions;
import dranerix.datastructures.impl.DSFactory;

import junit.framework.TestCase;

public class UnificationTest extends TestCase {

	/**
	 * Test method for {@link dranerix.datastructures.UtilityFunctions#unify}.
	 */
	public void testUnification() {
		// Matching t against s position by position binds x1 to f(x0, x0), x2 to f(x1, x1) and so
		// on, so each binding, fully expanded, doubles in size.
		Term t = DSFactory.createTerm("f(f(x0, x0), f(f(x1, x1), f(f(x2, x2), f(f(x3, x3), f(f(x4, x4), f(f(x5, x5), f(f(x6, x6), f(f(x7, x7), f(f(x8, x8), f(f(x9, x9), f(f(x10, x10), f(f(x11, x11), f(f(x12, x12), f(f(x13, x13), f(f(x14, x14), f(f(x15, x15), f(f(x16, x16), f(f(x17, x17), f(x18, x18)))))))))))))))))))");
		Term s = DSFactory.createTerm("f(x1, f(x2, f(x3, f(x4, f(x5, f(x6, f(x7, f(x8, f(x9, f(x10, f(x11, f(x12, f(x13, f(x14, f(x15, f(x16, f(x17, f(x84, x19))))))))))))))))))");
		
		try {
			UtilityFunctions.unify(t, s);
		} catch (Exception e) {
			fail();
		}
	}

}
