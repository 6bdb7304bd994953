/*
 * Searches for a linear polynomial interpretation that strictly orients at least one dependency
 * pair while weakly orienting every pair and the usable rules, by turning these ordering
 * constraints into a propositional formula for an external MiniSat binary. process computes the
 * usable rules, then buildPropConstraints makes each interpretation coefficient an integer
 * variable, gives each integer variable RANGE bits, and turns each sum, product, equality and
 * comparison into GateTranslator gates that DimacsOutputSolver prints as clauses to a preparation
 * file. process then prepends a DIMACS header, runs MiniSat, decodes the model back into
 * coefficients and removes the pairs whose strict-orientation flag is true. The encoding methods
 * share variableCounter, propVariableCounter, diophantineToPropVariableMapping and the solver.
 * initializePolynomials must therefore run first to fill coefficientVariables, and the solver must
 * exist before buildPropConstraints.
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
import dranerix.dpProcessor.DPProcessor;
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

/**
 * Keeps all encoding state in instance fields: the constraint-building methods return only
 * propositional variable numbers or bit lists and communicate through the counters, the bit
 * mapping and the solver.
 */
public class PolynomialLinearRange4iUR implements DPProcessor  {
	
	private static final long serialVersionUID = 715479767263972464L;

	/**
	 * Next free integer-variable number; starts at 1 and grows once for every coefficient in
	 * initializePolynomials and for every fresh constant in the bound builders. A negated value of
	 * it marks a variable that eliminateNegVariables later rewrites into a sum.
	 */
	private int variableCounter = 1;
	
	/**
	 * Next free propositional variable number. DIMACS numbers variables from 1, so after encoding
	 * propVariableCounter - 1 is the variable count written in the header. Every gate output,
	 * constant bit and coefficient bit takes its number from here.
	 */
	private int propVariableCounter = 1;
	
	/**
	 * Maps each integer variable to its RANGE propositional bits, highest bit first; with RANGE =
	 * 2 a variable takes values 0 to 3. Filled eagerly by initializeVariableMapping and lazily by
	 * generateResultTuple.
	 */
	private Map<Integer, List<Integer>> diophantineToPropVariableMapping = new HashMap<Integer, List<Integer>>();
	
	public static final String MINISAT_PATH_PROPERTY = "Minisat";
	
	public static final String TMP_PATH_PROPERTY = "tmp";
	
	/**
	 * The range
	 */
	private static final int RANGE = 2;
	
	/**
	 * Negative range
	 */
	private static final int NEG_RANGE = 0;
	
	/** The underlying SAT-Solver*/
	private ISolver solver = null;
	
	/** Constraint generator */
	private GateTranslator constraintGenerator = null;
	
	/** The path for MiniSat */
	private String minisatPath = "minisat/MiniSat";
	
	/** The path for temporal files */
	private String tmpPath = "tmp/";
	
	/** Execution time, used to name the temporary files */
	private long execTimeFlag = -1;
	

	/** The process in which Minisat runs */
	private Process proc = null;
	
	/** Thread that consumes Minisat's error output */
	private Thread errorConsumer = null;
	
	/** Thread that consumes Minisat's output */
	private Thread outputConsumer = null;
	
	/**
	 * Fresh constant variable (a negative index) created for each term by createLowerBoundForTerm.
	 */
	private Map<Term, Integer> termVariablesLow = new HashMap<Term, Integer>();
	
	/**
	 * Fresh constant variable created for each term by createUpperBoundForTerm.
	 */
	private Map<Term, Integer> termVariablesHigh = new HashMap<Term, Integer>();
	
	/** The result */
	private List<OutputElement> output = new ArrayList<OutputElement>();
	
	/**
	 * Strict-orientation flag of each dependency pair; buildPropConstraints makes the flag
	 * equivalent to the conjunction of that pair's strict inequalities, so a true flag in the
	 * model means the pair can be removed.
	 */
	private Map<Rule, Integer> orientableFlagToDP = new HashMap<Rule, Integer>();
	
	/**
	 * Temporary file names are built as tmpPath + name + "_" + execTimeFlag + TMP_FILE_EXTENSION,
	 * so runs started at different times use different files.
	 */
	public static final String TMP_INPUT_FILE = "_dranerix_minisat_input";
	
	public static final String TMP_OUTPUT_FILE = "_dranerix_minisat_result";
	
	public static final String TMP_PREPARATION_FILE = "_dranerix_minisat_preparation";
	
	public static final String TMP_FILE_EXTENSION = ".tmp";
	
	private static final int DEGREE = 1;
	
	/** A map storing for each rule the expression that decides whether it is usable */
	private Map<Rule, Expression> usableRulesDependingOn = new HashMap<Rule, Expression>();
	
	/** 
	 * Returns the output of the processor
	 */
	public List<OutputElement> getOutput() {
		return output;
	}
	
	/** A map storing the variables that corresponds to each function symbol */
	Map<String, Polynomial> coefficientVariables = new HashMap<String, Polynomial>();
	
