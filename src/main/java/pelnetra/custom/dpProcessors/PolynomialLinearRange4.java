/*
 * Searches for a linear polynomial interpretation by encoding the search as a SAT problem, solving
 * it with an external MiniSat process, and removing the dependency pairs that the found
 * interpretation orients strictly. Each function symbol gets a polynomial whose coefficients are
 * integer unknowns, and every dependency pair and usable rule is turned into inequalities over
 * those unknowns. The code requires lhs-minus-rhs of every pair and rule to be at least zero, and
 * at least one pair to be strictly positive. Each unknown is encoded as RANGE binary propositional
 * variables, and arithmetic and comparisons become gates written as DIMACS clauses to a
 * preparation file. process then prepends a header into the MiniSat input file, runs the solver,
 * and decodes its model back into coefficient values for the printed interpretation. The two
 * counters and the variable mapping are shared by all encoding methods, so the header can only be
 * written once encoding is finished.
 */
package pelnetra.custom.dpProcessors;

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
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.sat4j.core.VecInt;
import org.sat4j.specs.ISolver;
import org.sat4j.tools.DimacsOutputSolver;
import org.sat4j.tools.GateTranslator;

import pelnetra.custom.datastructures.Expression;
import pelnetra.custom.datastructures.Inequality;
import pelnetra.custom.datastructures.Polynomial;

public class PolynomialLinearRange4 extends AbstractCSProcessor {



	private static final long serialVersionUID = 715479767263972464L;
	
	/**
	 * Next index for an integer unknown, starting at 1; a negative index -k marks unknown k in the
	 * form that eliminateNegVariables later rewrites, so 0 is never handed out.
	 */
	private int variableCounter = 1;
	/**
	 * Next propositional variable; DIMACS numbers variables from 1, which is why the header
	 * reports this value minus one as the variable count.
	 */
	private int propVariableCounter = 1;
	/**
	 * Maps an unknown's index to its RANGE propositional variables, most significant bit first,
	 * the order that computeDecimal and the tuple arithmetic assume.
	 */
	private Map<Integer, List<Integer>> diophantineToPropVariableMapping =  new HashMap<Integer, List<Integer>>();
	
	
	
		
	
	class ExponentOrderL
		implements Comparator<List<Integer>> {
		
		/**
		 * Orders exponent lists as multisets: shorter lists come first, and lists of equal length
		 * are compared element by element after sorting, recursing on the tails. For example, [2]
		 * against [1] compares 2 with 1 and returns 1. Sorting copies leaves the polynomial's own
		 * keys untouched.
		 */
		public int compare(List<Integer> first, List<Integer> second) {
			
			List<Integer> l1 = new ArrayList<Integer>(first);
			List<Integer> l2 = new ArrayList<Integer>(second);
			Collections.sort(l1);
			Collections.sort(l2);
			
			if(l1.size() < l2.size())
				return -1;
			if(l2.size() < l1.size())
				return 1;
			
			if(l1.size() == 0)
				return 0;
			
			if(l1.get(0) < l2.get(0))
				return -1;
			if(l2.get(0) < l1.get(0))
				return 1;
			
			
			l1.remove(0);
			l2.remove(0);
			return compare(l1,l2);
			
		}
		
		
	}
	
	
	
	/**
	 * Returns the list that process fills; process only appends to it, so output from successive
	 * calls accumulates in the same list.
	 */
	public List<OutputElement> getOutput() {
		
		return output;
		
	}
	
	

	public static final String MINISAT_PATH_PROPERTY = "Minisat";
	public static final String TMP_PATH_PROPERTY = "tmp";
	/**
	 * Used both as the number of bits per unknown and as the base of the encoding, so every
	 * unknown ranges over 0 to 3.
	 */
	private static final int RANGE = 2;
	/**
	 * Offset subtracted from decoded constant coefficients, and the value a fresh constant is
	 * compared against when it is forced to zero.
	 */
	private static final int NEG_RANGE = 0;
	/**
	 * A DimacsOutputSolver prints the clauses to the preparation file instead of solving them; its
	 * nConstraints count feeds the DIMACS header.
	 */
	private ISolver             solver = null;
	/**
	 * Builds gates of the form output variable equivalent to a Boolean function of input
	 * variables, emitted as clauses through solver.
	 */
	private GateTranslator constraintGenerator = null;
	private String              minisatPath = "minisat/MiniSat";
	private String              tmpPath = "tmp/";
	/**
	 * Timestamp taken at the start of process and used as the suffix of every temporary file name,
	 * so that freeResources deletes the same three files.
	 */
	private long                execTimeFlag = -1;
	/**
	 * Process and stream consumers are kept in fields so freeResources can stop and destroy them
	 * on any exit path.
	 */
	private Process             proc = null;
	private Thread              errorConsumer = null;
	private Thread              outputConsumer = null;
	/**
	 * Fresh constant unknowns created per term: negative indices for lower bounds here, positive
	 * indices for upper bounds in termVariablesHigh.
	 */
	private Map<Term,Integer> termVariablesLow = new HashMap<Term, Integer>();
	private Map<Term,Integer> termVariablesHigh = new HashMap<Term, Integer>();
	


	private List<OutputElement> output = new ArrayList<OutputElement>();
	/**
	 * Maps each dependency pair to its strict flag variable, which is true exactly when all of
	 * that pair's strict inequalities hold; the model value of the flag decides whether the pair
	 * is removed.
	 */
	private Map<Rule, Integer> orientableFlagToDP = new HashMap<Rule, Integer>();
	/**
	 * Prefix for temporary files
	 */
	public static final String TMP_INPUT_FILE = "_dranerix_minisat_input";
	public static final String TMP_OUTPUT_FILE = "_dranerix_minisat_result";
	public static final String TMP_PREPARATION_FILE = "_dranerix_minisat_preparation";
	public static final String TMP_FILE_EXTENSION = ".tmp";


	
	/**
	 * The degree of the polynomial interpretation
	 */
	private static final int DEGREE = 1;
	
	
	

	/**
	 * Interpretation polynomial per function name; the map is keyed by the name alone. After a SAT
	 * result, process overwrites these coefficients in place with decoded numbers.
	 */
	Map<String, Polynomial> coefficientVariables = new HashMap<String, Polynomial>();
	
