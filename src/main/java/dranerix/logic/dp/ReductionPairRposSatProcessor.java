package dranerix.logic.dp;

import dranerix.DeepVisCore;
import dranerix.datastructures.DependencyPairProblem;
import dranerix.datastructures.Pair;
import dranerix.datastructures.Rule;
import dranerix.datastructures.Strategy;
import dranerix.datastructures.Term;
import dranerix.datastructures.impl.DSFactory;
import dranerix.dpProcessor.AbstractCSProcessor;
import dranerix.output.OutputElement;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.sat4j.core.VecInt;
import org.sat4j.specs.ContradictionException;
import org.sat4j.specs.ISolver;
import org.sat4j.tools.DimacsOutputSolver;
import org.sat4j.tools.GateTranslator;

/**
 * 
 * Reduction pair processor which searches for a recursive path order with status
 * and an argument filtering by encoding the problem to SAT and handing it to an
 * external minisat. Strictly oriented dependency pairs are removed.
 *
 */
public class ReductionPairRposSatProcessor extends AbstractCSProcessor {

    private static final long serialVersionUID = -551492797354778504L;


    // ------- Paths & files ------

    public static final String MINISAT_PATH_PROPERTY = "Minisat";
    public static final String TMP_PATH_PROPERTY = "tmp";


    /**
     * Minisat path without temp filename and arguments
     */
    private String minisatPath = "/minisat/";
    private String tmpPath = "/tmp/";

    /**
     * We use the current execution time in order to prevent delivering contaminated
     * temp files to a user processor
     */
    private long execTimeFlag = -1;

    public static final String TMP_INPUT_FILE = "_dranerix_minisat_input";
    public static final String TMP_OUTPUT_FILE = "_dranerix_minisat_result";
    public static final String TMP_PREPARATION_FILE = "_dranerix_minisat_preparation";
    public static final String TMP_FILE_EXTENSION = ".tmp";

    // ------- precedence ------

    public static final int SMALLER = -1;
    public static final int GREATER = 1;
    public static final int EQUAL = 0;


    // ------- Translation ------

    /**
     * Used to generate unique SAT Variables;
     */
    private static int satVariableCounter = 1;

    /**
     * Upper bound for the interesting SAT variables (used for output buffering)
     */
    private int greatestRelevantVariable = 0;


    /**
     * Bit encoding of the precedence of every function symbol.
     */
    private Map<String,List<Integer>> precedenceVariables = null;


    /**
     * true: multiset, false: lex
     */
    private Map<String,Integer> statusVariables = null;

    private Map<String,List<List<Integer>>> permutationVariables = null;

    private Map<Pair<Pair<List<Term>, List<Term>>,Pair<String,String>>,List<List<Integer>>> multisetCoverDeltaVariables= null;
    private Map<Pair<Pair<List<Term>, List<Term>>,Pair<String,String>>,List<Integer>> multisetCoverEpsilonVariables= null;

    private Map<String,List<Integer>> argumentFilteringVariables= null;
    private Map<String,Integer> argumentFilteringCollapsingFlag= null;

    private Map<Rule,Integer> depPairStrictlyOrientedFlag = null;


    // ------- Threads ------

    private Thread errorConsumer = null;
    private Thread outputConsumer = null;
    
    
    /**
     * The external minisat process
     */
    private Process proc = null;

    
    // ------- Generator ------
    
    /**
     * Our SAT solver which simply generates a DIMACS file
     */
    private ISolver solver = null;
    
    /**
     * Using the gate translator in order to generate formulas.
     */
    private GateTranslator constraintGenerator = null;

    
    /**
     * Maps every function symbol to the corresponding arity.
     */
    private Map<String,Integer> functionArity = null;



    // ------- output ------

    private List<OutputElement> output =null;

    // ------- Implementation ------

