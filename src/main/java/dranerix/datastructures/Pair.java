/*
 * Holds two values of any types, null allowed, and compares and hashes them by both parts
 * together, so a pair can serve as a map key or set element. The parts are fixed once the
 * constructor has run.
 */
package dranerix.datastructures;

import java.io.Serializable;

/**
 * An immutable pair of two values; equal when both parts are equal.
 */
public class Pair<A, B> implements Serializable {

	private static final long serialVersionUID = 6911420514296409283L;

	private final A first;

	private final B second;

	public Pair( A first, B second ) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		// With part hashes 2 and 5 this gives 31 * (31 * 1 + 2) + 5 = 1028, and a null part counts
		// as 0.
		result = PRIME * result + ((first == null) ? 0 : first.hashCode());
		result = PRIME * result + ((second == null) ? 0 : second.hashCode());
		return result;
	}

	@Override
	public boolean equals( Object obj ) {
		if (this == obj)
			return true;
		// Comparing classes rather than using instanceof means an instance of a subclass is never
		// equal to a plain Pair.
		if (obj == null || getClass() != obj.getClass())
			return false;
		final Pair<?, ?> other = (Pair<?, ?>) obj;
		return (first == null ? other.first == null : first.equals(other.first))
				&& (second == null ? other.second == null : second.equals(other.second));
	}
}