	/**
	 * Returns a one-element set holding a copy of prob; only when MiniSat answers SAT are the
	 * pairs whose strict flag is true removed from the copy, with the interpretation and the
	 * removed pairs written to output. UNSAT, unrecognised solver output or any exception returns
	 * the copy unchanged, while failing to create the preparation file returns null.
	 */
	public Set<DependencyPairProblem> process(DependencyPairProblem prob) {
		execTimeFlag = System.nanoTime();
		minisatPath = DeepVisCore.properties.getProperty(MINISAT_PATH_PROPERTY);
		tmpPath = DeepVisCore.properties.getProperty(TMP_PATH_PROPERTY);
		// newProb is the value returned on every path past this point, so the input problem itself
		// is never modified.
		DependencyPairProblem newProb = DSFactory.createDependencyPairProblem(prob);
		
		PrintWriter pw = null;
		//Create MiniSat solver and constraint generator
		try {
			pw = new PrintWriter(
					new BufferedOutputStream(
							new FileOutputStream(
									new String(
											tmpPath + TMP_PREPARATION_FILE + "_" + execTimeFlag + TMP_FILE_EXTENSION))));
		} catch (Exception e1) {
			System.err.println("SAT SOLVER ERROR: Can't write to tmp file");
			// This early exit happens before any temporary file exists and skips freeResources.
			return null;
		}
		
		solver = new DimacsOutputSolver(pw);
		constraintGenerator =  new GateTranslator(solver);
		
		// Must run before buildPropConstraints: term bounds copy these polynomials, and
		// initializeVariableMapping maps only the unknowns that already exist at that point.
		initializePolynomials(prob);
		
		//Compute usable/standard usable/generalized usable rules
		Set<String> definedFunctions = getDefinedFunctions(prob.getDependencyPairs(), prob.getRewriteSystem().getDefinedFunctionSymbols());
		Set<Rule> useableRules = computeUseableRules(DSFactory.createRewriteSystem(prob.getRewriteSystem()), definedFunctions);
		
		
		boolean stronglyConservative = true;
		
		
		// For context-sensitive strategies, if any dependency pair or usable rule fails
		// isStronglyConservative, the rule set is recomputed as generalized usable rules. That
		// recomputation starts from the defined symbols of the pairs and of all rules, plus the
		// forbidden symbols of the pairs.
		if(prob.getRewriteSystem().getStrategy().getType() == Strategy.CONTEXTSENSITIVE){
			for(Rule r : prob.getDependencyPairs())
				if(!isStronglyConservative(r)){
					stronglyConservative = false;
					break;
				}
			if(stronglyConservative){
				for(Rule r : useableRules)
					stronglyConservative = stronglyConservative && isStronglyConservative(r);
			}
			if(!stronglyConservative){
				definedFunctions = getDefinedFunctions(prob.getDependencyPairs(), prob.getRewriteSystem().getDefinedFunctionSymbols());
				definedFunctions.addAll(getDefinedFunctions(prob.getRewriteSystem().getRules(), prob.getRewriteSystem().getDefinedFunctionSymbols()));
				definedFunctions.addAll(getForbiddenFunctions(prob.getDependencyPairs()));
				useableRules = computeGeneralizedUseableRules(DSFactory.createRewriteSystem(prob.getRewriteSystem()), definedFunctions);
			}
		}
		

		
		
		
		
		try {
			//Build constraints and save to output file for minisat
			
			
					
			buildPropConstraints(prob, useableRules);
			
			
			
			// Every propositional variable created so far is below this bound, so model literals
			// above it are ignored when decoding.
			int greatestRelevantVariable = propVariableCounter;		
			String minisatInputFile = tmpPath + TMP_INPUT_FILE + "_" + execTimeFlag + TMP_FILE_EXTENSION;
			String minisatOutputFile = tmpPath + TMP_OUTPUT_FILE + "_" + execTimeFlag + TMP_FILE_EXTENSION;
			
			// Closing the writer flushes the preparation file before it is read back and copied.
			pw.close();
			PrintWriter pw2 = null;
			BufferedReader prep_reader = null;
			try {
				pw2 = new PrintWriter(
						new BufferedOutputStream(
								new FileOutputStream(
										new String(tmpPath + TMP_INPUT_FILE + "_" + execTimeFlag + TMP_FILE_EXTENSION))));
				prep_reader = new BufferedReader(
							new FileReader(new String(tmpPath + TMP_PREPARATION_FILE + "_" + execTimeFlag + TMP_FILE_EXTENSION)));
											
			} catch (Exception e) {
				// If either file cannot be opened, no solver is run and the problem is returned
				// unchanged.
				Set<DependencyPairProblem> returnSet = new HashSet<DependencyPairProblem>();
				returnSet.add(newProb);
				freeResources();
				return returnSet;
			}
			
			//write header
			pw2.print(
					new StringBuilder("c ")
						.append(prob.getDependencyPairs())
						.append("\np cnf ")
						.append(propVariableCounter-1)
						.append(" ")
						.append(solver.nConstraints())
						.append("\nc ")
						.toString()
					);
			// The header ends in "c ", which makes the first copied line of the preparation file
			// part of a DIMACS comment; the remaining lines are copied verbatim.
			String prep_line = "";
			while((prep_line = prep_reader.readLine()) != null)
				pw2.println(prep_line);
			prep_reader.close();
			pw2.flush();
			pw2.close();
			//Start MiniSat
			proc = Runtime.getRuntime().exec(minisatPath + " " + minisatInputFile + " " + minisatOutputFile);
			
			// Both child streams are drained on separate threads so MiniSat cannot block on a full
			// pipe while waitFor is waiting.
			errorConsumer = new Thread(new OutputConsumerThreadL(proc.getErrorStream()));
			outputConsumer = new Thread(new OutputConsumerThreadL(proc.getInputStream()));
			errorConsumer.start();
			outputConsumer.start();
			
			
			proc.waitFor();
			
			errorConsumer.stop();
			outputConsumer.stop();
						
			
			//read output of Minisat
			BufferedReader reader = new BufferedReader(new FileReader(minisatOutputFile));
			
			// MiniSat's result file starts with SAT or UNSAT; a SAT line is followed by the model
			// as a line of signed literals.
			String line = reader.readLine();
			if(line != null && line.startsWith("SAT")){
				
				
				line = reader.readLine();
				StringTokenizer tokenizer = new StringTokenizer(line);
				reader.close();
							
				Set<Integer> positiveLiterals = new HashSet<Integer>();
						
				/*Read the variable values and determine those variables which are set to true*/
				while(tokenizer.hasMoreTokens()){
					String token = tokenizer.nextToken();
					int variable = -1;
					
					// Only variables assigned true are collected; a negative token means the
					// variable is false.
					if(token.startsWith("-"))
						continue;
					else
						variable = Integer.parseInt(token);

					
					// The model line lists variables in ascending order, so the first positive
					// literal beyond the bound ends the scan.
					if(variable > greatestRelevantVariable)
						break;
					positiveLiterals.add(variable);
					
					
				}
				
				
				//output
				
				output.add(new OutputElement(DSFactory.createDependencyPairProblem(prob), "DEPENDENCY_PAIR_PROBLEM"));
				output.add(new OutputElement(null, "SEPARATOR"));
				output.add(new OutputElement("Polynomial Interpretation", "HEADLINE3"));
		
				List<String> outputList = new ArrayList<String>();
				
				// Function names are sorted so the printed interpretation has a stable order.
				List<String> orderedFunctions = new ArrayList<String>(coefficientVariables.keySet());
				Collections.sort(orderedFunctions);
				for(String function : orderedFunctions){
					Polynomial poly = coefficientVariables.get(function);
					
					for(List<Integer> exps : poly.getCoefficients().keySet()){
	
						// A PLUS coefficient is a constant term that eliminateNegVariables
						// rewrote, with the unknown in arg1; any other coefficient is the unknown
						// itself. For example, an unknown mapped to [3,4] with only 3 true decodes
						// to 2.
						if(poly.getCoefficient(exps).getType() == Expression.PLUS)
							poly.setCoefficient(
									new Expression(
											Expression.CONSTANT_NUMBER, 
											computeDecimal(
													diophantineToPropVariableMapping.get(poly.getCoefficient(exps).getArg1().getValue()),
													positiveLiterals) - NEG_RANGE), exps);
						else
							poly.setCoefficient(
									new Expression(
											Expression.CONSTANT_NUMBER, 
											computeDecimal(diophantineToPropVariableMapping.get(poly.getCoefficient(exps).getValue()),
													positiveLiterals)), exps);	
					}
					outputList.add(preparePolyForOutput(function, poly));

				}
				output.add(new OutputElement(outputList, "UNORDERED_LIST"));					
		
		
			
				if(useableRules.size() == 0)
					output.add(new OutputElement("There are no usable rules", "PARAGRAPH"));
				else {
					output.add(new OutputElement("Standard Usable rules", "HEADLINE3"));
					output.add(new OutputElement(useableRules, "RULE_LIST"));
				}


				
				output.add(new OutputElement("The following dependency pairs are strictly oriented by an ordering on the given polynomial interpretation, thus they are removed:", "PARAGRAPH"));
				List<Rule> removeRules = new ArrayList<Rule>();
				
				// A pair is removed when its strict flag variable appears among the true literals.
				for(Rule r : prob.getDependencyPairs()){
					if(positiveLiterals.contains(orientableFlagToDP.get(r)))
						removeRules.add(r);
				}
				output.add(new OutputElement(removeRules, "RULE_LIST"));
				
				
				newProb.getDependencyPairs().removeAll(removeRules);
						
				Set<DependencyPairProblem> returnSet = new HashSet<DependencyPairProblem>();
				returnSet.add(newProb);
				freeResources();
				return returnSet;
			}
			else if(line != null && line.startsWith("UNSAT")){
				reader.close();
				Set<DependencyPairProblem> returnSet = new HashSet<DependencyPairProblem>();
				returnSet.add(newProb);
				freeResources();
				return returnSet;
			}
			// Any other first line falls through to the final return of the unchanged copy.
			reader.close();
			
			
			
		} catch (Exception e) {


			
			Set<DependencyPairProblem> returnSet = new HashSet<DependencyPairProblem>();

			returnSet.add(newProb);
			
			freeResources();
			return returnSet;

			
		}
		
		Set<DependencyPairProblem> returnSet = new HashSet<DependencyPairProblem>();
		
		returnSet.add(newProb);
		freeResources();
		
		return returnSet;
	}
	
	
	/**
	 * Reads binaryRep most significant bit first, adding RANGE^exp for each true variable counted
	 * from the end. For example, [7,8] with both true gives 2 + 1 = 3, and with neither true gives
	 * 0.
	 */
	private int computeDecimal(List<Integer> binaryRep, Set<Integer> posLit){
		int value = 0;
		for(int exp = 0; exp < binaryRep.size(); ++exp){
			if(posLit.contains(binaryRep.get(binaryRep.size()-1-exp)))
				value += Math.pow(RANGE, exp);
		}
		return value;
	}
	
