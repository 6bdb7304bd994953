package plugins;

import dranerix.output.OutputElement;
import dranerix.output.OutputWriter;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

/** An output writer of a user's jar: one line per element. */
public class PlainOutputWriter implements OutputWriter {

	public void printOutput(OutputStream stream, List<OutputElement> output) {
		// The writer is flushed but never closed, so the caller's stream stays open.
		PrintStream out = new PrintStream(stream);
		for (OutputElement element : output) {
			out.println("plain " + element.getDescription() + ": " + element.getData());
		}
		out.flush();
	}
}