    public Set<DependencyPairProblem> process(DependencyPairProblem origProb) {



        // Read properties
        DependencyPairProblem prob = DSFactory.createDependencyPairProblem(origProb);
        minisatPath = DeepVisCore.properties.getProperty(MINISAT_PATH_PROPERTY);
        tmpPath = DeepVisCore.properties.getProperty(TMP_PATH_PROPERTY);
        // The nanoTime value is appended to every temp file name, so runs that overlap in time use
        // separate files in the shared tmp directory.
        execTimeFlag = System.nanoTime();
        precedenceVariables = new HashMap<String, List<Integer>>();
        statusVariables = new HashMap<String, Integer>();
        permutationVariables = new HashMap<String, List<List<Integer>>>();
        multisetCoverDeltaVariables = new HashMap<Pair<Pair<List<Term>, List<Term>>,Pair<String,String>>, List<List<Integer>>>();
        multisetCoverEpsilonVariables = new HashMap<Pair<Pair<List<Term>, List<Term>>,Pair<String,String>>, List<Integer>>();
        argumentFilteringVariables = new HashMap<String, List<Integer>>();
        argumentFilteringCollapsingFlag = new HashMap<String, Integer>();
        depPairStrictlyOrientedFlag = new HashMap<Rule, Integer>();
        functionArity = new HashMap<String, Integer>();
        // Numbering restarts at 1 on every run because DIMACS uses 0 as the clause terminator. The
        // counter is static, so it is shared by all instances.
        satVariableCounter = 1;


        PrintWriter pw = null;
        // Generate the preparation file
        try {
            // The preparation file receives the clauses as they are generated. The header needs
            // the final variable count, which is only known afterwards, so the clauses are later
            // copied behind that header into the input file.
            pw = new PrintWriter(new BufferedOutputStream(new FileOutputStream(tmpPath + TMP_PREPARATION_FILE + "_" + execTimeFlag + TMP_FILE_EXTENSION)));
        } catch (Exception e) {
            System.err.println("SAT SOLVER ERROR: Can't write to tmp file");
            // If the temp file cannot be opened, null is returned instead of a set, and no solver
            // is started.
            return null;
        }
        solver = new DimacsOutputSolver(pw);
        constraintGenerator = new GateTranslator(solver);

        List<OutputElement> tempOutput = new ArrayList<OutputElement>();
        tempOutput.add(new OutputElement(DSFactory.createDependencyPairProblem(origProb),"DEPENDENCY_PAIR_PROBLEM"));
        tempOutput.add(new OutputElement(null, "SEPARATOR"));

        Set<DependencyPairProblem> calculatedProblems = new HashSet<DependencyPairProblem>();


        // --------------- Preparations --------------------


        // Compute usable rules
        // basic TRS usable rules
        Set<String> definedFunctions = getDefinedFunctions(prob.getDependencyPairs(), prob.getRewriteSystem().getDefinedFunctionSymbols());

        Set<Rule> useableRules = computeUseableRules(DSFactory.createRewriteSystem(prob.getRewriteSystem()),definedFunctions);
        
    
        // strongly conservative ones
        boolean stronglyConservative =true;
        
        // The widened usable-rule computation below applies only to context-sensitive strategies.
        if(prob.getRewriteSystem().getStrategy().getType()== Strategy.CONTEXTSENSITIVE){
        	for(Rule r : prob.getDependencyPairs()){
	        	if(!isStronglyConservative(r)){
	        		stronglyConservative = false;
	        		break;
	        	}
	        }
	        if(stronglyConservative){
	        	for(Rule r : useableRules){
	        		// This loop runs only when every dependency pair passed, and the flag ends up
	        		// true only if all usable rules pass as well.
	        		stronglyConservative = stronglyConservative && isStronglyConservative(r);
	        	}
	        }
        	
	        // When the problem is not strongly conservative, the defined symbols are collected
	        // from the pairs, from all rules and from the forbidden symbols, and the generalized
	        // usable rules replace the basic ones.
	        if(!stronglyConservative){
	        		definedFunctions = getDefinedFunctions(prob.getDependencyPairs(),prob.getRewriteSystem().getDefinedFunctionSymbols());
	        		definedFunctions.addAll(getDefinedFunctions(prob.getRewriteSystem().getRules(), prob.getRewriteSystem().getDefinedFunctionSymbols()));
	        		definedFunctions.addAll(getForbiddenFunctions(prob.getDependencyPairs()));
	    	    	useableRules = computeGeneralizedUseableRules(DSFactory.createRewriteSystem(prob.getRewriteSystem()), definedFunctions);
	        }
        }
        
        
        // More Pre-Processing (especially mirroing the problem's signature regarding
        // function symbols and arity and remove all context sensitivity flags)
        for (Rule r : prob.getDependencyPairs()) {
            // The flags are removed only on the copy prob. origProb keeps its flags, which is why
            // eliminated pairs are matched back to it further down.
            r.removeContextSensitivityFlags();
        }
        prob.getRewriteSystem().removeContextSensitivityFlags();

        // This is a set of (symbol, arity) pairs. Every variable map below is keyed by the symbol
        // name alone, so if the same name appears with two arities, the later entry overwrites the
        // earlier one.
        Set<Pair<String, Integer>> allFunctionsWithArity = new HashSet<Pair<String, Integer>>();
        allFunctionsWithArity.addAll(prob.getRewriteSystem().getAllFunctionSymbolsWithArity());
        for (Rule r : prob.getDependencyPairs()) {
            allFunctionsWithArity.addAll(r.getAllFunctionSymbolsWithArity());
        }


        // --------------- Generate SAT Variables --------------------


        
        // ------- Precedence -------

        int numberOfAllFunctions = allFunctionsWithArity.size();
        // The bit count is ceil(log2 n) for n symbols: 5 symbols need 3 bits, 8 symbols also need
        // 3, and a single symbol needs 0 bits, so every symbol then compares as equal in
        // precedence.
        int numberOfBitsForPrecedence = (int) Math.ceil(Math.log(numberOfAllFunctions) / Math.log(2));


        // Build for every function symbol a propositional logic formula with numberOfBitsForPrecedence propositional variables
        for (Pair<String, Integer> function : allFunctionsWithArity) {

            List<Integer> valueForOneFunction = new ArrayList<Integer>();

            // Generate all propositional variables
            for (int i = 0; i < numberOfBitsForPrecedence; i++) {
                valueForOneFunction.add(satVariableCounter++);
            }

            precedenceVariables.put(function.getFirst(), valueForOneFunction);
            // Stores the arity for future constraint generation
            functionArity.put(function.getFirst(), function.getSecond());
        }

        // ------- Status -------

        for (Pair<String, Integer> function : allFunctionsWithArity) {
            statusVariables.put(function.getFirst(), satVariableCounter++);
        }

        // ------- Permutations -------


        for (Pair<String, Integer> function : allFunctionsWithArity) {

            // Entry [i][j] of this matrix means that argument i is placed at position j of the
            // lexicographic comparison. An arity-n symbol gets n*n variables, for example 9 for
            // arity 3.
            List<List<Integer>> permutationMatrix = new ArrayList<List<Integer>>();

            // Generate all propositional variables
            for (int i = 0; i < function.getSecond(); i++) {
                List<Integer> permutationColumn = new ArrayList<Integer>();
                // For every column, fill all rows!
                for (int j = 0; j < function.getSecond(); j++) {
                    permutationColumn.add(satVariableCounter++);
                }
                permutationMatrix.add(permutationColumn);
            }
            permutationVariables.put(function.getFirst(), permutationMatrix);
        }

        // ------- Argument Filter-------

        // Build for every function symbol a list of  propositional variables of length the arity of the symbol
        for (Pair<String, Integer> function : allFunctionsWithArity) {

            List<Integer> argumentFilteringList = new ArrayList<Integer>();

            // Generate all propositional variables
            for (int i = 0; i < function.getSecond(); i++) {
                argumentFilteringList.add(satVariableCounter++);
            }

            argumentFilteringVariables.put(function.getFirst(), argumentFilteringList);

        }


        // ------- general assignments/vars -------

        // Collapsing flags for arg filters
        for (Pair<String, Integer> function : allFunctionsWithArity) {
            // A true flag means the symbol is kept. A false flag means it collapses to one
            // argument, as required by step 0 of generateGeneralConstraints and as read back in
            // the output section.
            argumentFilteringCollapsingFlag.put(function.getFirst(), satVariableCounter++);
        }

        // Flags for strictly oriented dependency pairs
        for (Rule r : prob.getDependencyPairs()) {
            // Each dependency pair gets one flag. When the flag is true, the pair must be strictly
            // oriented, and the pair is then removed.
            depPairStrictlyOrientedFlag.put(r, satVariableCounter++);
        }

        // (Greedy) Saving of number of used SAT variables
        // This save us memory, must constraints below seek the major amount of satVariables.
        greatestRelevantVariable = satVariableCounter;




        
        // Now run through the problem.
        try {
            

            // All clauses are written into the preparation file through the DimacsOutputSolver. No
            // solving happens inside this JVM.
            generateConstraints(prob,useableRules);


            // Now its time to hand over our generated constraints to a SAT solver.
            String minisatInputFile = tmpPath + TMP_INPUT_FILE + "_" + execTimeFlag + TMP_FILE_EXTENSION;
            String minisatOutputFile = tmpPath + TMP_OUTPUT_FILE + "_" + execTimeFlag + TMP_FILE_EXTENSION;

            pw.close();
            // We already write some information, followed by the right numbers of variables and the prepared constraints
            PrintWriter pw2 = new PrintWriter(new BufferedOutputStream(new FileOutputStream(tmpPath + TMP_INPUT_FILE + "_" + execTimeFlag + TMP_FILE_EXTENSION)));

            // Read the prepared data
            BufferedReader prep_reader = new BufferedReader(new FileReader(tmpPath + TMP_PREPARATION_FILE + "_" + execTimeFlag + TMP_FILE_EXTENSION));

            // Write information line
            pw2.print("c " + prob.getDependencyPairs() + "\np cnf " + (satVariableCounter -1) + " " + solver.nConstraints() + "\nc ");

            String prep_line = "";
            while ((prep_line = prep_reader.readLine()) != null) {
                pw2.println(prep_line);
            }
            prep_reader.close();
            pw2.flush();
            pw2.close();

            // Start Sat solver
            proc = Runtime.getRuntime().exec(minisatPath + " " + minisatInputFile + " " + minisatOutputFile);
            // Both streams of the process are drained on separate threads so that the external
            // solver cannot block on a full pipe while waitFor is pending.
            errorConsumer = new Thread(new OutputConsumerThread(proc.getErrorStream()));
            outputConsumer = new Thread(new OutputConsumerThread(proc.getInputStream()));
            errorConsumer.start();
            outputConsumer.start();
            proc.waitFor();
            errorConsumer.stop();
            outputConsumer.stop();

            // Read result from SAT
            BufferedReader reader = new BufferedReader(new FileReader(minisatOutputFile));
            String line = reader.readLine();
            // Only an output file whose first line starts with "SAT" produces a result. A missing
            // line, or any other answer, leaves the problem unchanged.
            if (line != null && line.startsWith("SAT")) {


                // Obtain satisfying assignment
                line = reader.readLine();

                StringTokenizer tokenizer = new StringTokenizer(line);
                reader.close();

                Set<Integer> positiveLiterals = new HashSet<Integer>();


                // Every positive literal is saved in a positive literal set
                while (tokenizer.hasMoreTokens()) {

                    String token = tokenizer.nextToken();

                    int variable = -1;

                    // Negative literals are skipped
                    // We stop if we reach a literal which is higher than our greatest variable
                    if (token.startsWith("-")) {
                        continue;
                    } else {
                        variable = Integer.parseInt(token);
                        // Reading stops at the first positive literal above the bound, so this
                        // relies on the model listing literals in ascending variable order.
                        if (variable > greatestRelevantVariable) break;
                        positiveLiterals.add(variable);
                    }

                }

                // ---------------------------------------
                // Generate Statements from assignment
                // ---------------------------------------


                // ------- precedence -------

                // Sort the function symbols into groups of equal precedence, greatest first,
                // by comparing their precedence bit sequences.
                List<List<String>> precedence = new ArrayList<List<String>>();

                for (String function : functionArity.keySet()) {

                    // Insert the function at the correct position
                    if (precedence.size() == 0) {
                        List<String> singleFunctionList = new ArrayList<String>();
                        singleFunctionList.add(function);
                        precedence.add(singleFunctionList);
                    } else {
                        boolean inserted = false;
                        for (int i = 0; i < precedence.size(); i++) {
                            // Members of one group have identical bit patterns, so comparing
                            // against the first member is enough.
                            String compareFunction = precedence.get(i).get(0);
                            // Compare the given bit sequence
                            int compare = compareBitSequence(precedenceVariables.get(function), precedenceVariables.get(compareFunction), positiveLiterals);
                            // f is greater than the function in precedence and can thus be inserted at position i
                            if (compare == GREATER) {
                                List<String> singleFunctionList = new ArrayList<String>();
                                singleFunctionList.add(function);
                                precedence.add(i, singleFunctionList);
                                inserted = true;
                                break;
                            }
                            // f is in the list at this position
                            else if (compare == EQUAL) {
                                precedence.get(i).add(function);
                                inserted = true;
                                break;
                            }
                            // otherwise compare with the next function of the precedence
                        }
                        // the function symb is smaller than all other symbols
                        // and can thus be appended at the end.
                        if (!inserted) {
                            List<String> singleFunctionList = new ArrayList<String>();
                            singleFunctionList.add(function);
                            precedence.add(singleFunctionList);
                        }

                    }
                }

                // Convert the precedence to the format num_1 = num_2 = ... > num_3 = ...
                tempOutput.add(new OutputElement("Function Precedence", "HEADLINE3"));

                List<String> humanReadablePrecedence = new ArrayList<String>();

                // Groups are printed in list order, greatest first, joined by ">". Members of a
                // group are joined by "=".
                Iterator<List<String>> precIter = precedence.iterator();
                if (precIter.hasNext()) {
                    List<String> next = precIter.next();
                    Iterator<String> equalsIter = next.iterator();
                    if (equalsIter.hasNext()) {
                        String f = equalsIter.next();
                        humanReadablePrecedence.add(f);
                    }
                    while (equalsIter.hasNext()) {
                        humanReadablePrecedence.add("=");
                        humanReadablePrecedence.add(equalsIter.next());
                    }
                }


                while (precIter.hasNext()) {
                    humanReadablePrecedence.add(">");
                    List<String> next = precIter.next();
                    Iterator<String> equalsIter = next.iterator();
                    if (equalsIter.hasNext()) {
                        String f = equalsIter.next();
                        humanReadablePrecedence.add(f);
                    }
                    while (equalsIter.hasNext()) {
                        humanReadablePrecedence.add("=");
                        humanReadablePrecedence.add(equalsIter.next());
                    }
                }
                tempOutput.add(new OutputElement(humanReadablePrecedence, "PRECEDENCE"));




                // ------- argument filter -------

                tempOutput.add(new OutputElement("Argument Filtering", "HEADLINE3"));


                StringBuffer outputBuffer = new StringBuffer();
                for (String function : functionArity.keySet()) {
                    List<Integer> poss = argumentFilteringVariables.get(function);
                    // The unboxing would throw if a symbol had no flag. Every key of functionArity
                    // received one when the variables were generated.
                    int collapse = argumentFilteringCollapsingFlag.get(function);

                    // Check which flags are set;
                    StringBuffer args = new StringBuffer();
                    for (int i = 0; i < poss.size(); i++) {
                        int pos = poss.get(i);
                        // Argument positions are printed 1-based, so index 0 is printed as "1".
                        if (positiveLiterals.contains(pos)) args.append((i + 1) + " ");
                    }

                    // A cleared flag means the symbol collapses. The step 0 constraint then forces
                    // exactly one kept argument, which is the one listed here.
                    if (!positiveLiterals.contains(collapse)) {
                        // Collapsing flag not set: the symbol collapses
                        outputBuffer.append(function + ": collapses to " + args.toString() + "\n");
                    } else {
                        // The symbol is kept with the remaining arguments
                        if (args.toString().equals("")) {
                            outputBuffer.append(function + ": all arguments are removed from " + function + "\n");
                        } else
                            outputBuffer.append(function + ": " + args.toString() + "\n");
                    }
                }
                tempOutput.add(new OutputElement(outputBuffer.toString(), "PARAGRAPH"));


                // -------  status --------
                // Build the lists which statues are so for each function
                tempOutput.add(new OutputElement("Status", "HEADLINE3"));

                List<Object> paragraphTokens = new ArrayList<Object>();

                for (String function : functionArity.keySet()) {
                    // Status is reported only for kept symbols, because a collapsed symbol never
                    // takes part in a root comparison.
                    if (positiveLiterals.contains(argumentFilteringCollapsingFlag.get(function))) {
                        // Only non-collapsing symbols get a status
                        if (positiveLiterals.contains(statusVariables.get(function))) {
                            // Multiset status
                            paragraphTokens.add(function + ": multiset\n");
                        } else {

                            List<List<Integer>> permutation = permutationVariables.get(function);
                            
                            List<Object> humanReadablePermutations = new ArrayList<Object>();
                            // Permutations
                            for (int i = 0; i < permutation.size(); i++) {
                                for (int j = 0; j < permutation.get(i).size(); j++) {
                                    if (positiveLiterals.contains(permutation.get(i).get(j))) {
                                        // Each true matrix entry is shown as a rule from argument
                                        // i+1 to position j+1.
                                        humanReadablePermutations.add(DSFactory.createRule(DSFactory.createTerm(Integer.valueOf(i+1).toString()),DSFactory.createTerm(Integer.valueOf(j+1).toString())));
                                    }
                                }
                            }
                            
                            // A lexicographic symbol whose arguments are all filtered has no true
                            // entry, and it is printed as multiset.
                            if(humanReadablePermutations.isEmpty()){
                            	// No permutation set, hence multiset    
                                paragraphTokens.add(function + ": multiset\n");
                            }
                            else{
                            	paragraphTokens.add(function + ": lexicographic with permutation");
                            	paragraphTokens.addAll(humanReadablePermutations);
                            	paragraphTokens.add("\n");
                            }
                        }
                    }
                }
                tempOutput.add(new OutputElement(paragraphTokens, "STYLED_PARAGRAPH"));


                tempOutput.add(new OutputElement("Usable Rules", "HEADLINE3"));
                
                if(useableRules.size()>0){
                	tempOutput.add(new OutputElement(useableRules, "TABLE_LIST"));
                }else{
                	tempOutput.add(new OutputElement("There are no usable rules.","PARAGRAPH"));
                }
                
                
                if(stronglyConservative){
                	tempOutput.add(new OutputElement("The dependency pairs and usable rules are stronlgy conservative!","PARAGRAPH"));
                }
            	
            	
                // Now check elements of the depPair Map to construct the DP Problem such that all strictly decreasing rules can
                // be deleted.
                Set<Rule> eliminatedDPs  = new HashSet<Rule>();
                tempOutput.add(new OutputElement("Eliminated dependency pairs", "HEADLINE3"));
                tempOutput.add(new OutputElement("The following dependency pairs (at least) can be eliminated according to the given precedence.","PARAGRAPH"));
                
                for (Rule r : prob.getDependencyPairs()) {
                    if (positiveLiterals.contains(depPairStrictlyOrientedFlag.get(r))) {
                    	eliminatedDPs.add(r);
                    }
                }
                tempOutput.add(new OutputElement(eliminatedDPs,"TABLE_LIST"));     
                
                // Copy and delete the dps
            	DependencyPairProblem newProb = DSFactory.createDependencyPairProblem(origProb);
            	
            	// Get the removable rules in the original problem
            	Set<Rule> origRemovableDPs = new HashSet<Rule>();
            	
            	// The pairs in prob had their context-sensitivity flags stripped. Each original
            	// pair is stripped in a fresh copy and compared for equality, and every match is
            	// removed from the copy of the original problem.
            	for(Rule r : eliminatedDPs){
            		for(Rule dp : origProb.getDependencyPairs()){
            			Rule csFreeDp = DSFactory.createRule(dp);
            			csFreeDp.removeContextSensitivityFlags();
            			if(r.equals(csFreeDp)){
            				origRemovableDPs.add(dp);
            			}
            		}
            	}
            	newProb.getDependencyPairs().removeAll(origRemovableDPs);
            	
                calculatedProblems.add(newProb);
                
                // The output is replaced only after a successful SAT run, so getOutput keeps the
                // previous result otherwise.
                output = tempOutput;
            	
            	
            } else {
                reader.close();
                // No reduction pair found, return old problem
                calculatedProblems.add(origProb);
            }
        } catch (Exception e) {
            // Any exception, including a ContradictionException or I/O trouble, leaves the
            // original problem unchanged.
            pw.close();
            calculatedProblems.add(origProb);
        }

        // ------------------------------
        // Do cleanup
        // ------------------------------

        new File(tmpPath + TMP_PREPARATION_FILE + "_" + execTimeFlag + TMP_FILE_EXTENSION).delete();
        new File(tmpPath + TMP_INPUT_FILE + "_" + execTimeFlag + TMP_FILE_EXTENSION).delete();
        new File(tmpPath + TMP_OUTPUT_FILE + "_" + execTimeFlag + TMP_FILE_EXTENSION).delete();

        return calculatedProblems;
    }