	/**
	 * Builds all clauses: weak inequalities for every pair and usable rule, asserted true as one
	 * conjunction; one strict flag per pair, defined as the conjunction of that pair's strict
	 * inequalities but not asserted; and an asserted disjunction of all strict flags.
	 */
	private void buildPropConstraints(DependencyPairProblem prob, Set<Rule> usableRules) throws Exception {
		
		Set<Inequality> inequalities = new HashSet<Inequality>();
		Map<Integer,Set<Inequality>> strictInequalities = new HashMap<Integer, Set<Inequality>>();


		
		
		// Maps unknowns created by initializePolynomials; the fresh constants created below by the
		// bound functions are mapped lazily in generateResultTuple.
		initializeVariableMapping();
		
		/*Dependency Pairs*/
		for(Rule r : prob.getDependencyPairs()) {
			
		
			//Build inequalities/conjunctions
			Polynomial u = createLowerBoundForTerm(r.getLhs());
			
			
			// The left side uses the lower-bound polynomial and the right side the upper-bound
			// one, and diff adds the lower bound to the inverted upper bound.
			Polynomial v = createUpperBoundForTerm(r.getRhs());
										
			v.invert();

			Polynomial diff = Polynomial.addPolynomials(u, v); 
			
			// Each pair gets its own flag, so the model can report which pairs were oriented
			// strictly.
			int strictOrientableFlag = propVariableCounter++;
			orientableFlagToDP.put(r, strictOrientableFlag);
			strictInequalities.put(strictOrientableFlag, Inequality.buildInequalitiesGreaterZero(Inequality.GREATER, new Polynomial(diff)));
			inequalities.addAll(Inequality.buildInequalitiesGreaterZero(Inequality.GREATER_OR_EQUAL, new Polynomial(diff)));	

		}
		
		/*Usable Rules*/
		for(Rule r : usableRules){
			
			Polynomial u = createLowerBoundForTerm(r.getLhs());
			
			Polynomial v = createUpperBoundForTerm(r.getRhs());
			v.invert();
									
			Polynomial diff = Polynomial.addPolynomials(u, v);
					
			
			inequalities.addAll(Inequality.buildInequalitiesGreaterZero(Inequality.GREATER_OR_EQUAL, new Polynomial(diff)));	
			
			
						
		}
		
		//Remove negative variables						
		for(Inequality ineq : inequalities){
			// Negative-index unknowns on the left sides are rewritten into sums before encoding.
			eliminateNegVariables(ineq.getLhs());
			eliminateNegVariables(ineq.getLhs());
			ineq.removeNegativeExpressions();
		}
		
		for(Set<Inequality> ineqs : strictInequalities.values()){
			for(Inequality ineq : ineqs){
				eliminateNegVariables(ineq.getLhs());
				eliminateNegVariables(ineq.getLhs());
				ineq.removeNegativeExpressions();
			}
		}
		
		//Generate constraints and add to constraint generator
		List<Integer> ineqConstraints = new ArrayList<Integer>();
		// Each inequality type maps to one gate; the resulting gate variables are collected for
		// the final conjunction.
		for(Inequality ineq : inequalities){

			if(ineq.getType() == Inequality.EQUAL)
				ineqConstraints.add(generateEqualityConstraint(ineq));
			if(ineq.getType() == Inequality.GREATER)
				ineqConstraints.add(generateInequalityConstraint(ineq));
			if(ineq.getType() == Inequality.GREATER_OR_EQUAL){
				//a-b >= 0 <-> a-b>0 or a-b=0
				ineq.setType(Inequality.EQUAL);
				int equalConstr = generateEqualityConstraint(ineq);
				ineq.setType(Inequality.GREATER);
				int inequalConstr = generateInequalityConstraint(ineq);
				ineq.setType(Inequality.GREATER_OR_EQUAL);
				int equalOrInequalConstr = propVariableCounter++;
				int equalOrInequalConstrVars[] = {equalConstr, inequalConstr};
				constraintGenerator.or(equalOrInequalConstr, new VecInt(equalOrInequalConstrVars));
				ineqConstraints.add(equalOrInequalConstr);						
			}

			
		}

		//constraintVariable <-> allConstraints true
		int allConstraintsTrue = propVariableCounter++;
		// Asserting the conjunction makes every weak inequality mandatory in any model.
		constraintGenerator.and(allConstraintsTrue, new VecInt(generateIntArray(ineqConstraints)));
		constraintGenerator.gateTrue(allConstraintsTrue);
		

		// Same translation as above, but each strict flag is only defined, so an individual pair
		// may stay non-strict.
		for(Integer strictFlag : strictInequalities.keySet()){
			ineqConstraints = new ArrayList<Integer>();
			for(Inequality ineq : strictInequalities.get(strictFlag)) {

				if(ineq.getType() == Inequality.EQUAL)
					ineqConstraints.add(generateEqualityConstraint(ineq));
				if(ineq.getType() == Inequality.GREATER)
					ineqConstraints.add(generateInequalityConstraint(ineq));
				if(ineq.getType() == Inequality.GREATER_OR_EQUAL){
					//a-b >= 0 <-> a-b>0 or a-b=0
					ineq.setType(Inequality.EQUAL);
					int equalConstr = generateEqualityConstraint(ineq);
					ineq.setType(Inequality.GREATER);
					int inequalConstr = generateInequalityConstraint(ineq);
					ineq.setType(Inequality.GREATER_OR_EQUAL);
					int equalOrInequalConstr = propVariableCounter++;
					int equalOrInequalConstrVars[] = {equalConstr, inequalConstr};
					constraintGenerator.or(equalOrInequalConstr, new VecInt(equalOrInequalConstrVars));
					ineqConstraints.add(equalOrInequalConstr);						
				}

			}
			//strictFlag <-> all constraints true
			constraintGenerator.and(strictFlag, new VecInt(generateIntArray(ineqConstraints)));
		}
		
		
		//at least one m_i true
		int oneStrict = propVariableCounter++;
		// Forces at least one pair to be strictly oriented; otherwise the processor would remove
		// nothing.
		constraintGenerator.or(oneStrict, new VecInt(generateIntArray(strictInequalities.keySet())));
		constraintGenerator.gateTrue(oneStrict);
		
		


		
		
	}
	
	
	// Map every diophantine variable created so far to RANGE propositional variables
	private void initializeVariableMapping(){
		
		// Each unknown 1 to variableCounter-1 receives RANGE consecutive propositional variables.
		// With variableCounter 4 and propVariableCounter 10, for example, unknowns 1, 2 and 3 get
		// [10,11], [12,13] and [14,15].
		for(int i = 1; i<variableCounter; ++i){
			List<Integer> propVars = new ArrayList<Integer>();
			for(int j = 0; j < RANGE; ++j)
				propVars.add(propVariableCounter++);
			diophantineToPropVariableMapping.put(i, propVars);
		}
				
	}
	
