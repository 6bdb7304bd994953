/*
 * Checked exception that carries nothing but its message.
 */
package dranerix.datastructures.exceptions;

public class AmbiguityException extends Exception {

	private static final long serialVersionUID = -2179034617204562873L;

	public AmbiguityException( String s ) {
		super( s );
	}
	
}
