package dranerix.tests;

import dranerix.DeepVisCore;
import dranerix.datastructures.DependencyPairProblem;
import dranerix.dpProcessor.DPProcessor;
import dranerix.logic.dp.ReductionPairRposSatProcessor;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Properties;
import java.util.Set;

/**
 * Loads a serialized dependency pair problem from a file and applies a single
 * DP processor to it, printing the problem and the result.
 */
public class TestSingleProcessor {

	public static final String USAGE_STRING = "USAGE: java -jar DeepVisCLI.jar [-?] [-m] [-s < file>] [-showstrat] [-t <time in\nms>] [-p < file>] input";
	public static final String DEFAULT_MINISAT_LOCATION = "/home/student/jdoe/Desktop/minisat/MiniSat";
	public static final String DEFAULT_TMP_DIRECTORY = "/tmp/";
	public static final String MINISAT_PATH_PROPERTY = "Minisat";
	public static final String TMP_PATH_PROPERTY = "tmp";

	/**
	 * Main function (entry point of program).
	 * @param args input arguments
	 */
	public static void main(String[] args) {
		TestSingleProcessor m = new TestSingleProcessor();
		try {
			m.process(args);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Method for encapsulating the actual functionality of the main function, i.e., this
	 * method loads the stored problem and runs the processor on it.
	 * @param args
	 */
	private void process(String[] args) {

		Properties props = new Properties();

		props.put(MINISAT_PATH_PROPERTY, DEFAULT_MINISAT_LOCATION);
		props.put(TMP_PATH_PROPERTY, DEFAULT_TMP_DIRECTORY);


		// initialize DeepVisCore
		DeepVisCore.initialize(props);

		// Always the RPOS SAT processor, which presumably needs the Minisat path property set
		// above.
		DPProcessor proc = new ReductionPairRposSatProcessor();
		DependencyPairProblem prob = null;
		FileInputStream fis = null;
        ObjectInputStream in = null;
        try{
        	// Reads the file that Test writes for open problem 2; the path must match the one used
        	// there.
        	fis = new FileInputStream("/home/student/jdoe/Desktop/dpProb.bin");
            in = new ObjectInputStream(fis);
            prob = (DependencyPairProblem)in.readObject();
            in.close();
        }catch(Exception ex){
        	// If reading fails, there is no problem to process.
        	ex.printStackTrace();
        	System.exit(1);
        }

		System.out.println(prob);

		Set<DependencyPairProblem> result = proc.process(prob);

		System.out.println(result);

	}

}