	/*
	 * Initialize all coefficient variables with a_(...) Polynomials
	 */
	private void initializePolynomials(DependencyPairProblem prob) {
		

		// Builds one linear polynomial per symbol of the rewrite system and the dependency pairs,
		// with one unknown per monomial.
		Set<Pair<String, Integer>> allFunctionsWithArity = new HashSet<Pair<String, Integer>>();
		allFunctionsWithArity.addAll(prob.getRewriteSystem().getAllFunctionSymbolsWithArity());
		for(Rule r : prob.getDependencyPairs())
			allFunctionsWithArity.addAll(r.getAllFunctionSymbolsWithArity());
		
		
		for(Pair<String,Integer> function : allFunctionsWithArity) {
		

			int numMonomials = -1; // Number of Monomials to be added to the polynomial interpretation

			// A linear interpretation of an n-ary symbol has n+1 monomials: the constant term plus
			// one per argument.
			numMonomials = function.getSecond()+1;




			

			Polynomial poly = new Polynomial(DEGREE, function.getSecond());
			
			for(int i = 0; i < numMonomials; ++i) {
				
		
				Expression coeff = null;
				
				// The constant term's unknown is created with a negated index and rewritten at
				// once into a sum of the positive index and a zero term, which is why process
				// decodes PLUS coefficients through arg1. For a first symbol of arity 2 the
				// unknowns are -1, 2 and 3.
				if(i==0){
					coeff = new Expression(Expression.VARIABLE, -1 * variableCounter++);
				} else
					coeff = new Expression(Expression.VARIABLE, variableCounter++);
				
				eliminateNegVariables(coeff);
				List<Integer> exponents = new ArrayList<Integer>();
				// Exponent [0] denotes the constant term and [i] the i-th argument to the first
				// power. Using a single index per monomial keeps each argument from appearing more
				// than once.
				if(function.getSecond() == 0)
					exponents.add(0);
				
				//To prevent a term like xy + xy + xy ... + xy etc.
				if(function.getSecond() != 0)
					exponents.add(i);
								
				Integer[] exponentArray = new Integer[exponents.size()];
				exponents.toArray(exponentArray);
							
				poly.setCoefficient(coeff, exponentArray);

				
				poly.toString();
			}
		

		
			
			coefficientVariables.put(function.getFirst(), poly);
		
		}
	
	}
	

	
	/**
	 * Returns a copy of the symbol's interpretation, applied to the lower bounds of the subterms,
	 * whose constant term is replaced by a fresh unknown with a negative index. Clauses added here
	 * tie that fresh constant to the original constant conP1: it is 0 when the non-constant part
	 * is all zero and the conP1 comparison holds, and equals conP1 otherwise.
	 */
	private Polynomial createLowerBoundForTerm(Term t) throws Exception {
		
		//Base case: variable
		if(t.isVariable()) {
			
			// A variable is interpreted as itself with coefficient 1, so no unknowns or clauses
			// are created.
			Polynomial poly =	new Polynomial(DEGREE, 1, new String[]{t.getFunction()});
			poly.setCoefficient(new Expression(Expression.CONSTANT_NUMBER, 1), 1);
			return poly;
		}
		
		
		
		Polynomial p1 = null;
		
		
		Expression conP1 = null;
		
		
		Expression newConstantExp = null;
		
		
		
		p1 = new Polynomial(coefficientVariables.get(t.getFunction()));
		
		
		
		if(t.getSubterms() != null && t.getSubterms().size() > 0) {
			
			List<Polynomial> subtermPolys = new ArrayList<Polynomial>();
			for(int i = 0; i < t.getSubterms().size(); ++i)
				subtermPolys.add(createLowerBoundForTerm(t.getSubterms().get(i)));
			
			
			try {
				// If applyArgs throws, the exception is printed and the unapplied copy is used
				// from here on.
				p1 = p1.applyArgs(subtermPolys);
			} catch (Exception e) {
				e.printStackTrace();
			}

			
			// The constant term of the composed polynomial is kept as conP1 before it is replaced
			// by the fresh unknown.
			conP1 = p1.getCoefficient(0);

			p1.removeConstant();
			
			Integer newConstant = -1 * variableCounter++;
			termVariablesLow.put(t, newConstant);
			newConstantExp = new Expression(Expression.VARIABLE, newConstant);
			
			p1.setConstant(newConstantExp);
			
		} else {
			
			// Constant symbols take the same replacement path without composition; the print only
			// fires when the constant coefficient is already a number.
			p1 = new Polynomial(coefficientVariables.get(t.getFunction()));
			conP1 = p1.getCoefficient(0);
			if(conP1.getType()==Expression.CONSTANT_NUMBER)
				System.out.println("no do"+p1.getCoefficient(0));
			
			p1.removeConstant();
			
			Integer newConstant = -1 * variableCounter++;
			termVariablesLow.put(t, newConstant);
			newConstantExp = new Expression(Expression.VARIABLE, newConstant);
			
			p1.setConstant(newConstantExp);
			
		}

		
		/*
		 * conP1 == 0 -> a_0 = 0
		 */
		
		Polynomial nConP1 = new Polynomial(p1);
		// nConP1Zero is true exactly when every coefficient of the non-constant part equals zero.
		nConP1.removeConstant();
		Set<Inequality> nConP1ZeroIneqs = Inequality.buildInequalitiesGreaterZero(Inequality.EQUAL, new Polynomial(nConP1));
		List<Integer> nConP1ZeroVars = new ArrayList<Integer>();
		for(Inequality ineq : nConP1ZeroIneqs)
			nConP1ZeroVars.add(generateEqualityConstraint(ineq));
		
		int nConP1Zero = propVariableCounter++;
		constraintGenerator.and(nConP1Zero, new VecInt(generateIntArray(nConP1ZeroVars)));



		/*
		 *conP1 = 0 
		 */
		

		
		Inequality conP1SmallerZeroIneq = new Inequality(Inequality.GREATER, new Expression(Expression.CONSTANT_NUMBER, RANGE-2), new Expression(conP1));
		
		// The GREATER inequality compares the constant RANGE-2 (0 here) with conP1.
		// generateInequalityConstraint returns a gate that is true when the left side's binary
		// value exceeds the right side's, after negative indices are rewritten and
		// removeNegativeExpressions is applied.
		eliminateNegVariables(conP1SmallerZeroIneq);
		conP1SmallerZeroIneq.removeNegativeExpressions();
		int conP1SmallerZero = generateInequalityConstraint(conP1SmallerZeroIneq);
		
		int nConP1ZeroAndconP1SmallerZero = propVariableCounter++; 
		// Condition of the case split below: the non-constant part vanishes and the conP1
		// comparison holds.
		constraintGenerator.and(nConP1ZeroAndconP1SmallerZero, nConP1Zero, conP1SmallerZero);
		
		
		/*
		 * -> newConstant = 0
		 */
		
		Inequality newConstantExpZeroIneq = new Inequality(Inequality.EQUAL, new Expression(Expression.CONSTANT_NUMBER, NEG_RANGE), new Expression(newConstantExp));
		
		eliminateNegVariables(newConstantExpZeroIneq);
		newConstantExpZeroIneq.removeNegativeExpressions();
		// With NEG_RANGE 0 the constant side encodes to no bits, so this equality requires every
		// bit of the fresh constant to be false.
		int newConstantExpZero = generateEqualityConstraint(newConstantExpZeroIneq);




		/*
		 * newConstant = conP1
		 */
		
		Inequality newConstantConP1Ineq = new Inequality(Inequality.EQUAL, new Expression(newConstantExp), new Expression(conP1));
		
		eliminateNegVariables(newConstantConP1Ineq);
		newConstantConP1Ineq.removeNegativeExpressions();
		int newConstantConP1 = generateEqualityConstraint(newConstantConP1Ineq);
		
		
				



		/*
		 * Full implication
		 * newConstant = 0 <-> conP1 = 0
		 * 
		 * newConstant = if conP1 = 0 then 0 else conP1
		 */
		
		int impl = propVariableCounter++;
		// Asserted if-then-else: when the condition holds the fresh constant must be 0, otherwise
		// it must equal conP1.
		constraintGenerator.ite(impl, nConP1ZeroAndconP1SmallerZero, newConstantExpZero, newConstantConP1);
		constraintGenerator.gateTrue(impl);
		

		return p1;
	}