    /**
     * The first bit in the list is the most significant one. Bits [1,0] against [0,1] yield
     * GREATER at index 0. Equal lists, or lists with 0 bits, yield EQUAL.
     */
    private int compareBitSequence(List<Integer> b1, List<Integer>b2, Set<Integer> positiveLiterals) {
        for (int i = 0; i < Math.min(b1.size(), b2.size()); i++) {
            if (positiveLiterals.contains(b1.get(i)) && !positiveLiterals.contains(b2.get(i))) {
                return GREATER;
            } else if (!positiveLiterals.contains(b1.get(i)) && positiveLiterals.contains(b2.get(i))) {
                return SMALLER;
            }
        }
        return EQUAL;
    }

    /**
     * Generates constraints
     *
     * @param prob
     * @param useableRules
     */
    private void generateConstraints(DependencyPairProblem prob, Set<Rule> useableRules) throws ContradictionException {
    	
        List<Integer> dpConstraints = new ArrayList<Integer>();
        
        
        
        // -----------------------
        // DEP PAIR CONSTRAINTS
        // -----------------------
        // Produce a conjunction of the following kind:
        // depPairUsed[i] -> strict[i] for each dep pair i
        // plus
        // strict[i] or equal[i] for each dep pair i
        // plus
        // strict[i] or equal[i] for each usable rule
        // plus
        // At least one depPairUsed[i] (at least one strict)
        for (Rule r : prob.getDependencyPairs()) {
            // Generate strict Rule for this dependency pair
            // Basically, compute strict constraint, then add errors (aka weak ordering)
            int ruleNotUsed = satVariableCounter++;

            // ruleNotUsed is the negation of the pair's flag, so the or-gate below reads as "flag
            // implies strictly orientable".
            constraintGenerator.not(ruleNotUsed,depPairStrictlyOrientedFlag.get(r));

            int strictlyOrientable = generateStrictConstraint(r);
            int equal = generateEqualConstraint(r);

            int[] dpConstraintVars = {ruleNotUsed, strictlyOrientable};
            int ruleUsedImpliesStrictlyOrientable = satVariableCounter++;
            constraintGenerator.or(ruleUsedImpliesStrictlyOrientable,new VecInt(dpConstraintVars));

            // Every pair must be weakly oriented whether or not its flag is set.
            int[] dpWeakConstraintVars = {strictlyOrientable, equal};
            int ruleWeaklyOrientable = satVariableCounter++;
            constraintGenerator.or(ruleWeaklyOrientable,new VecInt(dpWeakConstraintVars));

            dpConstraints.add(ruleUsedImpliesStrictlyOrientable);
            dpConstraints.add(ruleWeaklyOrientable);

        }

        // ---------------------------------
        // USEABLE RULE CONSTRAINTS
        // ---------------------------------
        // Every usable rule has to be weakly orientable.
        for (Rule r : useableRules) {

            int strictlyOrientable = generateStrictConstraint(r);

            int equal = generateEqualConstraint(r);

            int[] ruleWeakConstraintVars = {strictlyOrientable, equal};
            int useableRuleWeaklyOrientable = satVariableCounter++;
            constraintGenerator.or(useableRuleWeaklyOrientable, new VecInt(ruleWeakConstraintVars));

            dpConstraints.add(useableRuleWeaklyOrientable);
        }

        //  generate the disjunction of the strictly oriented flags
        List<Integer> orientedFlags = new ArrayList<Integer>();
        // Requiring at least one flag guarantees that a satisfying assignment removes at least one
        // pair. Otherwise the processor could make no progress.
        for (Integer i : depPairStrictlyOrientedFlag.values()) {
            orientedFlags.add(i);
        }
        int atLeastOneStrictlyOriented = satVariableCounter++;
        constraintGenerator.or(atLeastOneStrictlyOriented,new VecInt(generateIntArray(orientedFlags)));
        dpConstraints.add(atLeastOneStrictlyOriented);


        // Part 2: Some general constraints
        // Basically there shall be exactly one destination to which a source is mapped
        // at permutation
        //   etc ....
        dpConstraints.add(generateGeneralConstraints());

        // Generate the big final formular system
        int finalVar = satVariableCounter++;
        // Every requirement is collected into one and-gate. Asserting that gate as true is what
        // constrains the solver, since each helper only defines gate outputs.
        constraintGenerator.and(finalVar, new VecInt(generateIntArray(dpConstraints)));
        constraintGenerator.gateTrue(finalVar);
        
    }

    /**
     * Constraint for rules like s->t.
     *
     * @param r
     * @return
     * @throws ContradictionException
     */
     private int generateStrictConstraint(Rule r) throws ContradictionException {
    	 // The rule is only used as a pair (lhs, rhs) here, and this method returns a variable
    	 // that is true iff lhs > rhs.
    	 Term lhs = r.getLhs();
    	 Term rhs = r.getRhs();
    	    	 
         // A variable is never strictly greater than any term.
         if(lhs.isVariable()){
        	 int outVar = satVariableCounter++;
        	 constraintGenerator.gateFalse(outVar);
        	 return outVar;
         }
    	 
    	 // -------
         // Part 1
      	 // -------
      	 // Some kept direct subterm of lhs is greater than or equal to rhs
         // -------
    	 
    	 // Take care of the signature of the function!
    	 int lhsRootArity = functionArity.get(lhs.getFunction());
         int[] subtermConstraints = new int[lhsRootArity];
         
         // A constant lhs has no subterm case, so only the root comparison can apply.
         if(lhs.getSubterms()!= null && lhs.getSubterms().size()>0){
        	 
	         for (int i = 0; i < lhsRootArity; i++) {
	             // Construct the formula
	             int strictlySmallerThanSubterm = generateStrictConstraint(DSFactory.createRule(lhs.getSubterms().get(i), rhs));
	             int equalToSubterm = generateEqualConstraint(DSFactory.createRule(lhs.getSubterms().get(i), rhs));
	
	             // Equal constraints imply collapsing
	             // So:
	             // - If equal: List constraint for LHS implies
	             // - If smaller: Arg-constraint implies
	             int listAndEqual = satVariableCounter++;
	             int[] listAndEqualVars = {argumentFilteringCollapsingFlag.get(lhs.getFunction()), equalToSubterm};
	             constraintGenerator.and(listAndEqual,new VecInt(listAndEqualVars));
	
		         int strictOrEqual = satVariableCounter++; 
		         int[] strictOrEqualVars = {strictlySmallerThanSubterm, listAndEqual};
		         constraintGenerator.or(strictOrEqual,new VecInt(strictOrEqualVars));
		         
		         subtermConstraints[i] = satVariableCounter++;
		         int[] subtermConstraintsVars = {argumentFilteringVariables.get(lhs.getFunction()).get(i), strictOrEqual};
		         constraintGenerator.and(subtermConstraints[i], new VecInt(subtermConstraintsVars));
		         
             }
	         
	         int allSubtermConstraints = satVariableCounter++;
	         // This is the subterm alternative: at least one kept argument dominates rhs.
	         constraintGenerator.or(allSubtermConstraints, new VecInt(subtermConstraints));
	                  
	    	 // Construct Non-Collapsing possibility:
	    		
			 int argComparison = generateStrictConstraint2(r);
	
			 int outVar = satVariableCounter++;
			 int[] outVarVars = {allSubtermConstraints, argComparison};
			 // lhs > rhs holds through the subterm alternative or through the root comparison in
			 // generateStrictConstraint2.
			 constraintGenerator.or(outVar, new VecInt(outVarVars));
			
			 return outVar;
         }
         else{
        	 return generateStrictConstraint2(r);
         }
     }


     /**
      * Comparing terms under the assumption that no subterms is equal to rhs
      * @param r
      * @return
      * @throws ContradictionException
      */
     private int generateStrictConstraint2(Rule r) throws ContradictionException { 
    	 Term lhs = r.getLhs();
    	 Term rhs = r.getRhs();
    	 
         // A variable on either side makes the root comparison false. A variable rhs can still be
         // handled by the subterm alternative of generateStrictConstraint.
         if(lhs.isVariable() || rhs.isVariable()){
        	 int outVar = satVariableCounter++;
        	 constraintGenerator.gateFalse(outVar);
        	 return outVar;
         }

         // rhs arity also comes from the signature, and the loop below indexes the subterms of rhs
         // up to that bound.
         int rhsRootArity = functionArity.get(rhs.getFunction());

         // -------------------
         // Top function helps
         // -------------------
         // The result of this iteration will be a AND - bunch 
         int filteredArgsAreSmaller = satVariableCounter++;
         
         if(rhs.getSubterms()!= null && rhs.getSubterms().size()>0){
        	 int[] filteredArgsAreSmallerVars = new int[rhs.getSubterms().size()];
        	             	 
	         for(int i = 0; i< rhsRootArity; i++){
	        	 // Every kept argument of the RHS has to be smaller than the LHS
		         int notArgIsList = satVariableCounter++;
		         constraintGenerator.not(notArgIsList,argumentFilteringVariables.get(rhs.getFunction()).get(i));
		         
		         int argsAreSmaller = generateStrictConstraint(DSFactory.createRule(lhs,rhs.getSubterms().get(i)));
		         
		         filteredArgsAreSmallerVars[i] = satVariableCounter++;
		         int[] filteredArgsAreSmallerVarsVars = {notArgIsList, argsAreSmaller};
		         constraintGenerator.or(filteredArgsAreSmallerVars[i],new VecInt(filteredArgsAreSmallerVarsVars));
	         }
	         
	         constraintGenerator.and(filteredArgsAreSmaller, new VecInt(filteredArgsAreSmallerVars));
         }
	                 
                 
         // ------------------
         // In every other case: Compare functions; if equal compare. 	 
    		 
    		 int notListRootRhs = satVariableCounter++;
    		 // notListRootRhs is true when the rhs symbol collapses. In that case the root
    		 // comparison below is not required.
    		 constraintGenerator.not(notListRootRhs, argumentFilteringCollapsingFlag.get(rhs.getFunction()));
    		 
    		 // f(a^n) = g(b^m)
    		 int functionsEqual = generateFunctionEqualConstraint(lhs.getFunction(), rhs.getFunction());
    		 // f > g in the precedence
    		 int functionsGreater = generateFunctionGreaterConstraint(lhs.getFunction(), rhs.getFunction());
    		 // f(a^n) > g(b^m) --> order by status
    		 int tupleGreater = generateStrictConstraint(lhs.getFunction(),rhs.getFunction(),lhs.getSubterms(),rhs.getSubterms());
    		 
    		 int functionsEqualTuplesGreater = satVariableCounter++;
    		 // f and g have equal precedence and the argument lists are greater under the shared
    		 // status.
    		 constraintGenerator.and(functionsEqualTuplesGreater,tupleGreater,functionsEqual);
    		 
    		 int functionsGreaterOrEqual = satVariableCounter++;
    		 int[] functionsGreaterOrEqualVars = {functionsEqualTuplesGreater, functionsGreater};
    		 constraintGenerator.or(functionsGreaterOrEqual,new VecInt(functionsGreaterOrEqualVars));

    		 int lhsListAndComparable = satVariableCounter++;
    		 // The root comparison also needs the lhs symbol to be kept.
    		 constraintGenerator.and(lhsListAndComparable,argumentFilteringCollapsingFlag.get(lhs.getFunction()),functionsGreaterOrEqual);
    		 
    		 // RHS is list implies (LHS is list and LHS > RHS)
    		 int rhsListImpliesOrientableAndLhsList = satVariableCounter++;
    		 int[] rhsListImpliesOrientableAndLhsListVars = {notListRootRhs, lhsListAndComparable};
    		 constraintGenerator.or(rhsListImpliesOrientableAndLhsList, new VecInt(rhsListImpliesOrientableAndLhsListVars));
    		 
    		 // AND
    		 int outVar = satVariableCounter++;
    		 // Both parts are required: every kept rhs argument is below lhs, and a kept rhs
    		 // symbol is matched by a kept lhs symbol that is greater by precedence or by
    		 // arguments.
    		 constraintGenerator.and(outVar, filteredArgsAreSmaller, rhsListImpliesOrientableAndLhsList);
    		 
    		 return outVar;
     }
    