	/**
	 * Returns null only when the preparation file cannot be opened. Every other return hands back
	 * a one-element set holding newProb, and the strictly oriented pairs are removed only when
	 * MiniSat reports SAT. Each return after the preparation file is opened calls freeResources
	 * first, which deletes this run's temporary files.
	 */
	@SuppressWarnings("unused")
	@Override
	public Set<DependencyPairProblem> process(DependencyPairProblem prob) {
		
		// Set first because every temporary file name and freeResources depend on it.
		execTimeFlag = System.nanoTime();
		
		// Get path values from property file
		this.minisatPath = DeepVisCore.properties.getProperty(PolynomialLinearRange4iUR.MINISAT_PATH_PROPERTY);
		this.tmpPath = DeepVisCore.properties.getProperty(PolynomialLinearRange4iUR.TMP_PATH_PROPERTY);
		
		// newProb is what every non-null return hands back; only the SAT branch removes pairs from
		// it.
		DependencyPairProblem newProb = DSFactory.createDependencyPairProblem(prob);
		
		// Create Constraints Output
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new BufferedOutputStream(new FileOutputStream(tmpPath + PolynomialLinearRange4iUR.TMP_PREPARATION_FILE + "_" + execTimeFlag + PolynomialLinearRange4iUR.TMP_FILE_EXTENSION)));
		} catch (Exception e1) {
			
			System.err.println("SAT SOLVER ERROR: Can't write to tmp file");
			return null;
		}
		
		
		// Create Solver
		solver = new DimacsOutputSolver(pw);
		// From here on each gate created through constraintGenerator is printed by
		// DimacsOutputSolver as clauses into the preparation file, and solver.nConstraints()
		// counts them for the header.
		constraintGenerator = new GateTranslator(solver);
		
		
		// Compute initial polynomial interpretations
		initializePolynomials(prob);
		
		// Default usable rules, computed from the symbols that the dependency pairs need; used as
		// they are unless the context-sensitive check below fails.
		Set<String> definedFunctions = AbstractCSProcessor.getDefinedFunctions(prob.getDependencyPairs(), prob.getRewriteSystem().getDefinedFunctionSymbols());
		Set<Rule> useableRules = AbstractCSProcessor.computeUseableRules(DSFactory.createRewriteSystem(prob.getRewriteSystem()), definedFunctions);
		
		boolean stronglyConservative = true;
		// For context-sensitive rewriting the default usable rules are kept only if every
		// dependency pair and every usable rule is strongly conservative; the first
		// non-conservative pair ends the pair scan and skips the rule scan.
		if(prob.getRewriteSystem().getStrategy().getType() == Strategy.CONTEXTSENSITIVE)
		{
			for(Rule r : prob.getDependencyPairs())
			{
				if (!AbstractCSProcessor.isStronglyConservative(r))
	        	{
					stronglyConservative = false;
					break;
	        	}
			}
			
			if(stronglyConservative)
			{
				for(Rule r : useableRules)
				{
					stronglyConservative = stronglyConservative && AbstractCSProcessor.isStronglyConservative(r);
				}
			}
			
			if(!stronglyConservative)
			{
				// Otherwise generalized usable rules are computed from the defined symbols of the
				// pairs and of all rules, plus the forbidden symbols of the pairs.
				definedFunctions = AbstractCSProcessor.getDefinedFunctions(prob.getDependencyPairs(), prob.getRewriteSystem().getDefinedFunctionSymbols());
				definedFunctions.addAll(AbstractCSProcessor.getDefinedFunctions(prob.getRewriteSystem().getRules(), prob.getRewriteSystem().getDefinedFunctionSymbols()));
				definedFunctions.addAll(AbstractCSProcessor.getForbiddenFunctions(prob.getDependencyPairs()));
				useableRules = AbstractCSProcessor.computeGeneralizedUseableRules(DSFactory.createRewriteSystem(prob.getRewriteSystem()), definedFunctions);
			}
		}
		try{
			buildPropConstraints(prob, useableRules);
			
			// Captured right after encoding, when every propositional variable of the formula has
			// been allocated.
			final int greatestRelevantVariable = propVariableCounter;
			
			// The two temporal files for Minisat
			final String minisatInputFile = tmpPath + PolynomialLinearRange4iUR.TMP_INPUT_FILE + "_" + execTimeFlag + PolynomialLinearRange4iUR.TMP_FILE_EXTENSION;
			final String minisatOutputFile = tmpPath + PolynomialLinearRange4iUR.TMP_OUTPUT_FILE + "_" + execTimeFlag + PolynomialLinearRange4iUR.TMP_FILE_EXTENSION;
			
			
			// Close prep stream
			pw.close();
			
			PrintWriter pw2 = null;
			BufferedReader prep_reader = null;
			
			// If either file cannot be opened, the problem is returned without removals.
			try {
				pw2 = new PrintWriter(new BufferedOutputStream(new FileOutputStream(tmpPath + PolynomialLinearRange4iUR.TMP_INPUT_FILE + "_" + execTimeFlag + PolynomialLinearRange4iUR.TMP_FILE_EXTENSION)));
				prep_reader = new BufferedReader(new FileReader(tmpPath + PolynomialLinearRange4iUR.TMP_PREPARATION_FILE + "_" + execTimeFlag + PolynomialLinearRange4iUR.TMP_FILE_EXTENSION));
			} catch (Exception e1) {
				Set<DependencyPairProblem> returnSet = new HashSet<DependencyPairProblem>();
				returnSet.add(newProb);
				freeResources();
				return returnSet;
			}
			
			// Writes the DIMACS header in front of the clauses that DimacsOutputSolver wrote to
			// the preparation file; the variable count is propVariableCounter-1 because numbering
			// starts at 1.
			pw2.print("c "+ prob.getDependencyPairs() + "\np cnf "+ (propVariableCounter-1) +" "+ solver.nConstraints() +"\nc ");
			
			// The header ends with "c ", so the first line copied from the preparation file
			// becomes part of a DIMACS comment line; the remaining clause lines are copied
			// verbatim.
			String prep_line = "";
			while((prep_line = prep_reader.readLine()) != null)
			{
				pw2.println(prep_line);
			}
			prep_reader.close();
			
			pw2.flush();
			pw2.close();
			
			// MiniSat is called with the input and result file paths; Runtime.exec splits the
			// command string on whitespace, so neither minisatPath nor tmpPath may contain a
			// space.
			proc = Runtime.getRuntime().exec(minisatPath +" " + minisatInputFile + " " + minisatOutputFile);
			
			// Both process streams are drained on separate threads so MiniSat cannot block on a
			// full pipe before waitFor returns.
			errorConsumer = new Thread(new OutputConsumerThreadSM(proc.getErrorStream()));
			outputConsumer = new Thread(new OutputConsumerThreadSM(proc.getInputStream()));
			errorConsumer.start();
			outputConsumer.start();
			
			// Wait for minisat to finish
			proc.waitFor();
			
			// Stop the consumers of the process' output
			errorConsumer.stop();
			
			outputConsumer.stop();
			
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(minisatOutputFile));
			} catch (Exception e) {
				
				Set<DependencyPairProblem> returnSet = new HashSet<DependencyPairProblem>();
				returnSet.add(newProb);
				
				freeResources();
				return returnSet;
			}
			
			// The result file starts with SAT or UNSAT, and after SAT the second line lists the
			// model as signed variable numbers. The SAT test comes first and "UNSAT" does not
			// start with "SAT", so the two branches never overlap.
			String line = reader.readLine();
			if(line != null && line.startsWith("SAT")){
				
				line = reader.readLine();
				
				StringTokenizer tokenizer = new StringTokenizer(line);
				reader.close();
				
				Set<Integer> positiveLiterals = new HashSet<Integer>();
				
				while(tokenizer.hasMoreTokens()){
					String token = tokenizer.nextToken();
					int variable = -1;
					// Negative literals are false variables and are skipped; only true ones are
					// collected, and the scan ends at the first positive number above
					// greatestRelevantVariable.
					if(token.startsWith("-")){
						continue;
					}
					else{
						variable = Integer.parseInt(token);
					}
					if(variable > greatestRelevantVariable){
						break;
					}
					positiveLiterals.add(variable);
				}
				
				// The report lists the input problem, the decoded interpretation sorted by
				// function symbol, the usable rules judged from the model and the removed pairs,
				// in that order.
				output.add(new OutputElement(DSFactory.createDependencyPairProblem(prob), "DEPENDENCY_PAIR_PROBLEM"));
				output.add(new OutputElement(null, "SEPARATOR"));
				
				// OutputString
				
				output.add(new OutputElement("Polynomial Interpretation", "HEADLINE3"));
				List<String> outputList = new ArrayList<String>();
				// Sort variables according to function symbols
				
				// Solution = mapping variables to their value
				List<String> orderedFunctions = new ArrayList<String>(coefficientVariables.keySet());
				Collections.sort(orderedFunctions);
				
				// Each coefficient expression is replaced in place by its decoded number, so
				// preparePolyForOutput, which reads getValue() of every coefficient, sees only
				// constants.
				for(String function : orderedFunctions)
				{
					Polynomial poly = coefficientVariables.get(function);
					
					for(List<Integer> exps : poly.getCoefficients().keySet())
					{
						// Coefficients rewritten by eliminateNegVariables keep their variable in arg1
						if(poly.getCoefficient(exps).getType() == Expression.PLUS)
						{	
							// A PLUS coefficient was produced by eliminateNegVariables from a
							// negative-index variable; its bits belong to arg1, and its value is
							// those bits minus NEG_RANGE, the same value the rewritten expression
							// denotes.
							poly.setCoefficient(new Expression(Expression.CONSTANT_NUMBER, computeDecimal(diophantineToPropVariableMapping.get(poly.getCoefficient(exps).getArg1().getValue()), positiveLiterals) - NEG_RANGE), exps);
						}
						else
						{
							poly.setCoefficient(new Expression(Expression.CONSTANT_NUMBER, computeDecimal(diophantineToPropVariableMapping.get(poly.getCoefficient(exps).getValue()), positiveLiterals)), exps);
						}
					}
					outputList.add(preparePolyForOutput(function, poly));
				}
				
				// A rule counts as usable in the model when its dependency expression, a sum over
				// each place it was reached from, evaluates to nonzero; being reached directly
				// from a pair's right-hand side contributes the constant 1.
				Set<Rule> newUsableRules = new HashSet<Rule>();
				for(Rule r : usableRulesDependingOn.keySet()) {
					if (evaluateExpression(usableRulesDependingOn.get(r),positiveLiterals) != 0) {
						newUsableRules.add(r);
					}
				}
				output.add(new OutputElement(outputList, "UNORDERED_LIST"));

				// The message choice looks at the rule set computed before solving, not at
				// newUsableRules.
				if(useableRules.size() == 0) {
					output.add(new OutputElement("There are no usable rules", "PARAGRAPH"));
				}
				else {
						output.add(new OutputElement("Improved Usable rules", "HEADLINE3"));
						output.add(new OutputElement(newUsableRules, "RULE_LIST"));
				}
				
				output.add(new OutputElement("The following dependency pairs are strictly oriented by an ordering on the given polynomial interpretation, thus they are removed:","PARAGRAPH"));
				
				List<Rule> removeRules = new ArrayList<Rule>();
				// A pair is removed exactly when its strict flag is among the true variables.
				for(Rule r: prob.getDependencyPairs())
				{
					if(positiveLiterals.contains(this.orientableFlagToDP.get(r)))
					{
						removeRules.add(r);
					}
				}
				
				output.add(new OutputElement(removeRules, "RULE_LIST"));
				
				newProb.getDependencyPairs().removeAll(removeRules);
				
				Set<DependencyPairProblem> returnSet = new HashSet<DependencyPairProblem>();
				returnSet.add(newProb);
				freeResources();
				return returnSet;
			}else if(line != null && line.startsWith("UNSAT")){
				reader.close();
				Set<DependencyPairProblem> returnSet = new HashSet<DependencyPairProblem>();
				returnSet.add(newProb);
				freeResources();
				return returnSet;
			}
			reader.close();
			
		}catch(Exception e){
			e.printStackTrace();
			Set<DependencyPairProblem> returnSet = new HashSet<DependencyPairProblem>();
			returnSet.add(newProb);
			freeResources();
			return returnSet;
		}
		
		// Reached when the result file's first line is neither SAT nor UNSAT, including an empty
		// file; the problem is returned without removals.
		Set<DependencyPairProblem> returnSet = new HashSet<DependencyPairProblem>();
		returnSet.add(newProb);
		freeResources();
		return returnSet;
	}
	
	/** Computes the decimal represented by the given  PROPOSITIONAL (!!!) variables  and the given model
	 * @param binaryRep
	 * @param posLit
	 * @return
	 */
	private int computeDecimal(List<Integer> binaryRep, Set<Integer> posLit)
	{
		int value = 0;
		
		// Bits are stored highest first, so exp counts from the end of the list. Example: bits [5,
		// 6] with only 5 true: exp 0 checks 6 (false), exp 1 checks 5 (true), giving 2.
		for(int exp = 0; exp < binaryRep.size(); exp++)
		{
			if(posLit.contains(binaryRep.get(binaryRep.size() - 1 - exp)))
			{
				value += Math.pow(2,exp);
			}
		}
		return value;
	}
	
	/** Builds P'( e(s) ) > P'( e( t) )
	 * @param prob dependency pair problem
	 * @param usableRules the set of usable rules
	 */
	private void buildPropConstraints(DependencyPairProblem prob, Set<Rule> usableRules) throws Exception
	{
		// Non-strict inequalities must all hold; strict ones are grouped per pair under that
		// pair's flag variable.
		Set<Inequality> inequalities = new HashSet<Inequality>();
		Map<Integer,Set<Inequality>> strictInequalities = new HashMap<Integer,Set<Inequality>>();
		
		// Must run before any term bound is built, so the coefficient variables 1 to
		// variableCounter - 1 get the lowest propositional numbers; variables created later are
		// mapped lazily by generateResultTuple.
		this.initializeVariableMapping();
		
		// Create P(s)>P(t) for all dp
		for(Rule r : prob.getDependencyPairs())
		{
			// Polynomial for the left hand side
			Polynomial u = this.createLowerBoundForTerm(r.getLhs());
			// Polynomial for the right hand side
			Polynomial v = this.createUpperBoundForTerm(r.getRhs());
			// Negating the upper bound of the right side and adding gives lower(lhs) - upper(rhs),
			// which the inequalities below compare with zero.
			v.invert();
			
			Polynomial diff = Polynomial.addPolynomials(u, v);
			
			
			// One fresh propositional variable per pair, allocated in pair order.
			int strictOrientableFlag = this.propVariableCounter++;
			this.orientableFlagToDP.put(r, strictOrientableFlag);
			
			// Each pair gets a strict version of its difference, kept under its flag, and a weak
			// version that joins the global set of constraints that must all hold.
			strictInequalities.put(strictOrientableFlag, Inequality.buildInequalitiesGreaterZero(Inequality.GREATER, new Polynomial(diff)));
			
			inequalities.addAll(Inequality.buildInequalitiesGreaterZero(Inequality.GREATER_OR_EQUAL, new Polynomial(diff)));
		}
		
		// Create constraints for usable rules of rhs of dps
		for(Rule r : prob.getDependencyPairs())
		{
			// Weak constraints for the rules reachable from each pair's right-hand side; passing
			// dependingOn as null marks these as top-level.
			inequalities.addAll(buildUsableRuleConstraints(r.getRhs(), usableRules, null));
		}
		
		// Negative-index variables on each left side are rewritten into sums before
		// Inequality.removeNegativeExpressions normalizes the inequality for bit encoding.
		for(Inequality ineq : inequalities)
		{
			// Rewrite variables having negative coefficients
			this.eliminateNegVariables(ineq.getLhs());
			
			// Rewrite variables having negative coefficients
			this.eliminateNegVariables(ineq.getLhs());
			
			ineq.removeNegativeExpressions();
		}
		
		for(Set<Inequality> ineqs : strictInequalities.values())
		{
			for(Inequality ineq : ineqs)
			{
				// Rewrite variables having negative coefficients
				this.eliminateNegVariables(ineq.getLhs());
				
				// Rewrite variables having negative coefficients
				this.eliminateNegVariables(ineq.getLhs());
				
				ineq.removeNegativeExpressions();
			}
		}
		
		// Inequality types: 0 equality, 1 greater or equal, 2 strictly greater
		List<Integer> ineqConstraints = new ArrayList<Integer>();
		// Each inequality becomes one propositional variable that is true exactly when it holds; a
		// greater-or-equal one is encoded as the disjunction of equality and strictly greater.
		for(Inequality ineq : inequalities)
		{

			if(ineq.getType() == Inequality.EQUAL)
			{
				ineqConstraints.add(this.generateEqualityConstraint(ineq));
			}
			if(ineq.getType() == Inequality.GREATER)
			{
				ineqConstraints.add(this.generateInequalityConstraint(ineq));
				
			}
			if(ineq.getType() == Inequality.GREATER_OR_EQUAL)
			{
				// The type is switched temporarily because generateEqualityConstraint and
				// generateInequalityConstraint reject any other type, then restored so the
				// inequality keeps its original type.
				ineq.setType(Inequality.EQUAL);
				int eqConstraint = this.generateEqualityConstraint(ineq);
				
				// add the inequality
				ineq.setType(Inequality.GREATER);
				int ineqConstraint = this.generateInequalityConstraint(ineq);
				ineq.setType(Inequality.GREATER_OR_EQUAL);
				
				int newVar = this.propVariableCounter++;
				this.constraintGenerator.or(newVar, new VecInt(new int[]{eqConstraint, ineqConstraint}));
				ineqConstraints.add(newVar);
			}
		}
		// The conjunction of all weak constraints is asserted true, so every model satisfies them.
		int allConstraintsTrue = this.propVariableCounter++;
		this.constraintGenerator.and(allConstraintsTrue, new VecInt(this.generateIntArray(ineqConstraints)));
		this.constraintGenerator.gateTrue(allConstraintsTrue);
		
		for(Integer strictFlag: strictInequalities.keySet())
		{
			ineqConstraints = new ArrayList<Integer>();
			
			for(Inequality ineq : strictInequalities.get(strictFlag))
			{
	
				if(ineq.getType() == Inequality.EQUAL)
				{
					ineqConstraints.add(this.generateEqualityConstraint(ineq));
				}
				if(ineq.getType() == Inequality.GREATER)
				{
					ineqConstraints.add(this.generateInequalityConstraint(ineq));
					
				}
				if(ineq.getType() == Inequality.GREATER_OR_EQUAL)
				{
					ineq.setType(Inequality.EQUAL);
					int eqConstraint = this.generateEqualityConstraint(ineq);
					
					// add the inequality
					ineq.setType(Inequality.GREATER);
					int ineqConstraint = this.generateInequalityConstraint(ineq);
					ineq.setType(Inequality.GREATER_OR_EQUAL);
					
					int newVar = this.propVariableCounter++;
					this.constraintGenerator.or(newVar, new VecInt(new int[]{eqConstraint, ineqConstraint}));
					ineqConstraints.add(newVar);
				}
			}
			// Here the pair's own flag becomes the output of the AND gate, so the flag is true
			// exactly when all of that pair's strict inequalities hold; the flag itself is not
			// forced.
			allConstraintsTrue = strictFlag;
			this.constraintGenerator.and(allConstraintsTrue, new VecInt(this.generateIntArray(ineqConstraints)));
		}
		
		// Add constraint that ensures that at least one DP is strictly oriented
		int oneStrict = this.propVariableCounter++;
		this.constraintGenerator.or(oneStrict, new VecInt(this.generateIntArray(strictInequalities.keySet())));
		this.constraintGenerator.gateTrue(oneStrict);
	}
	
	/**
	 * Collects weak lhs >= rhs inequalities for every usable rule that can rewrite r or its
	 * reducts, and records in usableRulesDependingOn under which coefficient values each rule is
	 * needed. dependingOn is null at the top level and otherwise the product of argument
	 * coefficients along the path to r. Recursion ends because each rule-driven call works on a
	 * rule set without the rules just matched, and each argument call works on a smaller term.
	 */
	private Set<Inequality> buildUsableRuleConstraints(Term r, Set<Rule> usableRules, Expression dependingOn) throws Exception
	{
		Set<Inequality> ineqs = new HashSet<Inequality>();
		
		Set<Rule> obsoleteRules = new HashSet<Rule>();
		Set<Term> recTerms = new HashSet<Term>();
		
		// All usable rules having r in the lhs must have greater equal coeffs
		for(Rule rule : usableRules)
		{
			// Rules are matched by root symbol only; each matched rule is taken out of the set
			// passed further down, and its right side is explored next.
			if(rule.getLhs().getFunction().equals(r.getFunction()))
			{
				obsoleteRules.add(rule);
				recTerms.add(rule.getRhs());
				
				// Polynomial for the left hand side
				Polynomial u = this.createLowerBoundForTerm(rule.getLhs());
				// Polynomial for the right hand side
				Polynomial v = this.createUpperBoundForTerm(rule.getRhs());
				v.invert();
				
				Polynomial diff = Polynomial.addPolynomials(u, v);
				
				ineqs.addAll(Inequality.buildInequalitiesGreaterZero(Inequality.GREATER_OR_EQUAL, new Polynomial(diff)));
				
				// Increase Expression
				Expression depExpression = null;
				// The dependency contributed by this occurrence: 1 at the top level, otherwise a
				// copy of the path product.
				if(dependingOn == null) {
					depExpression = new Expression(Expression.CONSTANT_NUMBER,1);
				}
				else {
					depExpression = new Expression(dependingOn);
				}
				
				// A rule reached along several paths accumulates the sum of their dependencies.
				if(usableRulesDependingOn.get(rule) == null) {
					this.usableRulesDependingOn.put(rule, depExpression);
				}
				else {
					Expression sumDepExpression = new Expression(Expression.PLUS,depExpression, usableRulesDependingOn.get(rule));
					usableRulesDependingOn.put(rule, sumDepExpression);
				}
				
			}
		}
		
		Set<Rule> newUsableRules = new HashSet<Rule>(usableRules);
		newUsableRules.removeAll(obsoleteRules);
		
		for(Term recTerm : recTerms)
		{
			ineqs.addAll(this.buildUsableRuleConstraints(recTerm,newUsableRules, dependingOn));
		}
		
		// Add constraints for subterms
		if(r.getSubterms() != null && r.getSubterms().size() > 0)
		{
			Polynomial fPoly = coefficientVariables.get(r.getFunction());
			
			// For each argument position i, sumExpr adds the coefficients of every monomial
			// containing i; for a linear interpretation this is the single coefficient of that
			// argument, so it is zero exactly when the interpretation ignores the argument.
			for(int i = 1;  i <= fPoly.getNumVariables(); i++)
			{
				Expression sumExpr = new Expression(Expression.CONSTANT_NUMBER,0);
				for(List<Integer> exps : fPoly.getCoefficients().keySet())
				{
					if(exps.contains(i))
					{
						Expression newVarExp = new Expression(fPoly.getCoefficient(exps));
						sumExpr = new Expression(Expression.PLUS, newVarExp, sumExpr);
					}
				}
				
				Expression newDep = null;
				
				if(dependingOn == null) {
					newDep = new Expression(sumExpr);
				}
				else {
					// Dependencies multiply along the path, so a rule reached through nested
					// arguments depends on every coefficient on that path.
					newDep = new Expression(Expression.TIMES, new Expression(sumExpr), new Expression(dependingOn));
				}
				
				Set<Inequality> subTermIneqs = this.buildUsableRuleConstraints(r.getSubterms().get(i-1), newUsableRules, newDep);
				for(Inequality subTermIneq : subTermIneqs)
				{
					// Both sides are multiplied by the argument's coefficient, so when it is 0 the
					// inequality reduces to 0 against 0, which a greater-or-equal constraint
					// always satisfies; rules under an ignored argument then need not be oriented.
					subTermIneq.setLhs(new Expression(Expression.TIMES,new Expression(sumExpr),subTermIneq.getLhs()));
					subTermIneq.setRhs(new Expression(Expression.TIMES,new Expression(sumExpr),subTermIneq.getRhs()));
				}
				ineqs.addAll(subTermIneqs);
			}
			
			return ineqs;
		}
		else
		{
			return ineqs;
		}
	}
	
	
	/**
	 * Gives each coefficient variable created so far RANGE fresh propositional bits, numbered
	 * upward, highest bit first.
	 */
	private void initializeVariableMapping()
	{
		for(int i = 1; i < this.variableCounter; i++)
		{
			List<Integer> propVars = new ArrayList<Integer>();
			for(int j = 0; j<RANGE; j++)
			{
				propVars.add(propVariableCounter++);
			}
			diophantineToPropVariableMapping.put(i, propVars);
		}
	}
	
	
	
	
	/** Initialize the polynomial interpretation
	 * @param prob
	 */
	private void initializePolynomials(DependencyPairProblem prob)
	{
		// Computes all function symbols that occurr in the TRS
		Set<Pair<String, Integer>> allFunctionsWithArity = new HashSet<Pair<String, Integer>>();
		allFunctionsWithArity.addAll(prob.getRewriteSystem().getAllFunctionSymbolsWithArity());
				
		// Computes the new function symbols from dependency pair problem
		for(Rule r : prob.getDependencyPairs()){
			allFunctionsWithArity.addAll(r.getAllFunctionSymbolsWithArity());
		}
		
		// Every symbol of arity n gets a linear polynomial with n + 1 fresh coefficient variables.
		// Example: with variableCounter at 1, a symbol of arity 2 gets constant variable -1
		// (rewritten to a sum over variable 1) and argument coefficients 2 and 3, leaving
		// variableCounter at 4.
		for (Pair<String, Integer> function : allFunctionsWithArity){
			int numMonomials = -1;
			numMonomials = function.getSecond() + 1;
			
			Polynomial poly = new Polynomial(Polynomial.LINEAR, function.getSecond());
			for(int i = 0; i < numMonomials; i++)
			{
				Expression coeff = null;
				// Only the constant coefficient is created with a negative index, so it is the one
				// coefficient rewritten by eliminateNegVariables into the PLUS form that process
				// decodes separately.
				if(i == 0){
					coeff = new Expression(Expression.VARIABLE, -1*variableCounter++);
				}else{
					coeff = new Expression(Expression.VARIABLE, variableCounter++);	
				}
				this.eliminateNegVariables(coeff);
				
				List<Integer> exponents = new ArrayList<Integer>();
				// Exponent lists are [0] for the constant of a constant symbol, and otherwise [i],
				// with 0 for the constant and i for argument i.
				if(function.getSecond() == 0){
					exponents.add(0);
				}
				if(function.getSecond() != 0){
					exponents.add(i);
				}
				Integer[] exponentArray = new Integer[exponents.size()];
				exponents.toArray(exponentArray);
				
				
				poly.setCoefficient(coeff, exponentArray);
				
				String s = poly.toString();
			}
			
			
			
			coefficientVariables.put(function.getFirst(), poly);
		}
	}
	
	/** Creates Polynomial of the lower bound
	 * @param t
	 * @return
	 */
	private Polynomial createLowerBoundForTerm(Term t) throws Exception
	{
		// A variable term maps to the polynomial 1 * x in that variable.
		if(t.isVariable())
		{
			Polynomial poly = new Polynomial(Polynomial.LINEAR,1,new String[]{t.getFunction()});
			poly.setCoefficient(new Expression(Expression.CONSTANT_NUMBER,1),1);
			return poly;
		}
		
		Polynomial p1 = null;
		Expression conP1 = null;
		Expression newConstantExp = null;
		
		// Starts from a copy of the symbol's interpretation; for compound terms the lower bounds
		// of the arguments are substituted into it.
		p1 = new Polynomial(coefficientVariables.get(t.getFunction()));
		
		// If Term contains something else than a variable
		if(t.getSubterms() != null && t.getSubterms().size() > 0)
		{
			List<Polynomial> subtermPolys = new ArrayList<Polynomial>();
			for(int i = 0; i < t.getSubterms().size(); i++)
			{
				subtermPolys.add(createLowerBoundForTerm(t.getSubterms().get(i)));
			}
			// Insert polynomials for arguments
			
			
			try {
				p1 = p1.applyArgs(subtermPolys);
				
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
			
			// Add or generate variable for the constant value
			conP1 = p1.getCoefficient(0);
			p1.removeConstant();
			// The constant part is replaced by a fresh negative-index variable whose value is
			// fixed by the constraints below.
			Integer newConstant = -1*variableCounter++;
			termVariablesLow.put(t, newConstant);
			newConstantExp = new Expression(Expression.VARIABLE, newConstant);
			p1.setConstant(newConstantExp);
		}
		else
		{
			// Add or generate variable for the constant value
			p1 = new Polynomial(coefficientVariables.get(t.getFunction()));
			conP1 = p1.getCoefficient(0);
			// Prints a diagnostic to standard output when the constant coefficient is a literal
			// number.
			if(conP1.getType() == Expression.CONSTANT_NUMBER) System.out.println("no do" + p1.getCoefficient(0));
			p1.removeConstant();
			Integer newConstant = -1*variableCounter++;
			termVariablesLow.put(t, newConstant);
			newConstantExp = new Expression(Expression.VARIABLE, newConstant);
			p1.setConstant(newConstantExp);
		}
		
		// Non-constant part is zero
		Polynomial nConP1 = new Polynomial(p1);
		// nConP1Zero is true exactly when every non-constant coefficient of the substituted
		// polynomial is zero.
		nConP1.removeConstant();
		Set<Inequality> nConP1ZeroIneqs = Inequality.buildInequalitiesGreaterZero(Inequality.EQUAL, new Polynomial(nConP1));
		List<Integer> nConP1ZeroVars = new ArrayList<Integer>();
		for(Inequality ineq : nConP1ZeroIneqs)
		{
			nConP1ZeroVars.add(this.generateEqualityConstraint(ineq));
		}
		int nConP1Zero = this.propVariableCounter++;
		this.constraintGenerator.and(nConP1Zero, new VecInt(this.generateIntArray(nConP1ZeroVars)));
		
		// conP1 < 0
		Inequality conP1SmallerZeroIneq = new Inequality(Inequality.GREATER, new Expression(Expression.CONSTANT_NUMBER, 0), new Expression(conP1));
		eliminateNegVariables((conP1SmallerZeroIneq));
		conP1SmallerZeroIneq.removeNegativeExpressions();
		int conP1SmallerZero = this.generateInequalityConstraint(conP1SmallerZeroIneq);
		// True when the term's value is a negative constant that does not depend on its variables.
		int nConP1ZeroAndconP1SmallerZero = this.propVariableCounter++;
		this.constraintGenerator.and(nConP1ZeroAndconP1SmallerZero, nConP1Zero, conP1SmallerZero);
		
		// (nConP1 = 0 and conP1 < 0) ? (newConstant = 0) : (newConstant = conP1)
		Inequality newConstantExpZeroIneq = new Inequality(Inequality.EQUAL, new Expression(Expression.CONSTANT_NUMBER, 0), new Expression(newConstantExp));
		this.eliminateNegVariables(newConstantExpZeroIneq);
		newConstantExpZeroIneq.removeNegativeExpressions();
		int newConstantExpZero = this.generateEqualityConstraint(newConstantExpZeroIneq);
		Inequality newConstantConP1Ineq = new Inequality(Inequality.EQUAL, new Expression(newConstantExp), new Expression(conP1));
		this.eliminateNegVariables(newConstantConP1Ineq);
		newConstantConP1Ineq.removeNegativeExpressions();
		int newConstantConP1 = this.generateEqualityConstraint(newConstantConP1Ineq);
		int impl = this.propVariableCounter++;
		// Asserted: when the term's value is a negative constant the fresh constant must be 0,
		// otherwise it must equal the original constant. Example: a polynomial that collapses to
		// -1 gets constant 0, while 2x - 1 keeps constant -1.
		this.constraintGenerator.ite(impl, nConP1ZeroAndconP1SmallerZero, newConstantExpZero, newConstantConP1);
		this.constraintGenerator.gateTrue(impl);
		
		
		return p1;
	}
	
	/** Creates the upper bound for the polynomial of a term
	 * @param t
	 * @return
	 */
	private Polynomial createUpperBoundForTerm(Term t)  throws Exception
	{
		// Same substitution as the lower bound, but the fresh constant gets a positive index and
		// is constrained to max(0, constant) regardless of the non-constant part.
		if(t.isVariable())
		{
			Polynomial poly = new Polynomial(Polynomial.LINEAR,1,new String[]{t.getFunction()});
			poly.setCoefficient(new Expression(Expression.CONSTANT_NUMBER,1),1);
			return poly;
		}
		
		Polynomial p1 = null;
		Expression conP1 = null;
		Expression newConstantExp = null;
		
		p1 = new Polynomial(coefficientVariables.get(t.getFunction()));
		
		// If Term contains something else than a variable
		if(t.getSubterms() != null && t.getSubterms().size() > 0)
		{
			List<Polynomial> subtermPolys = new ArrayList<Polynomial>();
			for(int i = 0; i < t.getSubterms().size(); i++)
			{
				subtermPolys.add(createUpperBoundForTerm(t.getSubterms().get(i)));
			}
			// Insert polynomials for arguments
			try {
				p1 = p1.applyArgs(subtermPolys);
			} catch (Exception e) {

				e.printStackTrace();
			}
			// Add or generate variable for the constant value
			conP1 = p1.getCoefficient(0);
			p1.removeConstant();
			Integer newConstant = variableCounter++;
			termVariablesHigh.put(t, newConstant);
			newConstantExp = new Expression(Expression.VARIABLE, newConstant);
			p1.setConstant(newConstantExp);
		}
		else
		{
			// Add or generate variable for the constant value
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
		
		Inequality conP1SmallerZeroIneq = new Inequality(Inequality.GREATER, new Expression(Expression.CONSTANT_NUMBER, 0), new Expression(conP1));
		eliminateNegVariables((conP1SmallerZeroIneq));
		conP1SmallerZeroIneq.removeNegativeExpressions();
		int conP1SmallerZero = this.generateInequalityConstraint(conP1SmallerZeroIneq);
		
		Inequality newConstantExpZeroIneq = new Inequality(Inequality.EQUAL, new Expression(Expression.CONSTANT_NUMBER, 0), new Expression(newConstantExp));
		this.eliminateNegVariables(newConstantExpZeroIneq);
		newConstantExpZeroIneq.removeNegativeExpressions();
		int newConstantExpZero = this.generateEqualityConstraint(newConstantExpZeroIneq);
		
		//		conP1 < 0				->			newConstant = 0
		int nConP1SmallerZero = this.propVariableCounter++;
		// Asserted as two implications: not(conP1 < 0) or newConstant = 0, and (conP1 < 0) or
		// newConstant = conP1. Example: constant -2 gives 0, constant 3 gives 3.
		this.constraintGenerator.not(nConP1SmallerZero, conP1SmallerZero);
		int impl1 = this.propVariableCounter++;
		int[] impl1Vars = new int[]{nConP1SmallerZero, newConstantExpZero};
		this.constraintGenerator.or(impl1, new VecInt(impl1Vars));
		this.constraintGenerator.gateTrue(impl1);

		//		conP1 >= 0				->			newConstant = conP1
		Inequality newConstantConP1Ineq = new Inequality(Inequality.EQUAL, new Expression(newConstantExp), new Expression(conP1));
		this.eliminateNegVariables(newConstantConP1Ineq);
		newConstantConP1Ineq.removeNegativeExpressions();
		int newConstantConP1 = this.generateEqualityConstraint(newConstantConP1Ineq);
		
		int impl2 = this.propVariableCounter++;
		int[] impl2Vars = new int[]{conP1SmallerZero, newConstantConP1};
		this.constraintGenerator.or(impl2, new VecInt(impl2Vars));
		this.constraintGenerator.gateTrue(impl2);
		
		return p1;
	}
	
	/** Replaces every variable with a negative index by a compound expression built on the positive variable */
	private void eliminateNegVariables(Expression exp)
	{
		// A VARIABLE with index -k becomes PLUS(VARIABLE k, TIMES(-1, NEG_RANGE)), the value of
		// k's bits minus NEG_RANGE. The node is changed in place, so every holder of a reference
		// to it sees the rewrite; other nodes are searched through both arguments.
		if(exp.getType() == Expression.VARIABLE && exp.getValue() < 0)
		{
			int value = Math.abs(exp.getValue());
			exp.setType(Expression.PLUS);
			exp.setArg1(new Expression(Expression.VARIABLE, value));
			Expression minusExp = new Expression(Expression.TIMES, new Expression(Expression.CONSTANT_NUMBER, -1), new Expression(Expression.CONSTANT_NUMBER, NEG_RANGE));
			exp.setArg2(minusExp);
		}
		else
		{
			if(exp.getArg1() != null){
				eliminateNegVariables(exp.getArg1());
			}
			if(exp.getArg2() != null){
				eliminateNegVariables(exp.getArg2());
			}
		}		
	}
	
	/** Eliminates all negative VARIABLES in the expression of the given inequality
	 * @param ineq
	 */
	private void eliminateNegVariables(Inequality ineq)
	{
		eliminateNegVariables(ineq.getLhs());
		eliminateNegVariables(ineq.getRhs());
	}
	
	/**
	 * Returns a variable that is true exactly when both sides have the same value. The tuples are
	 * aligned at their lowest bits, and each surplus high bit of the longer tuple must be false.
	 * Example: lhs [a, b] and rhs [c, d, e] give not c, d iff a and e iff b, all joined by AND.
	 */
	public int generateEqualityConstraint(Inequality equality) throws Exception
	{
		if (equality.getType() != Inequality.EQUAL)
		{
			throw new Exception("Unsupported Inequality Type: " + equality.getType());
		}
		
		List<Integer> lhsTuple = generateResultTuple(equality.getLhs());
		List<Integer> rhsTuple = generateResultTuple(equality.getRhs());
		List<Integer> eqVars = new ArrayList<Integer>();
		
		// Compare the bits; surplus leading bits of the longer tuple must be false
		if(lhsTuple.size() < rhsTuple.size())
		{
			int dif = rhsTuple.size() - lhsTuple.size();
			for(int i = 0; i < rhsTuple.size(); i++)
			{
				if(i < dif)
				{
					int negVar = this.propVariableCounter++;
					this.constraintGenerator.not(negVar,rhsTuple.get(i));
					eqVars.add(negVar);
				}
				else
				{
					int eqVar = this.propVariableCounter++;
					int[] lhsRhsVarAtI = new int[]{rhsTuple.get(i), lhsTuple.get(i-dif)};
					this.constraintGenerator.iff(eqVar, new VecInt(lhsRhsVarAtI));
					eqVars.add(eqVar);
				}
			}
		}
		else if(rhsTuple.size() < lhsTuple.size())
		{
			int dif = lhsTuple.size() - rhsTuple.size();
			for(int i = 0; i < lhsTuple.size(); i++)
			{
				if(i < dif)
				{
					int negVar = this.propVariableCounter++;
					this.constraintGenerator.not(negVar,lhsTuple.get(i));
					eqVars.add(negVar);
				}
				else
				{
					int eqVar = this.propVariableCounter++;
					int[] lhsRhsVarAtI = new int[]{lhsTuple.get(i), rhsTuple.get(i-dif)};
					this.constraintGenerator.iff(eqVar, new VecInt(lhsRhsVarAtI));
					eqVars.add(eqVar);
				}
			}
		}
		else
		{
			for(int i = 0; i < lhsTuple.size(); i++)
			{
				int eqVar = this.propVariableCounter++;
				int[] lhsRhsVarAtI =  new int[]{lhsTuple.get(i), rhsTuple.get(i)};
				this.constraintGenerator.iff(eqVar, new VecInt(lhsRhsVarAtI));
				eqVars.add(eqVar);
			}
		}
		
		int eqConstraintVar = this.propVariableCounter++;
		
		this.constraintGenerator.and(eqConstraintVar, new VecInt(this.generateIntArray(eqVars)));
		return eqConstraintVar;
	}
	
	/** Generate inequality constraint lhs > rhs. The variables are coded by using diophantineToPropVariableMapping.
	 * @param ineq
	 * @return
	 */
	public int generateInequalityConstraint(Inequality ineq) throws Exception
	{
		// Returns a variable that is true exactly when lhs > rhs; the shorter tuple is padded at
		// the front with false bits so both have equal length before the bitwise comparison.
		if(ineq.getType() != Inequality.GREATER)
		{
			throw new Exception("Unsupported Inequality Type: " + ineq.getType());
		}
		
		List<Integer> lhsTuple = generateResultTuple(ineq.getLhs());
		List<Integer> rhsTuple = generateResultTuple(ineq.getRhs());
		
		while(lhsTuple.size() < rhsTuple.size())
		{
			int newVar = this.propVariableCounter++;
			this.constraintGenerator.gateFalse(newVar);
			lhsTuple.add(0, newVar);
		}
		
		while(rhsTuple.size() < lhsTuple.size())
		{
			int newVar = this.propVariableCounter++;
			this.constraintGenerator.gateFalse(newVar);
			rhsTuple.add(0, newVar);
		}
		
		return this.generateInequalityFromVars(lhsTuple, rhsTuple);
	}
	
	/** 
	 * @param vars1 Highest exponent first
	 * @param vars2 Highest exponent first
	 * @return
	 */
	private int generateInequalityFromVars(List<Integer> vars1, List<Integer> vars2) throws Exception
	{
		// Compares two equal-length bit lists as unsigned numbers, highest bit first, returning a
		// variable that is true exactly when vars1 > vars2.
		if(vars1.size() != vars2.size())
		{
			throw new Exception("Comparison of variable lists having different lengths!");
		}
		
		// Empty lists stand for equal values, so greater is false.
		if(vars1.size() == 0)
		{
			int falseVar = this.propVariableCounter++;
			this.constraintGenerator.gateFalse(falseVar);
			return falseVar;
		}
		
		if(vars1.size() == 1)
		{
			int notVar2 = this.propVariableCounter++;
			this.constraintGenerator.not(notVar2,vars2.get(0));
			int returnVar = this.propVariableCounter++;
			this.constraintGenerator.and(returnVar, notVar2, vars1.get(0));
			return returnVar;
		}
		
		// vars1 is greater if its top bit is 1 where vars2 has 0, or if the top bits agree and the
		// rest is greater. Example: 10 against 01 is decided by the first bit, and 11 against 10
		// by the second.
		int notFirstVar2 = this.propVariableCounter++;
		this.constraintGenerator.not(notFirstVar2, vars2.get(0));
		int firstSmaller = this.propVariableCounter++;
		this.constraintGenerator.and(firstSmaller, notFirstVar2, vars1.get(0));
		
		List<Integer> restVars1 = new ArrayList<Integer>(vars1);
		restVars1.remove(0);
		List<Integer> restVars2 = new ArrayList<Integer>(vars2);
		restVars2.remove(0);
		int restSmaller = this.generateInequalityFromVars(restVars1, restVars2);
		int firstEqual = this.propVariableCounter++;
		int[] firstEls = new int[] {vars1.get(0),vars2.get(0)};
		this.constraintGenerator.iff(firstEqual, new VecInt(firstEls));
		int firstEqAndRestSmaller = this.propVariableCounter++;
		this.constraintGenerator.and(firstEqAndRestSmaller, firstEqual, restSmaller);
		
		
		int returnVar = this.propVariableCounter++;
		int[] returnVars = new int[] {firstEqAndRestSmaller, firstSmaller};
		this.constraintGenerator.or(returnVar, new VecInt(returnVars));
		return returnVar;
	}
	
	/** Generates general resultTuples for all types of Expressions
	 * (3 constant, 0 variable, 1 sum, 2 product)
	 * @param expr
	 * @return
	 */
	public List<Integer> generateResultTuple(Expression expr) throws Exception
	{
		
		// Encodes an expression as a list of propositional variables holding its binary value,
		// highest bit first; lengths grow with sums and products, so callers pad results of
		// different length.
		List<Integer> result = new ArrayList<Integer>();
		
		if(expr.getType() == Expression.CONSTANT_NUMBER){
			// add constant
			int value = expr.getValue();

			// Each step emits the next higher bit at the front: value, already cleared of lower
			// bits, sets this bit when it is not a multiple of 2^exp, and the bit is then
			// subtracted. Example: 5 gives [T, F, T]; 0 or a negative value gives an empty list.
			int exp = 1;
			while(value > 0){
				if(value % Math.pow(2, exp) != 0){
					int newVar = this.propVariableCounter++;
					this.constraintGenerator.gateTrue(newVar);
					result.add(0, newVar);
					value = value - (int)Math.pow(2, exp-1);
					exp++;
				}else{
					int newVar = this.propVariableCounter++;
					this.constraintGenerator.gateFalse(newVar);
					result.add(0, newVar);
					exp++;
				}
			}
			return result;
		}
		else if(expr.getType() == Expression.VARIABLE){
			// A negative index is rewritten into a sum, which changes expr's type to 1, so the
			// rewritten node is handled as a sum.
			if(expr.getValue() < 0){
				eliminateNegVariables(expr);
				return this.generateResultTuple(expr);
			}
			// A variable met for the first time gets RANGE fresh bits; the stored list is copied
			// so callers that pad the result leave the mapping unchanged.
			if(diophantineToPropVariableMapping.get(expr.getValue()) == null)
			{
				List<Integer> newPropVars = new ArrayList<Integer>();
				
				for(int i = 0; i<RANGE; i++)
				{
					newPropVars.add(propVariableCounter++);
				}
				diophantineToPropVariableMapping.put(expr.getValue(), newPropVars);
			}
			result = new ArrayList<Integer>(diophantineToPropVariableMapping.get(expr.getValue()));
		}
		else if (expr.getType() == Expression.PLUS){
			// Sums and products recurse on both arguments before combining the bit lists.
			List<Integer> arg1 = this.generateResultTuple(expr.getArg1());
			List<Integer> arg2 = this.generateResultTuple(expr.getArg2());
			
			result = this.addTuples(arg1, arg2);
		}
		else if(expr.getType() == Expression.TIMES){
			List<Integer> arg1 = this.generateResultTuple(expr.getArg1());
			List<Integer> arg2 = this.generateResultTuple(expr.getArg2());
			result = this.multiplyTuples(arg1, arg2);
		}
		
		return result;
	}

	/**
	 * @param t1 First character of the list shall have the highest degree
	 * @param t2 First character of the list shall have the highest degree
	 * @return
	 */
	private List<Integer> addTuples(List<Integer> t1, List<Integer> t2) throws Exception
	{
		// Adds two bit lists with a ripple-carry adder built from gates. Both lists are padded in
		// place at the front with false bits to equal length n, and the result has n + 1 bits with
		// the carry first. Example: [T, T] + [F, T] (3 + 1) gives [T, F, F], which is 4.
		List<Integer> result = new ArrayList<Integer>();
		
		// Make lists even
		while(t1.size() < t2.size())
		{
			int cons = this.propVariableCounter++;
			this.constraintGenerator.gateFalse(cons);
			t1.add(0, cons);
		}
		
		while(t2.size() < t1.size())
		{
			int cons = this.propVariableCounter++;
			this.constraintGenerator.gateFalse(cons);
			t2.add(0, cons);
		}
		
		if(t1.size() == 0)
		{
			return result;
		}
		
		if(t1.size() == 1)
		{
			// Lowest bit: i1 = a and b is the carry, and i2 = (not a) iff b is a xor b, the sum
			// bit.
			int i1 = this.propVariableCounter++;
			this.constraintGenerator.and(i1, t1.get(0), t2.get(0));
			int notT1Var = this.propVariableCounter++;
			this.constraintGenerator.not(notT1Var, t1.get(0));
			int i2 = this.propVariableCounter++;
			int[] iffVars = new int[]{notT1Var, t2.get(0)};
			this.constraintGenerator.iff(i2, new VecInt(iffVars));
			result.add(i1);
			result.add(i2);
			return result;
		}
		
		// The lower n - 1 bits are added first; the first bit of that result is the carry into
		// this position and is replaced by this position's sum and carry.
		List<Integer> subList1 = new ArrayList<Integer>(t1);
		subList1.remove(0);
		List<Integer> subList2 = new ArrayList<Integer>(t2);
		subList2.remove(0);
		// Recursive call
		List<Integer> recResult = this.addTuples(subList1, subList2);
		// Remove the first value, but save it for later
		int rec1 = recResult.get(0);
		recResult.remove(0);
		
		result.addAll(recResult);
		
		// Generate
		int xorRec1_t10 = this.propVariableCounter++;
		// The sum bit is t2_0 xor (rec1 xor t1_0), written with iff and negation, since (not x)
		// iff y equals x xor y.
		int notRec1 = this.propVariableCounter++;
		this.constraintGenerator.not(notRec1,rec1);
		int[] xorRec1_t10Array = new int[]{notRec1, t1.get(0)};
		this.constraintGenerator.iff(xorRec1_t10, new VecInt(xorRec1_t10Array));
				
		int notT2_0 = this.propVariableCounter++;
		this.constraintGenerator.not(notT2_0, t2.get(0));
		
				
		int b1or3 = this.propVariableCounter++;
		int[] b1or3Array = new int[]{notT2_0, xorRec1_t10}; 
		this.constraintGenerator.iff(b1or3,new VecInt(b1or3Array));
		result.add(0, b1or3);
		
		int rec1Andt1_0 = this.propVariableCounter++;
		this.constraintGenerator.and(rec1Andt1_0, rec1, t1.get(0));
		int rec1Andt2_0 = this.propVariableCounter++;
		this.constraintGenerator.and(rec1Andt2_0, rec1, t2.get(0));
		int t1_0Andt2_0 = this.propVariableCounter++;
		this.constraintGenerator.and(t1_0Andt2_0,t1.get(0), t2.get(0));
		
		// The carry out is the majority of the two input bits and the incoming carry.
		int b2or3 = this.propVariableCounter++;
		int b2or3Array[] = new int[] {rec1Andt1_0, rec1Andt2_0, t1_0Andt2_0};
		this.constraintGenerator.or(b2or3, new VecInt(b2or3Array));
		result.add(0, b2or3);
		
		return result;
	}

	/** multiplies two tuples representing diophantine values
	 * @param t1 Binary bit representation of a diophantine value (highest bit first)
	 * @param t2 Binary bit representation of a diophantine value (highest bit first)
	 * @return
	 */
	private List<Integer> multiplyTuples(List<Integer> t1, List<Integer> t2) throws Exception
	{
		// Multiplies by shift-and-add over the bits of t2, highest first: the partial product for
		// t2's top bit is t1 ANDed with that bit and shifted left by the number of lower bits,
		// then added to t1 times the remaining bits. Example: 3 * 2 ([T, T] by [T, F]) gives
		// partial [T, T, F] plus 3 * 0 = [F, F], summing to 6.
		List<Integer> result = new ArrayList<Integer>();
		
		// An empty factor, as produced by the constant 0, yields an empty product.
		if(t1.size() == 0 || t2.size() == 0)
		{
			return result;
		}
		
		if(t2.size() == 1)
		{
			for(Integer i : t1)
			{
				int t1IAndt20 = this.propVariableCounter++;
				this.constraintGenerator.and(t1IAndt20, i, t2.get(0));
				result.add(t1IAndt20);
			}
			return result;
		}
		
		List<Integer> t1RecCallList = new ArrayList<Integer>(t1);
		List<Integer> t2RecCallList = new ArrayList<Integer>(t2);
		t2RecCallList.remove(0);
		
		// Recursive call
		List<Integer> recList = this.multiplyTuples(t1RecCallList, t2RecCallList);
		
		// Multiply T1 by t2.get(0)
		List<Integer> mulList = new ArrayList<Integer>();
		for(Integer i : t1)
		{
			int t1IAndt20 = this.propVariableCounter++;
			this.constraintGenerator.and(t1IAndt20, i, t2.get(0));
			mulList.add(t1IAndt20);
		}
		// Add the additional zeros
		for(int i=1; i < t2.size(); i++)
		{
			// These false bits at the low end shift the partial product left by t2.size() - 1
			// places.
			int cons = this.propVariableCounter++;
			this.constraintGenerator.gateFalse(cons);
			mulList.add(cons);
		}
		
		//Add mulList with recList
		result = addTuples(mulList, recList);
		
		return result;
	}
	
	private int[] generateIntArray(Collection<Integer> list)
	{
		int[] array = new int[list.size()];
		
		int counter = 0;
		for(Integer i : list)
		{
			array[counter] = i;
			counter++;
		}
		return array;
	}
	
	/**
	 * Stopping the consumer threads may throw, for instance when they were never created; the
	 * exception is ignored so the process is still destroyed and the three temporary files of this
	 * run are deleted.
	 */
	public void freeResources()
	{
		try
		{
			errorConsumer.stop();
			outputConsumer.stop();
		}catch(Exception e){;}
		
		if(proc != null) proc.destroy();
		
		// Delete Preparation file
    	File f = new File(tmpPath + PolynomialLinearRange4iUR.TMP_PREPARATION_FILE + "_" + execTimeFlag + PolynomialLinearRange4iUR.TMP_FILE_EXTENSION);
    	f.delete();

		// Delete Input file
		f = new File(tmpPath + PolynomialLinearRange4iUR.TMP_INPUT_FILE + "_" + execTimeFlag + PolynomialLinearRange4iUR.TMP_FILE_EXTENSION);
		f.delete();
		
		// Delete Output file
		f = new File(tmpPath + PolynomialLinearRange4iUR.TMP_OUTPUT_FILE + "_" + execTimeFlag + PolynomialLinearRange4iUR.TMP_FILE_EXTENSION);
		f.delete();
		
	}
	
	/**
	 * Just consumes the output from a process (prevents wait()-events)
	 */
	class OutputConsumerThreadSM implements Runnable
	{
		InputStream is = null;
		
		public OutputConsumerThreadSM(InputStream is)
		{
			this.is = is;
		}
		/**
		 * Reads lines until end of stream and discards them; a read error ends the thread
		 * silently.
		 */
		public void run() {
			try
			{
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				
				while(br.readLine() != null);
			}catch(IOException e){}
		}
	}
	
	/**
	 * Orders exponent lists as multisets: fewer entries come first, then the sorted entries are
	 * compared element by element. Example: [2] is below [1, 1], and [0] is below [1].
	 */
	class ExponentOrderSM implements Comparator<List<Integer>>{

		/* 
		 * Compares two monomial with the help of their representation.
		 * Returns -1 if the first monomial is smaller, 1 if it is greater and 0 else. 
		 */
		public int compare(List<Integer> arg1, List<Integer> arg2) {
			// Copies are sorted and shortened during the recursion, so the caller's lists stay
			// unchanged.
			List<Integer> l1 = new ArrayList<Integer>(arg1);
			List<Integer> l2 = new ArrayList<Integer>(arg2);
			
			Collections.sort(l1);
			Collections.sort(l2);
			
			if(l1.size() < l2.size()){
				return -1;
			}
			if(l2.size() < l1.size()){
				return 1;
			}
			if(l1.size() == 0){
				return 0;
			}
			
			if(l1.get(0) < l2.get(0)){
				return -1;
			}else if(l2.get(0) < l1.get(0)){
				return 1;
			}
			
			l1.remove(0);
			l2.remove(0);
			return compare(l1, l2);
		}
		
	}
	
	/* Creates a String representation of the polynomial. The function symbol is passed. */
	private String preparePolyForOutput(String function, Polynomial poly){
		// Prints the interpretation as function(args): terms, naming up to three arguments x, y, z
		// and otherwise x1, x2 and so on. The first nonzero monomial is printed without a sign
		// (the constant even when it is 0), and later nonzero terms get + or - with the absolute
		// value. Example: arity 2 with x coefficient 1, y coefficient 0 and constant 2 prints
		// f(x,y): x + 2.
		StringBuffer buffer = new StringBuffer();
		// List of variables.
		List<String> variableList = new ArrayList<String>();
		switch (poly.getNumVariables()) {
		case 0:
			break;
		case 1: variableList.add("x");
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
			for(int i = 1; i <= poly.getNumVariables(); i++){
				variableList.add("x" + i);
			}
			break;
		}
		
		buffer.append(function);
		if(variableList.size() != 0){
			buffer.append("(");
			buffer.append(variableList.get(0));
			if(variableList.size() > 1){
				for(int i = 1; i < variableList.size(); i++){
					buffer.append(",");
					buffer.append(variableList.get(i));
				}
			}
			buffer.append(")");
		}
		buffer.append(": ");
		List<List<Integer>> exponents = new ArrayList<List<Integer>>(poly.getCoefficients().keySet());
		Collections.sort(exponents, new ExponentOrderSM());
		// Reversing the ExponentOrderSM order puts the highest exponent list first and, for a
		// linear polynomial, the constant [0] last.
		Collections.reverse(exponents);
		int k;
		for(k = 0; k < exponents.size(); k++){ // k contains offset.
			int coeff = poly.getCoefficient(exponents.get(k)).getValue();
			if(exponents.get(k).size() == 1 && exponents.get(k).get(0) == 0){
				buffer.append(coeff);
				break;
			}else if(coeff != 0){
				if(coeff != 1){
					buffer.append(coeff);
				}
				// sort list of integers
				List<Integer> exps = new ArrayList<Integer>(exponents.get(k));
				Collections.sort(exps);
				
				for(Integer j: exps){
					buffer.append(variableList.get(j-1));
				}
				break;
			}
		}
		// k now points past the term printed by the first loop.
		k++;
		for(int i = k; i < exponents.size(); i++){
			int coeff = poly.getCoefficient(exponents.get(i)).getValue();
			if(coeff != 0){
				if(coeff < 0){
					buffer.append(" - ");
					coeff = Math.abs(coeff);
				}else{
					buffer.append(" + ");
				}

				if(exponents.get(i).size() == 1 && exponents.get(i).get(0) == 0){
					buffer.append(coeff);
					continue;
				}else{
					if(coeff != 1){
						buffer.append(coeff);
					}
					// sort list of integers
					List<Integer> exps = new ArrayList<Integer>(exponents.get(i));
					Collections.sort(exps);

					for(Integer j: exps){
						buffer.append(variableList.get(j-1));
					}
				}
			}
		}
		return buffer.toString();
	}

	/* (non-Javadoc)
	 * @see dranerix.dpProcessor.DPProcessor#isComplete()
	 */
	public boolean isComplete() {
		return true;
	}
	
	/** Evaluates an expression given valuation
	 * @param e
	 * @param positiveLiterals
	 * @return
	 */
	private int evaluateExpression(Expression e, Set<Integer> positiveLiterals)
	{
		// Computes an expression's value under the model, decoding each variable's bits with
		// computeDecimal; any other node type gives -1.
		if(e.getType() == Expression.CONSTANT_NUMBER)
		{
			return e.getValue();
		}
		else if(e.getType() == Expression.VARIABLE)
		{
			return computeDecimal(diophantineToPropVariableMapping.get(e.getValue()), positiveLiterals);
		}
		else if(e.getType() == Expression.PLUS)
		{
			return evaluateExpression(e.getArg1(), positiveLiterals) + evaluateExpression(e.getArg2(), positiveLiterals);
		}
		else if(e.getType() == Expression.TIMES)
		{
			return evaluateExpression(e.getArg1(), positiveLiterals) * evaluateExpression(e.getArg2(), positiveLiterals);
		}
		
		return -1;
	}
}