	/**
	 * Same construction as createLowerBoundForTerm with two differences: the fresh constant has a
	 * positive index recorded in termVariablesHigh, and the case split depends only on the conP1
	 * comparison, not on the non-constant part vanishing. The if-then-else is expressed as two
	 * asserted disjunctions.
	 */
	private Polynomial createUpperBoundForTerm(Term t) throws Exception {
		
	
		if(t.isVariable()) {
			
			Polynomial poly =	new Polynomial(DEGREE, 1, new String[]{t.getFunction()});
			poly.setCoefficient(new Expression(Expression.CONSTANT_NUMBER, 1), 1);
			return poly;
		}
		
		
		
		Polynomial p1 = null;
		
		
		Expression conP1 = null;
		
		
		Expression newConstantExp = null;
		
		
		
		p1 = new Polynomial(coefficientVariables.get(t.getFunction()));
		
		
		
		if(t.getSubterms() != null && t.getSubterms().size() > 0) {
			
			List<Polynomial> subtermPolys = new ArrayList<Polynomial>();
			for(int i = 0; i < t.getSubterms().size(); ++i)
				subtermPolys.add(createUpperBoundForTerm(t.getSubterms().get(i)));
			
			
			try {
				p1 = p1.applyArgs(subtermPolys);
			} catch (Exception e) {
				e.printStackTrace();
			}

			
			conP1 = p1.getCoefficient(0);

			p1.removeConstant();
			
			Integer newConstant = variableCounter++;
			termVariablesHigh.put(t, newConstant);
			newConstantExp = new Expression(Expression.VARIABLE, newConstant);
			
			p1.setConstant(newConstantExp);
			
		} else {
			
			p1 = new Polynomial(coefficientVariables.get(t.getFunction()));
			conP1 = p1.getCoefficient(0);

			
			p1.removeConstant();
			
			Integer newConstant = variableCounter++;
			termVariablesHigh.put(t, newConstant);
			newConstantExp = new Expression(Expression.VARIABLE, newConstant);
			
			p1.setConstant(newConstantExp);
			
		}

		
		Polynomial nConP1 = new Polynomial(p1);
		nConP1.removeConstant();
		


		/*
		 * conP1 = 0
		 */
		

		
		Inequality conP1SmallerZeroIneq = new Inequality(Inequality.GREATER, new Expression(Expression.CONSTANT_NUMBER, RANGE-2), new Expression(conP1));
		
		eliminateNegVariables(conP1SmallerZeroIneq);
		conP1SmallerZeroIneq.removeNegativeExpressions();
		int conP1SmallerZero = generateInequalityConstraint(conP1SmallerZeroIneq);
		

		
		/*
		 * -> newConstant = 0
		 */
		
		Inequality newConstantExpZeroIneq = new Inequality(Inequality.EQUAL, new Expression(Expression.CONSTANT_NUMBER, NEG_RANGE), new Expression(newConstantExp));
		
		eliminateNegVariables(newConstantExpZeroIneq);
		newConstantExpZeroIneq.removeNegativeExpressions();
		int newConstantExpZero = generateEqualityConstraint(newConstantExpZeroIneq);


		
		/*
		 *conP1 != 0 -> newConstant = 0
		 */
		
		int nConP1SmallerZero = propVariableCounter++;
		// impl1 encodes that the condition implies a zero fresh constant, written as the negated
		// condition or the equality.
		constraintGenerator.not(nConP1SmallerZero, conP1SmallerZero);
		
		int impl1 = propVariableCounter++;
		int[] impl1Vars = {nConP1SmallerZero, newConstantExpZero};
		constraintGenerator.or(impl1, new VecInt(impl1Vars));
		constraintGenerator.gateTrue(impl1);


		/*
		 * newConstant = conP1
		 */
		
		Inequality newConstantConP1Ineq = new Inequality(Inequality.EQUAL, new Expression(newConstantExp), new Expression(conP1));
		
		eliminateNegVariables(newConstantConP1Ineq);
		newConstantConP1Ineq.removeNegativeExpressions();
		int newConstantConP1 = generateEqualityConstraint(newConstantConP1Ineq);
		
		
				


		/*
		 * 
		 * conP1 = 0 or newConstant = conP1
		 * 
		 */
		int impl2 = propVariableCounter++;
		int[] impl2Vars = {conP1SmallerZero, newConstantConP1};
		// impl2 encodes that a failed condition implies the fresh constant equals conP1; together
		// with impl1 this is the same case split as in the lower bound.
		constraintGenerator.or(impl2, new VecInt(impl2Vars));
		constraintGenerator.gateTrue(impl2);

		return p1;
		
	
		
	}
	
	
	/**
	 * Rewrites a variable with negative index -k in place into PLUS(variable k, -1 times 0), a sum
	 * whose value equals unknown k; other nodes are searched recursively. For example, variable -3
	 * becomes PLUS(VAR 3, TIMES(-1, 0)). The node is mutated rather than replaced, so every holder
	 * of the reference sees the sum.
	 */
	private void eliminateNegVariables(Expression exp){
		
		if(exp.getType() == Expression.VARIABLE && exp.getValue() < 0){
			int value = Math.abs(exp.getValue());
			exp.setType(Expression.PLUS);
			exp.setArg1(new Expression(Expression.VARIABLE, value));
			Expression minusExp = new Expression(Expression.TIMES, new Expression(Expression.CONSTANT_NUMBER, -1), new Expression(Expression.CONSTANT_NUMBER, 0));
			exp.setArg2(minusExp);			
		} else {
			if(exp.getArg1() != null)
				eliminateNegVariables(exp.getArg1());
			
			if(exp.getArg2() != null)
				eliminateNegVariables(exp.getArg2());
		}
			
	}
	