     /**
      * Produces a constraint for rule r which is true if l = r.
      * @param r
      * @return
      * @throws ContradictionException
      */
     private int generateEqualConstraint(Rule r) throws ContradictionException {
    	 
    	 Term lhs = r.getLhs();
    	 Term rhs = r.getRhs();
    	 
    		 // "Reflexivity" of l=r (and therefore also l->r)
		 if(lhs.equals(rhs)){
     		 int outVar = satVariableCounter++;
			 constraintGenerator.gateTrue(outVar);
			 return outVar;
		 }
		 
		 // LHS has to collapse to something equal to the variable RHS
		 if(!lhs.isVariable() && (rhs.isVariable())){	 
			 int collapseLhs = satVariableCounter++;
			 constraintGenerator.not(collapseLhs, argumentFilteringCollapsingFlag.get(lhs.getFunction()));

			// Nothing out of that
			 if(lhs.getSubterms()==null || lhs.getSubterms().size()<=0){
 	    		  // Let the formular false
 	    		  int outVar = satVariableCounter++;
 	    		  constraintGenerator.gateFalse(outVar);
 	    		  return outVar;
 			 }
 			 else{
			
				 int[] subtermConstraints = new int[lhs.getSubterms().size()];

				 for (int i = 0; i < lhs.getSubterms().size(); i++) {
        
					 int notArgInFiltering = satVariableCounter++;
					 constraintGenerator.not(notArgInFiltering, argumentFilteringVariables.get(lhs.getFunction()).get(i));

					 int subtermSmallerThanRhs = generateEqualConstraint(DSFactory.createRule(lhs.getSubterms().get(i), rhs));

					 subtermConstraints[i] = satVariableCounter++;
					 int[] subtermConstraintVars = {notArgInFiltering, subtermSmallerThanRhs};
					 constraintGenerator.or(subtermConstraints[i], new VecInt(subtermConstraintVars));
				 }           	

				 int allSubtermConstraints = satVariableCounter++;
				 constraintGenerator.and(allSubtermConstraints,new VecInt(subtermConstraints));


				 int outVar = satVariableCounter++;
				 constraintGenerator.and(outVar, collapseLhs, allSubtermConstraints);
     
				 return outVar;
        
			 }
		 }
		 // RHS has to collapse to something equal to the variable LHS
		 else if(lhs.isVariable() && (!rhs.isVariable())){	 
			int collapseRhs = satVariableCounter++;
			constraintGenerator.not(collapseRhs, argumentFilteringCollapsingFlag.get(rhs.getFunction()));

			// Nothing out of that
			if(rhs.getSubterms()==null || rhs.getSubterms().size()<=0){
	    		  // Let the formular false
	    		  int outVar = satVariableCounter++;
	    		  constraintGenerator.gateFalse(outVar);
	    		  return outVar;
			}
			else{
				int[] subtermConstraints = new int[rhs.getSubterms().size()];

				for (int i = 0; i < rhs.getSubterms().size(); i++) {

					int notArgInFiltering = satVariableCounter++;
					constraintGenerator.not(notArgInFiltering, argumentFilteringVariables.get(rhs.getFunction()).get(i));

					int subtermSmallerThanRhs = generateEqualConstraint(DSFactory.createRule(lhs, rhs.getSubterms().get(i)));

					subtermConstraints[i] = satVariableCounter++;
					int[] subtermConstraintVars = {notArgInFiltering, subtermSmallerThanRhs};
					constraintGenerator.or(subtermConstraints[i], new VecInt(subtermConstraintVars));
				}

				int allSubtermConstraints = satVariableCounter++;
				constraintGenerator.and(allSubtermConstraints,new VecInt(subtermConstraints));

				int outVar = satVariableCounter++;
				constraintGenerator.and(outVar, collapseRhs, allSubtermConstraints);

				return outVar;
			}
		 // LHS and RHS are both function applications
		 } else if(!lhs.isVariable() && (!rhs.isVariable())){	 
			 // Three conjuncts are built: one for the lhs collapsing, one for the rhs collapsing
			 // while lhs is kept, and one for both symbols being kept.
			 List<Integer> outVarVars = new ArrayList<Integer>();
			 
			 // in case the lhs symbol collapses, its kept direct subterms have to be equal to rhs
			 if(lhs.getSubterms()!=null && lhs.getSubterms().size()>0){
	        	 int[] subtermConstraints = new int[lhs.getSubterms().size()];	          

	        	 for(int i = 0; i< lhs.getSubterms().size(); i++){
			         int notArgInFiltering = satVariableCounter++;
			         constraintGenerator.not(notArgInFiltering,argumentFilteringVariables.get(lhs.getFunction()).get(i));
			         
			         int subtermSmallerThanRhs = generateEqualConstraint(DSFactory.createRule(lhs.getSubterms().get(i),rhs));

			         subtermConstraints[i] = satVariableCounter++;
			         int[] subtermConstraintVars = {notArgInFiltering, subtermSmallerThanRhs};
			         constraintGenerator.or(subtermConstraints[i],new VecInt(subtermConstraintVars));
		         }
		         
		         int allSubtermConstraints = satVariableCounter++;
		         constraintGenerator.and(allSubtermConstraints,new VecInt(subtermConstraints));

				 // If the lhs symbol collapses, its kept argument must equal rhs. If it is kept,
				 // this conjunct holds trivially.
				 int lhsCollapsingConstraint = satVariableCounter++;
				 int[] lhsCollapsingConstraintVars = {argumentFilteringCollapsingFlag.get(lhs.getFunction()), allSubtermConstraints};
				 constraintGenerator.or(lhsCollapsingConstraint, new VecInt(lhsCollapsingConstraintVars));
				 
				 outVarVars.add(lhsCollapsingConstraint);
			 }
			 else{
				 // A constant cannot collapse onto anything, so the false gate forces the lhs
				 // symbol to be kept whenever this equality is required.
				 int falseVar = satVariableCounter++;
				 constraintGenerator.gateFalse(falseVar);
				 int lhsCollapsingConstraint = satVariableCounter++;
				 int[] lhsCollapsingConstraintVars = {argumentFilteringCollapsingFlag.get(lhs.getFunction()), falseVar};
				 constraintGenerator.or(lhsCollapsingConstraint, new VecInt(lhsCollapsingConstraintVars));
				 
				 outVarVars.add(lhsCollapsingConstraint);
			 }
			 
			 // in case the rhs symbol collapses and the lhs symbol does not, the kept direct subterms of rhs have to be equal to lhs
			 if(rhs.getSubterms()!=null && rhs.getSubterms().size()>0){
				 
				 int collapseRhs = satVariableCounter++;
				 constraintGenerator.not(collapseRhs, argumentFilteringCollapsingFlag.get(rhs.getFunction()));
				 
				 // The guard is true when rhs collapses while lhs is kept. The case where both
				 // collapse is already covered by the lhs conjunct, which recurses into the lhs
				 // arguments.
				 int rhsCollapseLhsNonCollapseGuardPos = satVariableCounter++; 
				 constraintGenerator.and(rhsCollapseLhsNonCollapseGuardPos, collapseRhs, argumentFilteringCollapsingFlag.get(lhs.getFunction()));
				 
				 int rhsCollapseLhsNonCollapseGuardNeg = satVariableCounter++;
				 constraintGenerator.not(rhsCollapseLhsNonCollapseGuardNeg, rhsCollapseLhsNonCollapseGuardPos);
				 
				 int[] subtermConstraints = new int[rhs.getSubterms().size()];
				 
				 
		         for(int i = 0; i< rhs.getSubterms().size(); i++){
				         int notArgInFiltering = satVariableCounter++;
				         constraintGenerator.not(notArgInFiltering,argumentFilteringVariables.get(rhs.getFunction()).get(i));
				         
				         int subtermSmallerThanRhs = generateEqualConstraint(DSFactory.createRule(lhs,rhs.getSubterms().get(i)));

				         subtermConstraints[i] = satVariableCounter++;
				         int[] subtermConstraintVars = {notArgInFiltering, subtermSmallerThanRhs};
				         constraintGenerator.or(subtermConstraints[i],new VecInt(subtermConstraintVars));
				 }
		         
		         int allSubtermConstraints = satVariableCounter++;
		         constraintGenerator.and(allSubtermConstraints,new VecInt(subtermConstraints));

				 int rhsCollapsingConstraint = satVariableCounter++;
				 int[] rhsCollapsingConstraintVars = {rhsCollapseLhsNonCollapseGuardNeg, allSubtermConstraints};
				 constraintGenerator.or(rhsCollapsingConstraint,new VecInt(rhsCollapsingConstraintVars));
				 
				 outVarVars.add(rhsCollapsingConstraint);
			 }
			 else{
				 // A collapsing rhs constant combined with a kept lhs cannot be equal, so that
				 // combination is ruled out.
				 int falseVar = satVariableCounter++;
				 constraintGenerator.gateFalse(falseVar);
				 
				 int collapseRhs = satVariableCounter++;
				 constraintGenerator.not(collapseRhs, argumentFilteringCollapsingFlag.get(rhs.getFunction()));
				 
				 int rhsCollapseLhsNonCollapseGuardPos = satVariableCounter++; 
				 constraintGenerator.and(rhsCollapseLhsNonCollapseGuardPos, collapseRhs, argumentFilteringCollapsingFlag.get(lhs.getFunction()));
				 
				 int rhsCollapseLhsNonCollapseGuardNeg = satVariableCounter++;
				 constraintGenerator.not(rhsCollapseLhsNonCollapseGuardNeg, rhsCollapseLhsNonCollapseGuardPos);
				 

				 int rhsCollapsingConstraint = satVariableCounter++;
				 int[] rhsCollapsingConstraintVars = {rhsCollapseLhsNonCollapseGuardNeg, falseVar};
				 constraintGenerator.or(rhsCollapsingConstraint,new VecInt(rhsCollapsingConstraintVars));
				 
				 outVarVars.add(rhsCollapsingConstraint);
			 }

			 // When both symbols are kept, they need equal precedence bits and equal argument
			 // lists under their status.
			 int lhsNonColAndRhsNonColPos = satVariableCounter++;
			 constraintGenerator.and(lhsNonColAndRhsNonColPos, argumentFilteringCollapsingFlag.get(lhs.getFunction()), argumentFilteringCollapsingFlag.get(rhs.getFunction()));
			 
			 int lhsNonColAndRhsNonColNeg = satVariableCounter++;
			 constraintGenerator.not(lhsNonColAndRhsNonColNeg, lhsNonColAndRhsNonColPos );
			 
			 // If both symbols are kept, they have to be equal in the precedence
			 // and their argument lists have to be equal
			 int functionsEqual = generateFunctionEqualConstraint(lhs.getFunction(), rhs.getFunction());
			 int subtermsEqual = generateEqualConstraint(lhs.getFunction(), rhs.getFunction(),lhs.getSubterms(),rhs.getSubterms());
			 
			 int functionsEqualAndSubtermsEqual = satVariableCounter++;
			 constraintGenerator.and(functionsEqualAndSubtermsEqual,functionsEqual,subtermsEqual);
			 
			 int bothNonColImpliesEqual = satVariableCounter++;
			 int[] bothNonColImpliesEqualVars = {lhsNonColAndRhsNonColNeg, functionsEqualAndSubtermsEqual};
			 constraintGenerator.or(bothNonColImpliesEqual, new VecInt(bothNonColImpliesEqualVars));
			 outVarVars.add(bothNonColImpliesEqual);
			 
			 
			 int outVar = satVariableCounter++;
			 constraintGenerator.and(outVar,new VecInt(generateIntArray(outVarVars)));
			 
			 return outVar;

        } else{
    		  // Let the formular false
    		  int outVar = satVariableCounter++;
    		  constraintGenerator.gateFalse(outVar);
    		  return outVar;
          }
     }

