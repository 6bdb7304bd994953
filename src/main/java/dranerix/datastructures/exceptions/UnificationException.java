/*
 * A checked exception raised when two terms cannot be unified; each constructor passes its message
 * and cause straight to Exception.
 */
package dranerix.datastructures.exceptions;

public class UnificationException extends Exception {

	private static final long serialVersionUID = 4083059227488593426L;

	public UnificationException () {
		super();
	}
	
	public UnificationException( String s ) {
		super( s );
	}
	
	public UnificationException( Throwable e ) {
		super( e );
	}
	
	public UnificationException( String s, Throwable e ) {
		super( s, e );
	}
	
}