	private void eliminateNegVariables(Inequality ineq){
		eliminateNegVariables(ineq.getLhs());
		eliminateNegVariables(ineq.getRhs());
	}
	
	
	
	/**
	 * Returns a propositional variable that is true iff both sides of the
	 * given equality evaluate to the same binary value.
	 * @param equality
	 * @return
	 * @throws Exception 
	 */
	public int generateEqualityConstraint(Inequality equality) throws Exception {
		
		// Only EQUAL is accepted; callers switch the type before calling.
		if(equality.getType() != Inequality.EQUAL)
			throw new Exception("Unsupported Inequality Type: " + equality.getType());
		
		List<Integer> lhsTuple = generateResultTuple(equality.getLhs());
		List<Integer> rhsTuple = generateResultTuple(equality.getRhs());
		List<Integer> eqVars = new ArrayList<Integer>();
				
			/*
			 * >>Lhs
			 * >>>>0001
			 * >>Rhs
			 * >>>>111
			 */
			if(lhsTuple.size() < rhsTuple.size()){
				// When the right side is longer, its surplus leading bits must be false and the
				// rest must match bit for bit. For lhs [a] and rhs [b,c], the result requires not
				// b and c equivalent to a.
				int dif = rhsTuple.size() - lhsTuple.size();
				for(int i = 0; i < rhsTuple.size(); ++i){
					if(i< dif){
						int negVar = propVariableCounter++;
						constraintGenerator.not(negVar, rhsTuple.get(i));
						eqVars.add(negVar);
					}	else {
						int eqVar = propVariableCounter++;
						int[] lhsRhsVarAtI = {rhsTuple.get(i), lhsTuple.get(i-dif)};
						constraintGenerator.iff(eqVar, new VecInt(lhsRhsVarAtI));
						eqVars.add(eqVar);
					}
				}
			}else if(rhsTuple.size() < lhsTuple.size()){
				int dif = lhsTuple.size() - rhsTuple.size();
				for(int i = 0; i < lhsTuple.size(); ++i){
					if(i< dif){
						int negVar = propVariableCounter++;
						constraintGenerator.not(negVar, lhsTuple.get(i));
						eqVars.add(negVar);
					}	else {
						int eqVar = propVariableCounter++;
						int[] lhsRhsVarAtI = {lhsTuple.get(i), rhsTuple.get(i-dif)};
						constraintGenerator.iff(eqVar, new VecInt(lhsRhsVarAtI));
						eqVars.add(eqVar);
					}
				}
			} else {
				// Equal lengths: each aligned pair of bits must be equivalent.
				for(int i = 0; i < lhsTuple.size(); ++i){
					int eqVar = propVariableCounter++;
					int[] lhsRhsVarAtI = {lhsTuple.get(i), rhsTuple.get(i)};
					constraintGenerator.iff(eqVar, new VecInt(lhsRhsVarAtI));
					eqVars.add(eqVar);
				}
			}
			// The result variable is true exactly when every per-bit condition holds.
			int eqConstraintVar = propVariableCounter++;
			constraintGenerator.and(eqConstraintVar, new VecInt(generateIntArray(eqVars)));

			return eqConstraintVar;


		
	}
	

	
	
	
	/**
	 * Returns a variable that is true when the left side's value is strictly greater than the
	 * right side's, both read as unsigned binary numbers.
	 */
	public int generateInequalityConstraint(Inequality ineq) throws Exception {
		if(ineq.getType() != Inequality.GREATER)
			throw new Exception("Unsupported Inequality Type: " + ineq.getType());
		
		List<Integer> lhsTuple = generateResultTuple(ineq.getLhs());
		List<Integer> rhsTuple = generateResultTuple(ineq.getRhs());
		
		
		// The shorter tuple is padded at the front with constant-false bits, so both have the same
		// width without changing their values.
		while(lhsTuple.size()<rhsTuple.size()){
			int newVar = propVariableCounter++;
			constraintGenerator.gateFalse(newVar);
			lhsTuple.add(0, newVar);
		}
		
		while(rhsTuple.size()<lhsTuple.size()){
			int newVar = propVariableCounter++;
			constraintGenerator.gateFalse(newVar);
			rhsTuple.add(0, newVar);
		}
		

		
		return generateInequalityFromVars(lhsTuple, rhsTuple);
	}
	