     /**
      * Strict lexicographic comparison of the argument lists t1 and t2 (after permutation),
      * starting at position pos.
      *  
      * @param f1
      * @param f2
      * @param t1
      * @param t2
      * @param pos
      * @return
      * @throws ContradictionException 
      */
     private int generateStrictLexConstraint(String f1, String f2, List<Term> t1, List<Term> t2, int pos) throws ContradictionException{
    	 
    	 
    	 // pos counts positions of the permuted argument lists, starting at 0. The result is true
    	 // iff the t1 list is lexicographically greater from position pos on.
    	 if(t1!=null && t2!= null){
    		int arF1 = functionArity.get(f1);
    		int arF2 = functionArity.get(f2);
    		
    		 
	    	// If the term does not fit the recorded arity, the comparison is turned into false
	    	// instead of indexing out of range.
	    	if(arF1 != t1.size() || arF2 != t2.size()){
	    		System.err.println("SAT SOLVER ERROR: Number of subterms of functions "+f1 +" or "+f2 +"do not match computed "
	    							+ "arity. Setting constraint to false.");
	    		int outVar = satVariableCounter++;
	    		constraintGenerator.gateFalse(outVar);
	    		return outVar;
	    	 }

    		// ----------------
    		// 0. Special cases
    		// ----------------
	    	// No argument of f1 left at this position
	    	
	    	if(pos >= arF1){
	    		int outVar = satVariableCounter++;
	    		constraintGenerator.gateFalse(outVar);
	    		return outVar;
	    	}
	    	
	    	
    		// --------------------------------
    		// 1. No argument of f2 left
    		// --------------------------------
    		// Result: if any (at least one) i is mapped to position pos on f1 and arF2 <= pos --> true.
	    	if(pos >= arF2){
	    		int outVar = satVariableCounter++;
	    		if(arF1 <= pos){
	    			int outVarLoc = satVariableCounter++;
	    			constraintGenerator.gateFalse(outVarLoc);
	    			return outVarLoc;
	    		}
	    		int[] outVarVars = new int[arF1];
	    		for(int i = 0; i< arF1; i++){
	    			outVarVars[i] = permutationVariables.get(f1).get(i).get(pos);
	    		}
	    		constraintGenerator.or(outVar,new VecInt(outVarVars));
	    		return outVar;
	    	}
	    	    	
    		
    		// -------------------------------
    		// 2. p_k t_k > p_k s_k (recursive)
    		// -------------------------------
    		// There exists an i mapped to position pos, so that for every j mapped to pos:
    		//   - t_i > s_j or
    		//   - t_i = s_j and the remaining positions are strictly greater
    		
    		
	    	int[] allConstraints = new int[arF1];
	    	// Argument i of f1 is placed at pos, and every f2 argument j that is placed at pos is
	    	// either smaller, or equal while the rest of the list is greater.
	    	for(int i = 0; i<arF1; i++){
	    		
	    		int[] f2ConStraintVars = new int[arF2];
	    		for(int j = 0; j<arF2; j++ ){
	    			
	    			int permF2PosJ_PosNeg = satVariableCounter++;
	    			constraintGenerator.not(permF2PosJ_PosNeg, permutationVariables.get(f2).get(j).get(pos));
	    			
	    			int currSubtermEqual = satVariableCounter++;
	    			// The pos+1 recursion is generated anew for every pair (i, j), so the clause
	    			// count grows with arity times arity per level, multiplied across all levels.
	    			constraintGenerator.and(currSubtermEqual, generateEqualConstraint(DSFactory.createRule(t1.get(i), t2.get(j))),
	    			                             generateStrictLexConstraint(f1,f2,t1,t2,pos+1));
	    			
	    			int currEqualOrOrientable = satVariableCounter++;
	    			int[] currEqualOrOrientableVars = {currSubtermEqual, generateStrictConstraint(DSFactory.createRule(t1.get(i), t2.get(j)))};
	    			constraintGenerator.or(currEqualOrOrientable,new VecInt(currEqualOrOrientableVars));
	    			
	    			f2ConStraintVars[j] = satVariableCounter++;
	    			int[] permF2PosImpliesOrientableVars = {permF2PosJ_PosNeg, currEqualOrOrientable};
	    			constraintGenerator.or(f2ConStraintVars[j],new VecInt(permF2PosImpliesOrientableVars));
	    		}
	    		
	    		int allF2Constraints = satVariableCounter++;
	    		constraintGenerator.and(allF2Constraints,new VecInt(f2ConStraintVars));
	    			    		
	    		allConstraints[i] =satVariableCounter++;
	    		// The i-th condition counts only if argument i really occupies position pos in the
	    		// permutation of f1.
	    		constraintGenerator.and(allConstraints[i], allF2Constraints, permutationVariables.get(f1).get(i) .get(pos));
	    		
	    	}
	    	
	    	int outVar = satVariableCounter++;
	    	constraintGenerator.or(outVar, new VecInt(allConstraints));
	    		    	
	    	return outVar;
	     	 
    	 }
    	 else if(t1!=null){
    		 int outVar = satVariableCounter++;
    		 
    		 if(functionArity.get(f1)<=pos){
    			 int outVarLoc = satVariableCounter++;
    			 constraintGenerator.gateFalse(outVarLoc);
    			 return outVarLoc;
    		 }
    		 
    		 int[] outVarVars = new int[functionArity.get(f1)];
    		 
    		 for(int i = 0; i< functionArity.get(f1); i++){
    			 outVarVars[i] = permutationVariables.get(f1).get(i).get(pos);
    		 }
    		 
    		 constraintGenerator.or(outVar, new VecInt(outVarVars));
    		 
    		 return outVar;
    	 }
    	 else{
    		 int outVar = satVariableCounter++;
    		 constraintGenerator.gateFalse(outVar);
    		 return outVar;
    	 }
     }

     /**
      * Equality of the argument lists t1 and t2 under the lexicographic extension
      * with argument permutations.
      *
      * @param f1
      * @param f2
      * @param t1
      * @param t2
      * @return
      * @throws ContradictionException
      */
     private int generateEqualLexConstraint(String f1, String f2, List<Term> t1, List<Term> t2) throws ContradictionException{
    	 
    	 // Two absent argument lists are equal. If exactly one is absent, the result is false.
    	 if(t1== null && t2==null){
    		 int outVar = satVariableCounter++;
    		 constraintGenerator.gateTrue(outVar);
    		 return outVar;    		 
    	 }
    	 else if(t1 != null && t2!=null){
    		int arF1 = functionArity.get(f1);
    		int arF2 = functionArity.get(f2);
    		
    		if(arF1 != t1.size() || arF2 != t2.size()){
	    		System.err.println("SAT SOLVER ERROR: Number of subterms of functions "+f1 +" or "+f2 +"do not match computed "
	    							+ "arity. Setting constraint to false.");
	    		int outVar = satVariableCounter++;
	    		constraintGenerator.gateFalse(outVar);
	    		return outVar;
	    	 }
	    	 	    	
	    	// Both symbols have an argument at position k, or neither has
	    	
        	 int[] argsEqualToKVars = new int[Math.max(arF1, arF2)];
        	 
        	 for(int k = 0; k < Math.max(arF1, arF2) ; k++){
        		 
        		 int numArgsTillK_F1 = satVariableCounter++;
        		 
        		 int numArgsTillK_F2 = satVariableCounter++;
        		 
        		 // Positions at or beyond the arity are never occupied, so the flag is fixed to
        		 // false.
        		 if(k<arF1){
        			 // some argument of f1 is mapped to position k
        			 int[] numArgsTillK_F1Vars = new int[arF1];
        			 for(int i = 0; i<arF1; i++){
        				 numArgsTillK_F1Vars[i] = permutationVariables.get(f1).get(i).get(k);
        			 }
        			 constraintGenerator.or(numArgsTillK_F1, new VecInt(numArgsTillK_F1Vars));
        		 }
        		 else{
        			 // Let the formula get false
        			 constraintGenerator.gateFalse(numArgsTillK_F1);
        		 }
        		 // Analog for the second
        		 if(k<arF2){
        			 // some argument of f2 is mapped to position k
        			 int[] numArgsTillK_F2Vars = new int[arF2];
        			 for(int i = 0; i<arF2; i++){
        				 numArgsTillK_F2Vars[i] = permutationVariables.get(f2).get(i).get(k);
        			 }
        			 constraintGenerator.or(numArgsTillK_F2, new VecInt(numArgsTillK_F2Vars));
        		 }
        		 else{
        			 // Let the formula get false
        			 constraintGenerator.gateFalse(numArgsTillK_F2);
        		 }
        		 
        		 // numArgsTillK in f1 is the same number as for f2
        		 
        		 argsEqualToKVars[k] = satVariableCounter++;
        		 int[] argsEqualToKVarsVars = {numArgsTillK_F1, numArgsTillK_F2};
        		 constraintGenerator.iff(argsEqualToKVars[k], new VecInt(argsEqualToKVarsVars));
        	 }
        	 
        	 int equalArgsNum = satVariableCounter++;
        	 constraintGenerator.and(equalArgsNum, new VecInt(argsEqualToKVars));
        	 
        	// Arguments mapped to the same position have to be equal
        	 List<Integer> constraintVars = new ArrayList<Integer>();
        	 
        	 // Whenever argument i of f1 and argument j of f2 share position k, the two must be
        	 // equal. Positions that f2 lacks (k >= arF2) are skipped, and the count check above
        	 // covers them.
        	 for(int k = 0 ; k<arF1; k++){
        		 for(int i = 0 ; i<arF1; i++){
		        	 for(int j = 0 ; j<arF2; j++){
		        		 
		        		 if(k<arF2){
	        				  int compareArgumentPos = satVariableCounter++;
	        				  constraintGenerator.and(compareArgumentPos,permutationVariables.get(f1).get(i).get(k),permutationVariables.get(f2).get(j).get(k));
	     				      int compareArgumentNeg = satVariableCounter++;
	     				      constraintGenerator.not(compareArgumentNeg, compareArgumentPos);
	        				  
	        				  int compareSubterms = generateEqualConstraint(DSFactory.createRule(t1.get(i), t2.get(j)));
	        				  
	        				  int compareArgsImpliesOrientable = satVariableCounter++;
	        				  int[] compareArgsImpliesOrientableVars = {compareArgumentNeg, compareSubterms};
	        				  constraintGenerator.or(compareArgsImpliesOrientable, new VecInt(compareArgsImpliesOrientableVars));
	        				  
	        				  constraintVars.add(compareArgsImpliesOrientable);
	        				  
		        		 }
		        	 }
        		 }
        	 }
        	 
        	 constraintVars.add(equalArgsNum);
        	 
        	 int outVar = satVariableCounter++;
        	 constraintGenerator.and(outVar,new VecInt(generateIntArray(constraintVars)));
        	 
        	 return outVar;
        	 
    	 }
    	 else{
    		 int outVar = satVariableCounter++;
    		 constraintGenerator.gateFalse(outVar);
    		 return outVar;
    	 }
    	 
     }
     
