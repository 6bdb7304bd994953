package dranerix.output;

import java.io.OutputStream;
import java.util.List;

/**
 * OutputWriter.java - Interface for classes that take an OutputStream and a List<OutputElement> 
 *                     and write the content of the List to the OutputStream
 */

public interface OutputWriter {

	/**
	 * The stream passed in is left open.
	 */
	public void printOutput(OutputStream unBufWriter, List<OutputElement> output);
}