	/**
	 * Compares the lists most significant bit first: vars1 is greater if its first bit is 1 where
	 * vars2 has 0, or if the first bits are equal and the rest of vars1 is greater. For example,
	 * 10 against 01 is decided by the first bits alone and gives true.
	 */
	private int generateInequalityFromVars(List<Integer> vars1, List<Integer> vars2) throws Exception {
		if(vars1.size() != vars2.size()) 
			throw new Exception("Comparison of variable lists having different lengths!");
		// Two empty numbers are equal, so "greater" is constant false.
		if(vars1.size() == 0){
			int falseVar = propVariableCounter++;
			constraintGenerator.gateFalse(falseVar);
			return falseVar;
		}
		// For single bits, greater means vars1 is 1 and vars2 is 0.
		if(vars1.size() == 1){
			int notVar2 = propVariableCounter++;
			constraintGenerator.not(notVar2, vars2.get(0));
			int returnVar = propVariableCounter++;
			constraintGenerator.and(returnVar, notVar2, vars1.get(0));
			return returnVar;
		}
		
		
		int notFirstVar2 = propVariableCounter++;
		constraintGenerator.not(notFirstVar2, vars2.get(0));
		int firstSmaller = propVariableCounter++;
		constraintGenerator.and(firstSmaller, notFirstVar2, vars1.get(0));
		
		List<Integer> restVars1 = new ArrayList<Integer>(vars1);
		restVars1.remove(0);
		List<Integer> restVars2 = new ArrayList<Integer>(vars2);
		restVars2.remove(0);
		
		int restSmaller = generateInequalityFromVars(restVars1, restVars2);
		
		int firstEqual = propVariableCounter++;
		int[] firstEls = {vars1.get(0), vars2.get(0)};
		constraintGenerator.iff(firstEqual,new VecInt(firstEls));
		int firstEqAndRestSmaller = propVariableCounter++;
		constraintGenerator.and(firstEqAndRestSmaller, firstEqual, restSmaller);
		
		int returnVar = propVariableCounter++;
		int[] returnVars = {firstEqAndRestSmaller, firstSmaller};
		constraintGenerator.or(returnVar, new VecInt(returnVars));
		
		return returnVar;
		
	}
	
	
	/**
	 * Translates an expression tree into a list of propositional variables giving its value in
	 * binary, most significant bit first, adding gate clauses as needed. Unknowns use their mapped
	 * bits, and sums and products build adder and multiplier circuits over the argument tuples.
	 * Expression types not handled here give an empty tuple, which counts as zero.
	 */
	public List<Integer> generateResultTuple( 
			Expression expr) throws Exception {
			//Constant
			List<Integer> result = new ArrayList<Integer>();
			// Constants become fixed true and false gates. For 5 the loop finds bit 1 set (5
			// becomes 4), then bit 2 clear, then bit 4 set (4 becomes 0), giving [T,F,T]. Zero and
			// negative constants give an empty tuple, so -1 and 0 both encode as zero.
			if(expr.getType() == Expression.CONSTANT_NUMBER){				
				int value = expr.getValue();
				int exp = 1;
				while(value > 0){
					//in binary
					if(value % Math.pow(RANGE, exp) != 0){
						//constant 1
						int newVar = propVariableCounter++;
						constraintGenerator.gateTrue(newVar);
						result.add(0, newVar);
						value -= (int) Math.pow(RANGE, exp - 1); 
						++exp;
					} else {
						//constant 0
						int newVar = propVariableCounter++;
						constraintGenerator.gateFalse(newVar);
						result.add(0, newVar);
						++exp;
					}
				}
				return result;
			}			
			//Variable
			if(expr.getType() == Expression.VARIABLE){
				// The rewritten node is a sum now and is handled as one.
				if(expr.getValue() < 0){
					// The node is rewritten into a sum in place and then evaluated as a sum.
					eliminateNegVariables(expr);
					return generateResultTuple(expr);
				}
			
				// Unknowns created after initializeVariableMapping, such as fresh term constants,
				// receive their RANGE bits on first use.
				if(diophantineToPropVariableMapping.get(expr.getValue()) == null){
					List<Integer> newPropVars = new ArrayList<Integer>();
					for(int i = 0; i < RANGE; ++i)
						newPropVars.add(propVariableCounter++);
					diophantineToPropVariableMapping.put(expr.getValue(), newPropVars);
				}
					
				// A copy is returned because addTuples pads its arguments in place, which would
				// otherwise alter the stored mapping.
				result = new ArrayList<Integer>(diophantineToPropVariableMapping.get(expr.getValue()));

			//Computation
			} else if(expr.getType() == Expression.PLUS){
				List<Integer> arg1 = generateResultTuple(expr.getArg1());
				List<Integer> arg2 = generateResultTuple(expr.getArg2());
				result = addTuples(arg1,arg2);	
			} else if(expr.getType() == Expression.TIMES){
				List<Integer> arg1 = generateResultTuple(expr.getArg1());
				List<Integer> arg2 = generateResultTuple(expr.getArg2());
				result = multiplyTuples(arg1,arg2);
			}					
		return result;
	}
	
	
	/**
	 * Adds two binary tuples, most significant bit first, into a result one bit wider than the
	 * longer input. For example, 01 + 11: the low bits give sum 0 with carry 1, then the high bit
	 * is 0 xor 1 xor 1 = 0 with carry 1, so the result is [1,0,0] = 4.
	 */
	private List<Integer> addTuples(List<Integer> t1, List<Integer> t2) throws Exception{

		List<Integer> result = new ArrayList<Integer>();
		// Padding inserts false gates at the front of the argument lists themselves, so callers
		// pass lists they no longer need unchanged.
		while(t1.size() < t2.size()){
			int cons = propVariableCounter++;
			constraintGenerator.gateFalse(cons);
			t1.add(0,cons);
		}
		while(t2.size() < t1.size()){
			int cons = propVariableCounter++;
			constraintGenerator.gateFalse(cons);
			t2.add(0,cons);
			}
		if(t1.size() == 0)
			return result;
		// A half adder for a single bit: i1 is the carry (both bits set) and i2 is the sum, since
		// (not t1) equivalent to t2 is t1 xor t2.
		if(t1.size() == 1){
			int i1 = propVariableCounter++;
			constraintGenerator.and(i1, t1.get(0), t2.get(0));
			int notT1Var = propVariableCounter++;
			constraintGenerator.not(notT1Var, t1.get(0));
			int i2= propVariableCounter++;
			int[] iffVars = {notT1Var, t2.get(0)};
			constraintGenerator.iff(i2,new VecInt(iffVars));
			result.add(i1);
			result.add(i2);
			return result;
		}
		
		List<Integer> subList1 = new ArrayList<Integer>(t1);
		subList1.remove(0);
		List<Integer> subList2 = new ArrayList<Integer>(t2);
		subList2.remove(0);
		
		// The recursion adds everything below the most significant bit; its first element is the
		// carry into this position.
		List<Integer> recResult = addTuples(subList1, subList2);
		
		//add rec value results pointwise and add as most significant digits
		int rec1 = recResult.get(0);
		// After the carry is removed, the recursive sum bits become the low part of the result.
		recResult.remove(0);

		result.addAll(recResult);
		
		
		
		//1031 + 1220:   1031
		//               +1220	        for t1:
		//               -----
		//                1111		    1.- b1, t1, t2
		//                                xor( xor(rec1, t1), t2)
		//                                2.- b2, t1, t2
		//                                (rec1 && t1) || (rec1 && t2) || ( t1 && t2)
		int xorRec1_t10 = propVariableCounter++; 
		// Full adder for the top position: two chained equivalences with a negated input give rec1
		// xor t1 xor t2.
		int notRec1 = propVariableCounter++;
		constraintGenerator.not(notRec1, rec1);
		int[] xorRec1_t10Array = {notRec1, t1.get(0)};
		constraintGenerator.iff(xorRec1_t10, new VecInt(xorRec1_t10Array));
		
		
		int notT2_0 = propVariableCounter++;
		constraintGenerator.not(notT2_0, t2.get(0));
		int b1or3 = propVariableCounter++;
		int[] b1or3Array = {notT2_0, xorRec1_t10};
		constraintGenerator.iff(b1or3, new VecInt(b1or3Array));
		result.add(0, b1or3);
		
		
		int rec1Andt1_0 = propVariableCounter++;
		constraintGenerator.and(rec1Andt1_0, rec1, t1.get(0));
		int rec1Andt2_0 = propVariableCounter++;
		constraintGenerator.and(rec1Andt2_0, rec1, t2.get(0));
		int t1_0Andt2_0 = propVariableCounter++;
		constraintGenerator.and(t1_0Andt2_0, t1.get(0), t2.get(0));
		
		// The carry out is the majority of the three inputs and is placed in front as the new top
		// bit.
		int b2or3 = propVariableCounter++;
		int[] b2or3Array = {rec1Andt1_0, rec1Andt2_0, t1_0Andt2_0};
		constraintGenerator.or(b2or3, new VecInt(b2or3Array));
		result.add(0, b2or3);
		
		return result;


	}
	
	
	/**
	 * Multiplies binary tuples by shift-and-add over the bits of t2, most significant first. For
	 * example, 11 times 10: the top bit of t2 yields 11 shifted to 110 (6), the rest yields 00,
	 * and their sum is 6.
	 */
	private List<Integer> multiplyTuples(List<Integer> t1, List<Integer> t2) throws Exception {

			List<Integer> result = new ArrayList<Integer>();
			

			if(t1.size() == 0 || t2.size() == 0) 
				return result;

			// A single multiplier bit ANDs it with every bit of t1.
			if(t2.size() == 1){
				for(Integer i : t1){
					int t1IAndt20 = propVariableCounter++;
					constraintGenerator.and(t1IAndt20, i, t2.get(0));
					result.add(t1IAndt20);
				}
				return result;
			}

			List<Integer> t1RecCallList = new ArrayList<Integer>(t1);
			List<Integer> t2RecCallList = new ArrayList<Integer>(t2);
			t2RecCallList.remove(0);

			// Product of t1 with t2 without its top bit.
			List<Integer> recList = multiplyTuples(t1RecCallList, t2RecCallList);
			//n0 * t2 + n1 * t2 + n2 * t2
			//n0 = others 0
			//n1 = others 0
			//add t1i to mulList
			List<Integer> mulList = new ArrayList<Integer>();
			for(Integer i : t1){
				int t1IAndt20 = propVariableCounter++;
				constraintGenerator.and(t1IAndt20, i, t2.get(0));
				mulList.add(t1IAndt20);
			}
			// Appending t2.size()-1 false bits shifts the partial product to the weight of t2's
			// top bit.
			for(int i = 1; i < t2.size(); ++i){
				int cons = propVariableCounter++;
				constraintGenerator.gateFalse(cons);
				mulList.add(cons);
			}
				

			result = addTuples(mulList, recList);

			return result;
	
	}
	
	
	
	
	

	
	private	int[] generateIntArray(Collection<Integer> list){

		int[] array = new int[list.size()];
		
		int counter = 0;
		for(Integer i : list){
			array[counter] = i;
			++counter;
		}
		
		return array;
		
	}
	
	
/**
 * Can be called before the threads exist; the exception from stopping null threads is swallowed so
 * cleanup continues. The three deletions rebuild the same names as process from tmpPath and
 * execTimeFlag.
 */
@Override
public void freeResources() {
		
		//Stop the stream consumers and the solver process, then delete the temporary files
		try {
			
			errorConsumer.stop();
			outputConsumer.stop();
					
		} catch (Exception e) {/*Ignore this*/}
		// Destroying the process covers exits that leave MiniSat running, such as an exception
		// thrown while waiting.
		if(proc != null)
			proc.destroy();
		
		
		new File(new StringBuilder(tmpPath).append(TMP_PREPARATION_FILE).append("_").append(execTimeFlag).append(TMP_FILE_EXTENSION).toString()).delete();
		new File(new StringBuilder(tmpPath).append(TMP_INPUT_FILE).append("_").append(execTimeFlag).append(TMP_FILE_EXTENSION).toString()).delete();
		new File(tmpPath + TMP_OUTPUT_FILE + "_" + execTimeFlag + TMP_FILE_EXTENSION).delete();

	}
	
/**
 * Reads a child stream to its end and discards it, so the child never blocks on output that nobody
 * reads.
 */
class OutputConsumerThreadL
implements Runnable {

InputStream is = null;

public OutputConsumerThreadL(InputStream is) {

this.is = is;

}

public void run() {

try {

InputStreamReader isr = new InputStreamReader(is);

BufferedReader br = new BufferedReader(isr);


while (br.readLine() != null)
	;

} catch (IOException e) {

	//Ignore this problem

}

}

}