    /**
     * Weak part of the multiset comparison: every covered pair of arguments is
     * equal (if epsilon is set) or strictly decreasing.
     * 
     * @param f1
     * @param f2
     * @param t1
     * @param t2
     * @throws ContradictionException 
     */
    private int generateWeakMultiSetConstraint(String f1, String f2, List<Term> t1, List<Term> t2)
    		throws ContradictionException{
    	// This is the weak part of the multiset comparison. delta[i][j] means argument i of t1
    	// covers argument j of t2. epsilon[i] means argument i must equal what it covers, and
    	// otherwise it must be strictly greater than it.
    	if(t1!= null && t2!=null){
	 
	    	
	    	Pair<List<Term>,List<Term>> terms = new Pair<List<Term>, List<Term>>(t1, t2);
	    	Pair<String,String> functions = new Pair<String, String>(f1, f2);
	    	Pair<Pair<List<Term>,List<Term>>,Pair<String,String>> termLists =
	    			new Pair<Pair<List<Term>,List<Term>>,Pair<String,String>>(terms,functions);
	    	
	    	int arF1 = functionArity.get(f1);
	    	int arF2 = functionArity.get(f2);
	    	
	    	if(arF1 != t1.size() || arF2 != t2.size()){
	    		System.err.println("SAT SOLVER ERROR: Number of subterms of functions "+f1 +" or "+f2 +"do not match computed "
	    							+ "arity. Setting constraint to false.");
	    		int outVar = satVariableCounter++;
	    		constraintGenerator.gateFalse(outVar);
	    		return outVar;
	    	 }
	    	List<Integer> constraintVars = new ArrayList<Integer> ();
	    	
	        for(int i = 0; i<arF1; i++){
	        	for(int j = 0; j<arF2; j++){
	        		
	        		// i-th element of t1 is not equal to j-th element of t2 then strict
	        		
	        		int notEqualImpliesOrientable = satVariableCounter++;
	        		// In this clause, epsilon[i] or "t1[i] > t2[j]" must hold for every pair,
	        		// whether delta[i][j] is set or not.
	        		int[] notEqualImpliesOrientableVars = {multisetCoverEpsilonVariables.get(termLists).get(i),
	        				                generateStrictConstraint(DSFactory.createRule(t1.get(i), t2.get(j)))};
	        		constraintGenerator.or(notEqualImpliesOrientable, new VecInt(notEqualImpliesOrientableVars));
	        		
	        		
	        		// If epsilon_i is set, the i-th element of t1 has to be equal to the j-th element of t2
	    			int notEpsilonI = satVariableCounter++;
	        		int notDeltaIJ = satVariableCounter++;
	        		
	        		constraintGenerator.not(notEpsilonI, multisetCoverEpsilonVariables.get(termLists).get(i));
	        		constraintGenerator.not(notDeltaIJ, multisetCoverDeltaVariables.get(termLists).get(i).get(j));
	        		
	        		int epsilonI_ImpliesEqualSubterms = satVariableCounter++;
	        		int[] epsilonI_ImpliesEqualSubtermsVars = {notEpsilonI, generateEqualConstraint(DSFactory.createRule(t1.get(i), t2.get(j)))};
	        		constraintGenerator.or(epsilonI_ImpliesEqualSubterms, new VecInt(epsilonI_ImpliesEqualSubtermsVars));
	        		
	        		int eiImpliesEqualNotEiImpliesOrientable = satVariableCounter++;
	        		constraintGenerator.and(eiImpliesEqualNotEiImpliesOrientable, epsilonI_ImpliesEqualSubterms, notEqualImpliesOrientable);
	        		
	        		
	        		// For the pairs where delta[i][j] is set, the equality and strictness
	        		// requirements above are both enforced.
	        		int deltaImpliesEqualityOrOrientability = satVariableCounter++;
	        		int[] deltaImpliesEqualityOrOrientabilityVars = {eiImpliesEqualNotEiImpliesOrientable, 
	        				notDeltaIJ};
	        		constraintGenerator.or(deltaImpliesEqualityOrOrientability, new VecInt(deltaImpliesEqualityOrOrientabilityVars));
	        		
	        		constraintVars.add(deltaImpliesEqualityOrOrientability);

	        		
	        	}
	        }
        
	        int outVar = satVariableCounter++;
	    	constraintGenerator.and(outVar, new VecInt(generateIntArray(constraintVars)));
	    	
	    	return outVar;
    	}
    	else if(t2!= null){
    		int outVar = satVariableCounter++;
    		constraintGenerator.gateFalse(outVar);
    		return outVar;
    	}
    	else{
    		int outVar = satVariableCounter++;
    		constraintGenerator.gateTrue(outVar);
    		return outVar;
    	}
    }
    
    /**
     * Used in order to check if two terms t1,t2 with respective function symbols
     * f1 and f2 can be oriented strictly using the multiset extension.
     * 
     * @return
     * @throws ContradictionException 
     */
    private int generateStrictMultiSetConstraint(String f1, String f2, List<Term> t1, List<Term> t2) throws ContradictionException{
    	if(t1 != null && t2!=null){
	    	Pair<List<Term>,List<Term>> terms = new Pair<List<Term>, List<Term>>(t1, t2);
	    	Pair<String,String> functions = new Pair<String, String>(f1, f2);
	    	Pair<Pair<List<Term>,List<Term>>,Pair<String,String>> termLists =
	    			new Pair<Pair<List<Term>,List<Term>>,Pair<String,String>>(terms,functions);
	    

	    	List<Integer> standardConstraints = new ArrayList<Integer>();

	    	int arF1 = functionArity.get(f1);
	    	int arF2 = functionArity.get(f2);
	    	
	    	if(arF1 != t1.size() || arF2 != t2.size()){
	    		System.err.println("SAT SOLVER ERROR: Number of subterms of functions "+f1 +" or "+f2 +"do not match computed "
	    							+ "arity. Setting constraint to false.");
	    		int outVar = satVariableCounter++;
	    		constraintGenerator.gateFalse(outVar);
	    		return outVar;
	    	 }
	    	
	    	
	    	
	    	// ----------------------------
	        // STANDARD VARIABLES (not existing before!)
	    	// ----------------------------
	    	
	    	// The coded representation of
	    	// a perfect matching between the subterms
	      
	       // Generate variables
	       if(multisetCoverDeltaVariables.get(termLists)==null){
		    	List<List<Integer>> multisetDeltaVariablesList = new ArrayList<List<Integer>>();
		    	List<Integer> multisetEpsilonVariablesList = new ArrayList<Integer>();
		    	
		        for(int i = 0; i<arF1; i++){
		        	List<Integer> oneColumn = new ArrayList<Integer>();
		        	for(int j = 0; j<arF2; j++){
		        		oneColumn.add(satVariableCounter++);
		        	}
		        	multisetDeltaVariablesList.add(oneColumn);
		        	multisetEpsilonVariablesList.add(satVariableCounter++);
		        }
		        multisetCoverDeltaVariables.put(termLists, multisetDeltaVariablesList);
		        multisetCoverEpsilonVariables.put(termLists, multisetEpsilonVariablesList);
	       }
	    	    	

	    	
    		// ------------------
            // CONSTRAINT FOR f2
        	// ------------------
            // (❀) every kept argument of f2 is covered by exactly one argument of f1
	        int[] notFilteredImpliesCovered = new int[arF2];
	        
	        // Every kept argument j of f2 must be covered by exactly one argument of f1.
	        for(int j = 0; j<arF2; j++){
	  		  int filteredGj = satVariableCounter++;
	  		  constraintGenerator.not(filteredGj,argumentFilteringVariables.get(f2).get(j) );

	        	List<Integer> column = new ArrayList<Integer>(); 
	            for(int i = 0; i<arF1; i++){

	              column.add(multisetCoverDeltaVariables.get(termLists).get(i).get(j));
	            }
	            
	            notFilteredImpliesCovered[j] = satVariableCounter++;
	            int[] notFilteredImpliesCoveredVars = {filteredGj, generateOneConstraint(column)};
	      		constraintGenerator.or(notFilteredImpliesCovered[j], new VecInt(notFilteredImpliesCoveredVars));
	        }
	        
	        int standardConstraint1 = satVariableCounter++;
	        constraintGenerator.and(standardConstraint1,new VecInt(notFilteredImpliesCovered));
	        standardConstraints.add(standardConstraint1);
	        
	        // (❀) a filtered argument of f1 covers nothing
	        int[] filteredImpliesNoCover = new int[arF1];

	          // A filtered argument of f1 (kept variable false) must cover nothing.
	          for(int i = 0; i<arF1; i++){
	        	  
	        	  int[] coversVars = new int[arF2];
	        	  for(int j = 0; j<arF2; j++){
	        		  coversVars[j] = multisetCoverDeltaVariables.get(termLists).get(i).get(j);
	        	  }
	        	  
	        	  int covers = satVariableCounter++;
	        	  constraintGenerator.or(covers, new VecInt(coversVars));
	        	  int coversNeg  = satVariableCounter++;
	        	  constraintGenerator.not(coversNeg, covers);
	        	  
	        	  filteredImpliesNoCover[i] = satVariableCounter++;
	        	  int[] filteredImpliesNoCoverVars = {coversNeg, argumentFilteringVariables.get(f1).get(i)};
	        	  constraintGenerator.or(filteredImpliesNoCover[i],new VecInt(filteredImpliesNoCoverVars));          
	          }
	          
	          int standardConstraint2 = satVariableCounter++;
	          constraintGenerator.and(standardConstraint2, new VecInt(filteredImpliesNoCover));
	          standardConstraints.add(standardConstraint2);
	          
	        // (❀) a filtered argument of f2 is not covered
	        int[] filteredImpliesNoCovered = new int[arF2]; 
	        for(int j = 0; j<arF2; j++){
	            	             
      	        int[] coveredVars = new int[arF1];
            	for(int i = 0; i<arF1; i++){
      		        coveredVars[i] = multisetCoverDeltaVariables.get(termLists).get(i).get(j);
            	}
      	        int covered = satVariableCounter++;
        	    constraintGenerator.or(covered, new VecInt(coveredVars));
        	    int coveredNeg  = satVariableCounter++;
        	    constraintGenerator.not(coveredNeg, covered);
        	    
        	    filteredImpliesNoCovered[j] = satVariableCounter++;
        	    int[] filteredImpliesNoCoverVars = {coveredNeg, argumentFilteringVariables.get(f2).get(j)};
        	    constraintGenerator.or(filteredImpliesNoCovered[j], new VecInt(filteredImpliesNoCoverVars));      
	        }
	        
	        int standardConstraint3 = satVariableCounter++;
	        constraintGenerator.and(standardConstraint3,new VecInt(filteredImpliesNoCovered));
	        standardConstraints.add(standardConstraint3);
	        
	      // an argument of f1 that is equal to an argument of f2 covers exactly one
	      	 int[] equalToExactlyOne = new int[arF1];
	         // An argument with epsilon set covers exactly one argument, as equality is a
	         // one-to-one match.
	         for(int i = 0; i<arF1; i++){
	        	 int notEqual = satVariableCounter++;
	        	  
	        	 constraintGenerator.not(notEqual,multisetCoverEpsilonVariables.get(termLists).get(i));
		            
	        	 equalToExactlyOne[i] = satVariableCounter++;
	        	 int[] equalToExactlyOneVars = {notEqual, generateOneConstraint(multisetCoverDeltaVariables.get(termLists).get(i))};
	        	 constraintGenerator.or(equalToExactlyOne[i], new VecInt(equalToExactlyOneVars));
	         }
		       
	         int standardConstraint4 = satVariableCounter++;
		     constraintGenerator.and(standardConstraint4,new VecInt(equalToExactlyOne));
		     standardConstraints.add(standardConstraint4);


	        int allStandardConstraints = satVariableCounter++;
	        constraintGenerator.and(allStandardConstraints,new VecInt(generateIntArray(standardConstraints)));

			// We want that there is at least one i-th argument for f1, 
			// which is
			//    - not filtered
			//    - not equal 
			// i.e. at least one strict constraint
			  
			int[] notFilteredImpliesEqualVars = new int[arF1];
			  
			// This is true iff every argument of f1 is filtered or equal. It is negated below, so
			// at least one kept argument must be strict.
			for(int i = 0; i<arF1; i++){
					
			   int filteredArg = satVariableCounter++;
			   constraintGenerator.not(filteredArg, argumentFilteringVariables.get(f1).get(i));

			   // Argument filtered OR argument equal
			   notFilteredImpliesEqualVars[i] = satVariableCounter++;
			   int[] notFilteredImpliesEqualVarsVars = {filteredArg, multisetCoverEpsilonVariables.get(termLists).get(i)};
			   constraintGenerator.or(notFilteredImpliesEqualVars[i],new VecInt(notFilteredImpliesEqualVarsVars));
			}

			int notFilteredImpliesEqual = satVariableCounter++;
			constraintGenerator.and(notFilteredImpliesEqual,new VecInt(notFilteredImpliesEqualVars));
			
			int notFilteredImpliesEqualNeg = satVariableCounter++;
			constraintGenerator.not(notFilteredImpliesEqualNeg, notFilteredImpliesEqual);
		
	        // Not equal implies weak ordering
	        int outVar = satVariableCounter++;
	        // Strict multiset ordering needs three things: at least one strictly greater kept
	        // argument, the cover conditions, and the structural cover constraints.
	        int[] outVarVars = {notFilteredImpliesEqualNeg, generateWeakMultiSetConstraint(f1, f2, t1, t2), allStandardConstraints};
	        constraintGenerator.and(outVar, new VecInt(outVarVars));
	                
	        return outVar;
    	}
    	else if (t1!= null){
    		// A non-empty t1 against an absent t2 is strictly greater when some argument of f1 is
    		// kept. An absent t1 never is.
    		int outVar = satVariableCounter++;
    		constraintGenerator.or(outVar, new VecInt(generateIntArray(argumentFilteringVariables.get(f1))));
    		return outVar;
    	}
    	else{
    		int outVar = satVariableCounter++;
    		constraintGenerator.gateFalse(outVar);
    		return outVar;
    	}
        
    }
    
