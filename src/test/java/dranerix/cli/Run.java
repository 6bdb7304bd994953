package dranerix.cli;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs one of the programs as a user does: a child JVM with this JVM's java and class path.
 */
public class Run {

	public final int exit;
	public final String out;
	public final String err;

	private Run(int exit, String out, String err) {
		this.exit = exit;
		this.out = out;
		this.err = err;
	}

	/** The first line of standard output: YES, NO, MAYBE or TIMEOUT for Main. */
	public String answer() {
		// This splits at most once, so only the first line is read. trim also drops a trailing
		// carriage return.
		return out.split("\n", 2)[0].trim();
	}

	/** Standard output without the colouring spans, so terms read as in the input. */
	public String html() {
		// Only span tags are stripped. All other markup stays, so the contains checks match the
		// rest of the HTML exactly.
		return out.replaceAll("<span[^>]*>|</span>", "");
	}

	/** Main with the shipped properties file and the given arguments. */
	public static Run main(String... args) throws Exception {
		// The shipped properties option goes first, ahead of the caller's arguments.
		List<String> all = new ArrayList<String>(Arrays.asList("-p", "deepvis.properties"));
		all.addAll(Arrays.asList(args));
		return program("dranerix.cli.main.Main", all.toArray(new String[0]));
	}

	/** Main on an input under src/test/resources/inputs, alone or with a strategy text. */
	public static Run prove(String input, String strategy) throws Exception {
		if (strategy == null) {
			return main(input(input));
		}
		return main("-s", write("strategy", strategy), input(input));
	}

	public static String input(String name) {
		return "src/test/resources/inputs/" + name;
	}

	public static String write(String prefix, String text) throws Exception {
		Path file = Files.createTempFile(prefix, ".txt");
		// The file is removed when this test JVM exits, which is after the child has already read
		// it.
		file.toFile().deleteOnExit();
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
		return file.toString();
	}

	public static Run program(String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		// The child runs with this JVM's java and class path, so it runs the classes under test.
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(mainClass);
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).start();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// Standard error is drained on its own thread while standard output is read here. Reading
		// one after the other could stall the child once the unread pipe's buffer fills.
		Thread errReader = new Thread(() -> copy(process.getErrorStream(), err));
		errReader.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(process.getInputStream(), out);
		int exit = process.waitFor();
		// Join before building the result so that every byte of standard error has been copied.
		errReader.join();
		return new Run(exit, out.toString("UTF-8"), err.toString("UTF-8"));
	}

	private static void copy(InputStream in, ByteArrayOutputStream out) {
		try {
			in.transferTo(out);
		} catch (java.io.IOException e) {
			// Wrapped as unchecked because the lambda that runs this on the reader thread cannot
			// throw IOException.
			throw new RuntimeException(e);
		}
	}
}