	/**
	 * Renders an interpretation as text such as "f(x,y): 3y + x + 2", using x, y and z for up to
	 * three arguments and x1 to xn beyond that. It expects coefficients already replaced by
	 * decoded numbers.
	 */
	private String preparePolyForOutput(String function, Polynomial poly){
		StringBuffer buffer = new StringBuffer();
		List<String> variableList = new ArrayList<String>();

		switch(poly.getNumVariables()) {
		case 0:
			break;
		case 1:
			variableList.add("x");
			break;
		case 2:
			variableList.add("x");
			variableList.add("y");
			break;
		case 3:
			variableList.add("x");
			variableList.add("y");
			variableList.add("z");
			break;
		default:
			for(int i = 1; i <= poly.getNumVariables(); ++i)
				variableList.add(new StringBuilder("x").append(i).toString());
		
		}

		

		

		buffer.append(function);
		if(variableList.size() != 0){
			buffer.append("(");
			buffer.append(variableList.get(0));
			if(variableList.size() > 1)
				for(int i = 1; i < variableList.size(); ++i){
					buffer.append(",");
					buffer.append(variableList.get(i));
				}
			buffer.append(")");
		}
		buffer.append(": ");
		
		
		
		
		List<List<Integer>> exponents = new ArrayList<List<Integer>>(poly.getCoefficients().keySet());
		// Sorting with ExponentOrderL and then reversing puts larger exponent lists first, so with
		// keys [0], [1] and [2] the order is [2], [1], [0] and the constant comes last.
		Collections.sort(exponents, new ExponentOrderL());
		Collections.reverse(exponents);
		
		int k = 0;
		// Finds the first term to print without a leading sign; a zero coefficient is skipped, and
		// a coefficient of 1 is written without the number.
		for(k = 0; k < exponents.size(); ++k){


			int coeff = poly.getCoefficient(exponents.get(k)).getValue();
			
			// The constant term is printed even when it is 0, and reaching it ends the search.
			if(exponents.get(k).size() == 1 && exponents.get(k).get(0) == 0){
				buffer.append(coeff);
				break;
			}
			
			if(coeff != 0){
				if(coeff != 1)
					buffer.append(coeff);
				List<Integer> exps = new ArrayList<Integer>(exponents.get(k));
				Collections.sort(exps);
				for(Integer j : exps){
					// Exponent entries are 1-based argument positions, hence the index j-1.
					buffer.append(variableList.get(j-1));
				}
				break;
			}
		}
		
		// Remaining terms are printed with " + " or " - " and the absolute value; zero
		// coefficients are skipped, and the constant is printed without a variable.
		for(int i = k+1; i< exponents.size(); ++i){

			int coeff = poly.getCoefficient(exponents.get(i)).getValue();
			if(coeff != 0){
				if(coeff < 0){
					buffer.append(" - ");
					coeff = Math.abs(coeff);
				}
				else
					buffer.append(" + ");
				
				if(exponents.get(i).size() == 1 && exponents.get(i).get(0) == 0){
					buffer.append(coeff);
					continue;
				}
				
				if(coeff != 1)
					buffer.append(coeff);
				
				List<Integer> exps = new ArrayList<Integer>(exponents.get(i));
				Collections.sort(exps);
				for(Integer j : exps){
					buffer.append(variableList.get(j-1));
				}

			}
		}
		return buffer.toString();
	}



	
	/**
	 * Reports this processor as complete to the framework.
	 */
	public boolean isComplete(){
		return true;
	}

}