    /**
     * Used in order to check if the argument lists t1,t2 of the function symbols
     * f1 and f2 are equal under the multiset extension.
	 */
    private int generateEqualMultiSetConstraint(String f1, String f2, List<Term> t1, List<Term> t2) throws ContradictionException{
    	if(t1!= null && t2!=null){
    		
    		Pair<List<Term>,List<Term>> terms = new Pair<List<Term>, List<Term>>(t1, t2);
	    	Pair<String,String> functions = new Pair<String, String>(f1, f2);
	    	Pair<Pair<List<Term>,List<Term>>,Pair<String,String>> termLists =
	    			new Pair<Pair<List<Term>,List<Term>>,Pair<String,String>>(terms,functions);
    		
	    	int[] standardConstraints = new int[4];
	    	
	    	int arF1 = functionArity.get(f1);
	    	int arF2 = functionArity.get(f2);
	    	
	    	if(arF1 != t1.size() || arF2 != t2.size()){
	    		System.err.println("SAT SOLVER ERROR: Number of subterms of functions "+f1 +" or "+f2 +"do not match computed "
	    							+ "arity. Setting constraint to false.");
	    		int outVar = satVariableCounter++;
	    		constraintGenerator.gateFalse(outVar);
	    		return outVar;
	    	 }
	    		    	
	    	
	    	
	    	// ----------------------------
	        // STANDARD VARIABLES
	    	// ----------------------------
	    	
	    	// The coded representation of
	    	// a perfect matching between the subterms
	      
	       // Generate variables
	       if(multisetCoverDeltaVariables.get(termLists)==null){
		    	List<List<Integer>> multisetDeltaVariablesList = new ArrayList<List<Integer>>();
		    	List<Integer> multisetEpsilonVariablesList = new ArrayList<Integer>();
		    	
		        for(int i = 0; i<arF1; i++){
		        	List<Integer> oneColumn = new ArrayList<Integer>();
		        	for(int j = 0; j<arF2; j++){
		        		oneColumn.add(satVariableCounter++);
		        	}
		        	multisetDeltaVariablesList.add(oneColumn);
		        	multisetEpsilonVariablesList.add(satVariableCounter++);
		        }
		        multisetCoverDeltaVariables.put(termLists, multisetDeltaVariablesList);
		        multisetCoverEpsilonVariables.put(termLists, multisetEpsilonVariablesList);
	       }
	    	
	    	// ------------------
            // CONSTRAINT FOR f2
        	// ------------------
	        // every kept argument of f2 is covered by exactly one argument of f1
	        // ------------------
	        int[] notFilteredImpliesCovered = new int[arF2];

	        for(int j = 0; j<arF2; j++){
	  		  int filteredGj = satVariableCounter++;
	  		  constraintGenerator.not(filteredGj,argumentFilteringVariables.get(f2).get(j) );

	            List<Integer> column = new ArrayList<Integer>(); 
	
	              
	            for(int i = 0; i<arF1; i++){

	              column.add(multisetCoverDeltaVariables.get(termLists).get(i).get(j));
	            }
	
	            notFilteredImpliesCovered[j] = satVariableCounter++;
	            int[] notFilteredImpliesCoveredVars = {filteredGj, generateOneConstraint(column)};
	      		constraintGenerator.or(notFilteredImpliesCovered[j], new VecInt(notFilteredImpliesCoveredVars));
	        
	        }
	        standardConstraints[0] = satVariableCounter++;
	        constraintGenerator.and(standardConstraints[0],new VecInt(notFilteredImpliesCovered));

	        // (❀) a filtered argument of f1 covers nothing
	        int[] filteredImpliesNoCover = new int[arF1];

	          for(int i = 0; i<arF1; i++){
	        	  
	        	  int[] coversVars = new int[arF2];
	        	  for(int j = 0; j<arF2; j++){
	        		  coversVars[j] = multisetCoverDeltaVariables.get(termLists).get(i).get(j);
	        	  }
	        	  
	        	  int covers = satVariableCounter++;
	        	  constraintGenerator.or(covers, new VecInt(coversVars));
	        	  int coversNeg  = satVariableCounter++;
	        	  constraintGenerator.not(coversNeg, covers);
	        	  
	        	  filteredImpliesNoCover[i] = satVariableCounter++;
	        	  int[] filteredImpliesNoCoverVars = {coversNeg, argumentFilteringVariables.get(f1).get(i)};
	        	  constraintGenerator.or(filteredImpliesNoCover[i],new VecInt(filteredImpliesNoCoverVars));
	            
	          }
	          standardConstraints[1] = satVariableCounter++;
	          constraintGenerator.and(standardConstraints[1], new VecInt(filteredImpliesNoCover));
	            
	        // (❀) a filtered argument of f2 is not covered
	        int[] filteredImpliesNoCovered = new int[arF2]; 
	        for(int j = 0; j<arF2; j++){
	            	             
      	        int[] coveredVars = new int[arF1];
            	for(int i = 0; i<arF1; i++){
      		        coveredVars[i] = multisetCoverDeltaVariables.get(termLists).get(i).get(j);
            	}
      	        int covered = satVariableCounter++;
        	    constraintGenerator.or(covered, new VecInt(coveredVars));
        	    int coveredNeg  = satVariableCounter++;
        	    constraintGenerator.not(coveredNeg, covered);
        	    
        	    filteredImpliesNoCovered[j] = satVariableCounter++;
        	    int[] filteredImpliesNoCoverVars = {coveredNeg, argumentFilteringVariables.get(f2).get(j)};
        	    constraintGenerator.or(filteredImpliesNoCovered[j], new VecInt(filteredImpliesNoCoverVars));      
	        }
	        standardConstraints[2] = satVariableCounter++;
	        constraintGenerator.and(standardConstraints[2], new VecInt(filteredImpliesNoCovered));
	        
	      // an argument of f1 that is equal to an argument of f2 covers exactly one
	      	 int[] equalToExactlyOne = new int[arF1];
	         for(int i = 0; i<arF1; i++){
	        	 int notEqual = satVariableCounter++;
	        	  
	        	 constraintGenerator.not(notEqual,multisetCoverEpsilonVariables.get(termLists).get(i));
		            
	        	 equalToExactlyOne[i] = satVariableCounter++;
	        	 int[] equalToExactlyOneVars = {notEqual, generateOneConstraint(multisetCoverDeltaVariables.get(termLists).get(i))};
	        	 constraintGenerator.or(equalToExactlyOne[i], new VecInt(equalToExactlyOneVars));
	         }
	    
	         standardConstraints[3] = satVariableCounter++;
	         constraintGenerator.and(standardConstraints[3],new VecInt(equalToExactlyOne));
	    

	        int allStandardConstraints = satVariableCounter++;
	        constraintGenerator.and(allStandardConstraints,new VecInt(standardConstraints));

			// Every kept argument of f1 has to be equal to some argument of f2
			  
			int[] notFilteredImpliesEqualVars = new int[arF1];
			  
			for(int i = 0; i<arF1; i++){
					
			   int filteredArg = satVariableCounter++;
			   constraintGenerator.not(filteredArg, argumentFilteringVariables.get(f1).get(i));

			   notFilteredImpliesEqualVars[i] = satVariableCounter++;
			   int[] notFilteredImpliesEqualVarsVars = {filteredArg, multisetCoverEpsilonVariables.get(termLists).get(i)};
			   constraintGenerator.or(notFilteredImpliesEqualVars[i],new VecInt(notFilteredImpliesEqualVarsVars));
			}

			int notFilteredImpliesEqual = satVariableCounter++;
			constraintGenerator.and(notFilteredImpliesEqual,new VecInt(notFilteredImpliesEqualVars));
		
	        // Not equal implies weak ordering
	        int outVar = satVariableCounter++;
	        // For equality, every kept argument of f1 must be matched by an equal one. Together
	        // with the cover constraints, this makes the two kept multisets coincide.
	        int[] outVarVars = {notFilteredImpliesEqual, generateWeakMultiSetConstraint(f1, f2, t1, t2), allStandardConstraints};
	        constraintGenerator.and(outVar,new VecInt(outVarVars));
	                
	        return outVar;
    	}
    	else if (t1== null && t2 == null){
    		int outVar = satVariableCounter++;
    		constraintGenerator.gateTrue(outVar);
    		return outVar;
    	}
    	else{
    		int outVar = satVariableCounter++;
    		constraintGenerator.gateFalse(outVar);
    		return outVar;
    	}
    	

    }
    


    /**
     * Generates constraint that both argument lists are equal.
     */
    private int generateEqualConstraint(String f1, String f2, List<Term> t1, List<Term> t2) throws ContradictionException {
        // Two argument lists are equal iff (multiset(f) /\ multiset(g) /\ =_mset[\vecs,\vect]) \/ 
        // (\lnot multiset(f) /\ \lnot multiset(g) /\ =_lex[\vecs,\vect])
    	
    		int multisetBranch = satVariableCounter++;
        	// Both symbols must have multiset status. The lex branch below requires both to be
        	// lexicographic, so mixed statuses can never be equal.
        	int[] multisetBranchVars = {statusVariables.get(f1),statusVariables.get(f2),generateEqualMultiSetConstraint(f1, f2, t1, t2)}; 
    		constraintGenerator.and(multisetBranch, new VecInt(multisetBranchVars));
    	
    		int notMultisetF1 = satVariableCounter++;
            int notMultisetF2 = satVariableCounter++;
    		constraintGenerator.not(notMultisetF1, statusVariables.get(f1));
    		constraintGenerator.not(notMultisetF2, statusVariables.get(f2));
    		
    		int lexBranch = satVariableCounter++;
    		int[] lexBranchVars = {notMultisetF1,notMultisetF2,generateEqualLexConstraint(f1, f2, t1, t2)}; 
    		constraintGenerator.and(lexBranch, new VecInt(lexBranchVars));
    		
    		
    		int outVar = satVariableCounter++;
    		int[] outVarVars = {multisetBranch,lexBranch}; 
    		constraintGenerator.or(outVar, new VecInt(outVarVars));
    		

        	return outVar;
    }
    
    /**
     * Generate (multiset(f) /\ multiset(g) /\ >_mset) \/ (\lnot multiset(f) /\ \lnot multiset(g) /\ >_lex)
     * 
     * @param f1
     * @param f2
     * @param t1
     * @param t2
     * @return
     * @throws ContradictionException 
     */
    private int generateStrictConstraint(String f1, String f2, List<Term> t1, List<Term> t2) throws ContradictionException { 
    	
    		int multisetBranch = satVariableCounter++;
        	// As in the equality case, a strict argument comparison is only possible when both
        	// symbols share a status.
        	int[] multisetBranchVars = {statusVariables.get(f1),statusVariables.get(f2),generateStrictMultiSetConstraint(f1, f2, t1, t2)}; 
    		constraintGenerator.and(multisetBranch, new VecInt(multisetBranchVars));
    	
    		int notMultisetF1 = satVariableCounter++;
            int notMultisetF2 = satVariableCounter++;
    		constraintGenerator.not(notMultisetF1, statusVariables.get(f1));
    		constraintGenerator.not(notMultisetF2, statusVariables.get(f2));
    		
    		int lexBranch = satVariableCounter++;
    		// The lexicographic comparison starts at permuted position 0.
    		int[] lexBranchVars = {notMultisetF1,notMultisetF2,generateStrictLexConstraint(f1, f2, t1, t2,0)}; 
    		constraintGenerator.and(lexBranch, new VecInt(lexBranchVars));
    		
    		
    		int outVar = satVariableCounter++;
    		int[] outVarVars = {multisetBranch,lexBranch}; 
    		constraintGenerator.or(outVar, new VecInt(outVarVars));
    		

        	return outVar;
    	    }


    
    
    /**
     * The general constraints for argument filterings and permutations.
     *
     * @return
     */
    private int generateGeneralConstraints() throws ContradictionException {
        // Permutations are encoded as matrices of propositional variables, e.g.
        /*
         *   1 2 3 4 5 6 7
         * 1 0 0 0 0 1 0 0
         * 2 0 0 0 0 0 1 0
         * 3 0 1 0 0 0 0 0
         * 4 0 0 0 1 0 0 0
         * 5 1 0 0 0 0 0 0
         * 6 0 0 0 0 0 0 1
         * 7 0 0 1 0 0 0 0
         */

        List<Integer> constraints = new ArrayList<Integer>(); 
        
        // Step 0: A collapsing symbol keeps exactly one argument.
        for (String function : argumentFilteringCollapsingFlag.keySet()) {
            // Step 0: either the flag is set (the symbol is kept), or exactly one argument is
            // kept. For a constant, generateOneConstraint is false, so every constant is forced to
            // be kept.
            int oneLit = generateOneConstraint(argumentFilteringVariables.get(function));
            
            int nonCollapsing = satVariableCounter++;
            constraintGenerator.not(nonCollapsing, argumentFilteringCollapsingFlag.get(function)); 
            // one literal or not collapsing
            
            int collapseConstraint = satVariableCounter++;
            int[] constraintVars = {oneLit,argumentFilteringCollapsingFlag.get(function)};
            constraintGenerator.or(collapseConstraint,new VecInt(constraintVars));
            constraints.add(collapseConstraint);
        }
        // This is a set of four constraints
        //   1) each position is the image of at most one argument
        //   2) each filtered argument is mapped to no position
        //   3) each kept argument is mapped to exactly one position
        //   4) positions are filled from the left
        // For every function symbol:
        for (String f : functionArity.keySet()) {
            // number of arguments of the function
            int arF = functionArity.get(f);
            // no permutation constraints if this wird symbols have no arguments
            if(arF>0){
            	                
	            // Step 1: at most one argument is mapped to position i
	            int [] uniquePermutationVars = new int[arF];
	
	            // Step 1: for each position, the column across all arguments holds at most one
	            // true entry. Either no argument is mapped there, or exactly one is.
	            for (int i = 0; i < arF; i++) {
	                List<Integer> column = new ArrayList<Integer>();
	                for (int j = 0; j < arF; j++) {
	                    column.add(permutationVariables.get(f).get(j).get(i));
	                }
	                
	                int oneArgMappedToI = satVariableCounter++;
	                constraintGenerator.or(oneArgMappedToI, new VecInt(generateIntArray(column)));
	                int oneArgMappedToINeg = satVariableCounter++;
	                constraintGenerator.not(oneArgMappedToINeg, oneArgMappedToI);
	                int  oneLit = generateOneConstraint(column);
	                
	                uniquePermutationVars[i] = satVariableCounter++;
	                int[] uniquePermutationVarsVars = {oneArgMappedToINeg, oneLit};
	                constraintGenerator.or(uniquePermutationVars[i],new VecInt(uniquePermutationVarsVars));
	            }
	
	            int cons1 = satVariableCounter++;
	            constraintGenerator.and(cons1, new VecInt(uniquePermutationVars));
	            constraints.add(cons1);
	
	
	            // Step 2: No filtered argument is mapped to an index
	            int [] onlyNonFilteredPermuted = new int[arF];
	
	            // Step 2: an argument that is not kept has an all-false row.
	            for (int i = 0; i < arF; i++) {
	                int [] nonPermutedVars = new int[arF];
	                for (int k = 0; k< arF; k++) {
	                	nonPermutedVars[k] = satVariableCounter++;
	                    constraintGenerator.not(nonPermutedVars[k],permutationVariables.get(f).get(i).get(k));
	                       }
	                int nonPermuted = satVariableCounter++;
                	constraintGenerator.and(nonPermuted,new VecInt(nonPermutedVars));
	                onlyNonFilteredPermuted[i] = satVariableCounter++;
	                int[] onlyNonFilteredPermutedVars = {argumentFilteringVariables.get(f).get(i), nonPermuted};
	                constraintGenerator.or(onlyNonFilteredPermuted[i],new VecInt(onlyNonFilteredPermutedVars));
	            }
	
	            int cons2 = satVariableCounter++;
	            constraintGenerator.and(cons2, new VecInt(onlyNonFilteredPermuted));
	            constraints.add(cons2);
	
	            
	            int [] notFilteredExactlyOnePermuted = new int[arF];
	            // Step 3: Every kept argument is mapped to exactly one index
	            for (int i = 0; i < arF; i++) {
	            	
	            	int notFiltered = satVariableCounter++;
	            	constraintGenerator.not(notFiltered,argumentFilteringVariables.get(f).get(i));	
	            	notFilteredExactlyOnePermuted[i] = satVariableCounter++;
	            	int[] notFilteredExactlyOnePermutedVars = {notFiltered, generateOneConstraint(permutationVariables.get(f).get(i))};
	            	constraintGenerator.or(notFilteredExactlyOnePermuted[i],new VecInt(notFilteredExactlyOnePermutedVars));
	            }
	
	            int cons3 = satVariableCounter++;
	            constraintGenerator.and(cons3,new VecInt(notFilteredExactlyOnePermuted));
	            constraints.add(cons3);
            
            
            	// Step 4: If some argument is mapped to position k, some argument is mapped to position k-1
            	
	            int [] permutedToTheLeft = new int[arF-1];
	            
	            // Step 4 keeps the positions gap-free. With 3 kept arguments, positions 0, 1 and 2
	            // are used, never 0, 2 and 3.
	            for (int k = 1; k < arF; k++) {
	               
	            	int [] permutedToKVars = new int[arF];
	            	for (int i = 0; i < arF; i++) {
	            		permutedToKVars[i] = permutationVariables.get(f).get(i).get(k);
                    }
	            	int  permutedToK = satVariableCounter++;
	            	constraintGenerator.or(permutedToK, new VecInt(permutedToKVars));
	            	int permutedToKNeg = satVariableCounter++;
	            	constraintGenerator.not(permutedToKNeg,permutedToK);
	            	
		            int [] permutedToKminusOneVars = new int[arF];
	            	for (int i = 0; i < arF; i++) {
		            		permutedToKminusOneVars[i] = permutationVariables.get(f).get(i).get(k-1);
	                    }
	            	int permutedToKminusOne = satVariableCounter++; 
	            	constraintGenerator.or(permutedToKminusOne, new VecInt(permutedToKminusOneVars));
	
	            	permutedToTheLeft[k-1] = satVariableCounter++;
	            	int[] permutedToTheLeftVars = {permutedToKNeg, permutedToKminusOne};
	            	constraintGenerator.or(permutedToTheLeft[k-1],new VecInt(permutedToTheLeftVars));
	            }
	
	            int cons4 = satVariableCounter++;
	            constraintGenerator.and(cons4,new VecInt(permutedToTheLeft));
	            constraints.add(cons4);
            
            }
        }
        
        
        int outVar = satVariableCounter++;
        constraintGenerator.and(outVar,new VecInt(generateIntArray(constraints)));
        
        return outVar;
    }

    /**
     * Ensures that exactly ONE of the given variables is set
     * @param vars
     * @return an SatLiteral that is true iff exactly one (not more) of the given variables is set
     * @throws ContradictionException
     */
    private int generateOneConstraint(List<Integer> vars) throws ContradictionException {
    	// An empty or null list can never have exactly one true entry, so the result is false.
    	if(vars== null || vars.isEmpty()){
    		int falseVar = satVariableCounter++;
    		constraintGenerator.gateFalse(falseVar);
    		return falseVar;
    	}

    	// at least one
        int atLeastOneOut = satVariableCounter++;
        constraintGenerator.or(atLeastOneOut,new VecInt(generateIntArray(vars)));

        // A single variable is "exactly one" as soon as it is set, so no at-most-one part is
        // needed.
        if(vars.size()==1){
        	return atLeastOneOut;
        }
        else{

	        // not more than one
	        int atMostOneOut = satVariableCounter++;
	        int[] subSetsFalse = new int[vars.size()];
	        for (int i = 0; i < vars.size(); i++) {
	            List<Integer> subVars = new ArrayList<Integer>(vars);
	            // subVars holds Integer objects, so remove(Object) drops the first entry with that
	            // value and not the element at index i.
	            subVars.remove(vars.get(i));
	
	            int subSetTrue = satVariableCounter++;
	            constraintGenerator.or(subSetTrue,new VecInt(generateIntArray(subVars)));
	            
	            subSetsFalse[i] = satVariableCounter++;
	            constraintGenerator.not(subSetsFalse[i],subSetTrue);
	        }
	        // At-most-one is encoded as: for some i, all the others are false. For [a,b,c] this
	        // gives not(b or c), or not(a or c), or not(a or b). Combined with at-least-one,
	        // exactly one variable is true.
	        constraintGenerator.or(atMostOneOut,new VecInt(subSetsFalse));

        	int exactlyOneOut = satVariableCounter++;
            int[] atLeastAndAtMost = {atLeastOneOut, atMostOneOut};
            constraintGenerator.and(exactlyOneOut,new VecInt(atLeastAndAtMost));
        	

            return exactlyOneOut;
        }
    }    
    
    /*
     * Helper which generates a list of SAT literals
     * @param list
     * @return
     */
    private int[] generateIntArray(List<Integer> list){
    	int[] array = new int[list.size()];
        for(int i = 0; i<list.size(); i++){
        	array[i] = list.get(i);
        }
    	return array;
    }
    
    
    /**
     * Generates a formula for the new variable  equal(f1,f2) which is true iff f1 and f2 have the same precedence
     *
     * @param f1
     * @param f2
     * @return
     */
    private int generateFunctionEqualConstraint(String f1, String f2) throws ContradictionException {

    	// Precedence is equal iff every bit matches. Both bit lists have the same length, set by
    	// numberOfBitsForPrecedence.
    	int[] equals = new int[precedenceVariables.get(f1).size()];

    	for (int i = 0; i < precedenceVariables.get(f1).size(); i++) {
            equals[i] = satVariableCounter++;
            
            int[] equalsVars = {precedenceVariables.get(f1).get(i), precedenceVariables.get(f2).get(i)};
            constraintGenerator.iff(equals[i],new VecInt(equalsVars));
        }

    	int outVar = satVariableCounter++;
    	
    	constraintGenerator.and(outVar,new VecInt(equals));
        return outVar;
    }

    /**
     * Generates a formula for the new variable  greater(f1,f2) which is true iff f1  has the greater precedence
     *
     * @param f1
     * @param f2
     * @return
     * @throws ContradictionException 
     */
    
    private int generateFunctionGreaterConstraint(String f1, String f2) throws ContradictionException {
    	
    	// A symbol is never greater than itself, so the gate is fixed to false without comparing
    	// bits.
    	if(f1.equals(f2)){
    		int outVar = satVariableCounter++;
    		constraintGenerator.gateFalse(outVar);
    		return outVar;
    	}
    	
    	int[] settings = new int[precedenceVariables.get(f1).size()];
    	// We iterate over the number of bits and generate gates which are set,
    	// when the binary repesetation of the precedence of f1 is greater than that of
    	// f2 and all parts of f1 and f2 before are equal.
    	for (int i = 0; i < precedenceVariables.get(f1).size(); i++) {
        	int[] equals = new int[i];
        	for (int j = 0; j < i; j++) {

                equals[j] = satVariableCounter++;
                
                int[] equalsVars = {precedenceVariables.get(f1).get(j), precedenceVariables.get(f2).get(j)};
                constraintGenerator.iff(equals[j],new VecInt(equalsVars));
            }
        	
        	
        	int firstEqual = satVariableCounter++;

        	
        	constraintGenerator.and(firstEqual,new VecInt(equals));
        	

        	
        	int notRhs = satVariableCounter++;
        	constraintGenerator.not(notRhs, precedenceVariables.get(f2).get(i));
        	int[] settingVars = {notRhs, precedenceVariables.get(f1).get(i), firstEqual};
        	
        	settings[i] = satVariableCounter++;
        	constraintGenerator.and(settings[i], new VecInt(settingVars));
        	
        }
        
    	int outVar = satVariableCounter++;
    	constraintGenerator.or(outVar,new VecInt(settings));
        return outVar;
    }

    
    @Override
    public void freeResources() {
        // The threads are null if process never got as far as starting the solver, and the catch
        // also covers that case.
        try {
            errorConsumer.stop();
            outputConsumer.stop();
        } catch (Exception ex) {
            // No problem if threads have already be freed by the system
        }

        if (proc != null) {
            proc.destroy();
        }
        
        // The same file names as in process are rebuilt from execTimeFlag, so only the files of
        // the most recent run are removed.
        new File(tmpPath + TMP_PREPARATION_FILE + "_" + execTimeFlag + TMP_FILE_EXTENSION).delete();
        new File(tmpPath + TMP_INPUT_FILE + "_" + execTimeFlag + TMP_FILE_EXTENSION).delete();
        new File(tmpPath + TMP_OUTPUT_FILE + "_" + execTimeFlag + TMP_FILE_EXTENSION).delete();       
    }

    
    /**
     * The output of the last successful run
     * @return
     */
    public List<OutputElement> getOutput(){
    	// This returns the output of the last run that ended in SAT. It is null until such a run
    	// has happened.
    	return this.output;
    }

    /**
     * Drains a stream of the external process.
     *
     */
    class OutputConsumerThread implements Runnable {
        InputStream is = null;


        public OutputConsumerThread(InputStream is) {
            this.is = is;
        }

        /**
         * The lines are read and discarded only to empty the pipe. Read errors end the thread
         * silently.
         */
        public void run() {
            try {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                while (br.readLine() != null) {
                }
            } catch (IOException e) {
            }
        }
    }

	public boolean isComplete() {
		return true;
	}
}
