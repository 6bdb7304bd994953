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

public class PolynomialLinearRange8NegiUR implements DPProcessor {
	private static final long serialVersionUID = 715479767263972464L;
	/**
	 * Orders exponent lists by length first and then by their sorted entries compared one by one,
	 * so for the one-entry lists of a linear polynomial [0] < [1] < [2]. preparePolyForOutput
	 * reverses this order to print the highest variable first and the constant last. Two empty
	 * lists compare equal.
	 */
	class ExponentOrderSM implements Comparator<List<Integer>> {

		public int compare(List<Integer> arg1, List<Integer> arg2) {
			List<Integer> l1 = new ArrayList<Integer>(arg1);
			List<Integer> l2 = new ArrayList<Integer>(arg2);
			Collections.sort(l1);
			Collections.sort(l2);
			if(l1.size() < l2.size()) {
				return -1;
			}
			if(l2.size() < l1.size()) {
				return 1;
			}
			if(l1.size() == 0) {
				return 0;
			}
			if(l1.get(0) < l2.get(0)) {
				return -1;
			}
			if(l2.get(0) < l1.get(0)) {
				return 1;
			}
			l1.remove(0);
			l2.remove(0);
		    return compare(l1,l2);
		}
		
	}
	
	/**
	 * Next integer variable index, starting at 1; a variable used with a negative index stands for
	 * its absolute index minus NEG_RANGE.
	 */
	private int variableCounter = 1;
	/**
	 * Next propositional variable number; every gate output is drawn from it, and its final value
	 * minus one is the variable count in the DIMACS header.
	 */
	private int propVariableCounter = 1;
	/**
	 * Maps each integer variable to its RANGE propositional bits, most significant first, so each
	 * variable ranges over 0..7; computeDecimal reads them back in the same order.
	 */
	private Map<Integer, List<Integer>> diophantineToPropVariableMapping = new HashMap<Integer, List<Integer>>();
	public static final String MINISAT_PATH_PROPERTY = "Minisat";
	public static final String TMP_PATH_PROPERTY = "tmp";
	/**
	 * RANGE is the bit width of every integer variable; NEG_RANGE is subtracted from
	 * negative-index variables, giving them the range -2..5.
	 */
	private static final int RANGE = 3;
	private static final int NEG_RANGE = 2;
	private ISolver solver = null;
	private GateTranslator constraintGenerator = null;
	private String minisatPath = "minisat/MiniSat";
	private String tmpPath = "tmp/";
	/**
	 * Set from System.nanoTime at the start of process and appended to every temporary file name,
	 * so each run has its own files and freeResources can find them again.
	 */
	private long execTimeFlag = -1;
	private Process proc = null;
	private Thread errorConsumer = null;
	private Thread outputConsumer = null;
	/**
	 * Record the fresh constant variable created for each subterm by the lower and upper bound
	 * methods; the shown code only writes them.
	 */
	private Map<Term, Integer> termVariablesLow = new HashMap<Term, Integer>();
	private Map<Term, Integer> termVariablesHigh = new HashMap<Term, Integer>();
	private List<OutputElement> output = new ArrayList<OutputElement>();
	/**
	 * For each dependency pair, the propositional variable that is true exactly when all of its
	 * strict inequalities hold; the pair is removed when this variable is true in the model.
	 */
	private Map<Rule, Integer> orientableFlagToDP = new HashMap<Rule,Integer>();
	public static final String TMP_INPUT_FILE = "_dranerix_minisat_input";
	public static final String TMP_OUTPUT_FILE = "_dranerix_minisat_result";
	public static final String TMP_PREPARATION_FILE = "_dranerix_minisat_preparation";
	public static final String TMP_FILE_EXTENSION = ".tmp";
	private static final int DEGREE = 1;
	/**
	 * For each usable rule, an Expression over coefficient variables whose value in the model is
	 * nonzero when the rule is still needed; reaching a rule by several paths sums the
	 * expressions.
	 */
	private Map<Rule, Expression> usableRulesDependingOn = new HashMap<Rule, Expression>();
	
	/**
	 * Elements are appended by process only after a SAT answer.
	 */
	public List<OutputElement> getOutput() {
		return output;
	}

	/**
	 * Symbolic polynomial per function symbol name, with Expression coefficients over integer
	 * variables; after a SAT answer process replaces the coefficients with the decoded numbers for
	 * printing.
	 */
	Map<String, Polynomial> coefficientVariables = new HashMap<String, Polynomial>();

	/**
	 * Returns a one-element set holding newProb on every path except when the preparation file
	 * cannot be opened, where it returns null. newProb loses its strictly oriented pairs only on a
	 * SAT answer; UNSAT, a missing answer or any exception leaves it unchanged.
	 */
	public Set<DependencyPairProblem> process(DependencyPairProblem prob) {
		execTimeFlag = System.nanoTime();
		minisatPath = DeepVisCore.properties.getProperty(MINISAT_PATH_PROPERTY);
		tmpPath = DeepVisCore.properties.getProperty(TMP_PATH_PROPERTY);
		DependencyPairProblem newProb = DSFactory
				.createDependencyPairProblem(prob);
		PrintWriter pw = null;
		try{
			pw = new PrintWriter(new BufferedOutputStream(
					new FileOutputStream(tmpPath + TMP_PREPARATION_FILE+"_"+execTimeFlag+TMP_FILE_EXTENSION)));
		}catch (Exception e){
			System.err.println("SAT SOLVER ERROR: Can't write to tmp file");
			return null;
		}
		// Clauses from the gate translator are written as DIMACS text into the preparation file
		// instead of being solved here; nConstraints later gives the clause count for the header.
		solver = new DimacsOutputSolver(pw);
		constraintGenerator = new GateTranslator(solver);

		initializePolynomials(prob);

		Set<String> definedFunctions = AbstractCSProcessor
				.getDefinedFunctions(prob.getDependencyPairs(), prob
						.getRewriteSystem().getDefinedFunctionSymbols());
		Set<Rule> useableRules = AbstractCSProcessor.computeUseableRules(DSFactory
				.createRewriteSystem(prob.getRewriteSystem()),
				definedFunctions);
		// Under a context-sensitive strategy the plain usable rules are kept only when every pair
		// and every usable rule is strongly conservative. Otherwise the defined symbols of pairs
		// and rules plus the forbidden symbols feed the generalized usable rules.
		boolean stronglyConservative = true;
		if (prob.getRewriteSystem().getStrategy().getType() == Strategy.CONTEXTSENSITIVE) {
			for (Rule r : prob.getDependencyPairs()) {
				if (!AbstractCSProcessor.isStronglyConservative(r)) {
					stronglyConservative = false;
					break;
				}
			}
			if (stronglyConservative) {
				for (Rule r : useableRules) {
					stronglyConservative = stronglyConservative
							&& AbstractCSProcessor.isStronglyConservative(r);
				}
			}
			if (!stronglyConservative) {
				definedFunctions = AbstractCSProcessor.getDefinedFunctions(prob
						.getDependencyPairs(), prob.getRewriteSystem()
						.getDefinedFunctionSymbols());
				definedFunctions.addAll(AbstractCSProcessor.getDefinedFunctions(
						prob.getRewriteSystem().getRules(), prob
								.getRewriteSystem().getDefinedFunctionSymbols()));
				definedFunctions.addAll(AbstractCSProcessor
						.getForbiddenFunctions(prob.getDependencyPairs()));
				useableRules = AbstractCSProcessor
						.computeGeneralizedUseableRules(DSFactory
								.createRewriteSystem(prob.getRewriteSystem()),
								definedFunctions);
			}
		}
		try {
			buildPropConstraints(prob, useableRules);
			// One past the highest propositional variable the encoding created; the model scan
			// below stops at any variable beyond it.
			int greatestRelevantVariable = propVariableCounter;
			String minisatInputFile = tmpPath + TMP_INPUT_FILE+"_"+execTimeFlag+TMP_FILE_EXTENSION;
			String minisatOutputFile = tmpPath + TMP_OUTPUT_FILE+"_"+execTimeFlag+TMP_FILE_EXTENSION;
			// Closing the writer flushes all clauses into the preparation file before that file is
			// reread below.
			pw.close();

			PrintWriter pw2 = null;
			BufferedReader prep_reader = null;
			try{
				pw2 = new PrintWriter(new BufferedOutputStream(
						new FileOutputStream(tmpPath + TMP_INPUT_FILE+"_"+execTimeFlag+TMP_FILE_EXTENSION)));
				prep_reader = new BufferedReader(new FileReader(tmpPath + TMP_PREPARATION_FILE+"_"+execTimeFlag+TMP_FILE_EXTENSION));
			}catch (Exception e1){
				Set<DependencyPairProblem> returnSet = new HashSet<DependencyPairProblem>();
				returnSet.add(newProb);
				freeResources();
				return returnSet;
			}
			// The header is written only after all constraints exist, because the variable and
			// clause counts are known only then. The leading "c " turns the first copied line into a comment.
			pw2.print("c "+prob.getDependencyPairs()+"\np cnf "+(propVariableCounter-1)+" "+solver.nConstraints()+"\nc ");
			String prep_line ="";
			while ((prep_line = prep_reader.readLine()) != null){
				pw2.println(prep_line);
			}
			prep_reader.close();
			pw2.flush();
			pw2.close();

			// Runs the solver as "path input output"; its answer is read from the output file
			// afterwards.
			proc = Runtime.getRuntime().exec(
					minisatPath + " " + minisatInputFile + " " + minisatOutputFile);
			// Both streams of the child process are drained on separate threads so the solver
			// cannot stall on a full pipe while waitFor blocks.
			errorConsumer = new Thread(new OutputConsumerThreadSM(proc
					.getErrorStream()));
			outputConsumer = new Thread(new OutputConsumerThreadSM(proc
					.getInputStream()));
			errorConsumer.start();
			outputConsumer.start();
			proc.waitFor();
			errorConsumer.stop();
			outputConsumer.stop();
			BufferedReader reader = null;
			try{
				reader = new BufferedReader(new FileReader(
						minisatOutputFile));
			}catch (Exception e){
				Set<DependencyPairProblem> returnSet = new HashSet<DependencyPairProblem>();
				returnSet.add(newProb);
				freeResources();
				return returnSet;
			}
			String line = reader.readLine();
			// The result file starts with SAT or UNSAT, and on SAT its second line lists the model
			// as signed literals. "UNSAT" does not start with "SAT", so it falls to the else
			// branch.
			if (line != null && line.startsWith("SAT")) {
				line = reader.readLine();
				StringTokenizer tokenizer = new StringTokenizer(line);
				reader.close();
				Set<Integer> positiveLiterals = new HashSet<Integer>();
				while (tokenizer.hasMoreTokens()) {
					String token = tokenizer.nextToken();
					int variable = -1;
					// A negative token marks a false variable; only true ones are kept, so a bit
					// is 1 exactly when its variable is in positiveLiterals.
					if (token.startsWith("-")) {
						continue;
					}

					variable = Integer.parseInt(token);
					if (variable > greatestRelevantVariable)
						break;
					positiveLiterals.add(variable);
				}
				output.add(new OutputElement(DSFactory
						.createDependencyPairProblem(prob),
						"DEPENDENCY_PAIR_PROBLEM"));
				output.add(new OutputElement(null, "SEPARATOR"));
				output.add(new OutputElement("Polynomial Interpretation",
						"HEADLINE3"));
				List<String> outputList = new ArrayList<String>();
				List<String> orderedFunctions = new ArrayList<String>(
						coefficientVariables.keySet());
				Collections.sort(orderedFunctions);
				for (String function : orderedFunctions) {
					Polynomial poly = coefficientVariables.get(function);
					for (List<Integer> exps : poly.getCoefficients().keySet()) {
						// A PLUS coefficient is a constant rewritten by eliminateNegVariables, and
						// its first argument holds the shifted variable. For example, bits [7,8,9]
						// with 7 and 9 true decode to 5, and 5 - NEG_RANGE gives 3. Other
						// coefficients are plain variables decoded without a shift.
						if(poly.getCoefficient(exps).getType() == Expression.PLUS){
						poly.setCoefficient(new Expression(Expression.CONSTANT_NUMBER, computeDecimal(diophantineToPropVariableMapping.get(poly.getCoefficient(exps).getArg1().getValue()), positiveLiterals)-NEG_RANGE), exps);	
						}else{
							poly.setCoefficient(new Expression(Expression.CONSTANT_NUMBER, computeDecimal(diophantineToPropVariableMapping.get(poly.getCoefficient(exps).getValue()), positiveLiterals)), exps);
						}
					}

					outputList.add(preparePolyForOutput(function, poly));
				}
				
				// A usable rule is listed only when its dependency expression is nonzero in the
				// model. All values there are non-negative, so this means every argument
				// coefficient on at least one path to the rule is nonzero.
				Set<Rule> newUsableRules = new HashSet<Rule>();
				for(Rule r : usableRulesDependingOn.keySet()){
					if(evaluateExpression(usableRulesDependingOn.get(r), positiveLiterals) != 0){
						newUsableRules.add(r);
					}
				}
				
				output.add(new OutputElement(outputList,
						"UNORDERED_LIST"));
				
				// Tests the original usable rule set, not newUsableRules, so an empty improved set
				// can still be printed under the headline.
				if(useableRules.size() == 0){
					output.add(new OutputElement("There are no usable rules", "PARAGRAPH"));
				}else{
					output.add(new OutputElement("Improved Usable rules","HEADLINE3"));
					output.add(new OutputElement(newUsableRules,"RULE_LIST"));
				}
				output
						.add(new OutputElement(
								"The following dependency pairs are strictly oriented by an ordering on the given polynomial interpretation, thus they are removed:",
								"PARAGRAPH"));
				List<Rule> removeRules = new ArrayList<Rule>();
				for (Rule r : prob.getDependencyPairs()) {
					// A pair is removed when its strictness flag is true in the model;
					// buildPropConstraints forces at least one flag to be true.
					if (positiveLiterals.contains(orientableFlagToDP.get(r))) {
						removeRules.add(r);
					}
				}
				output.add(new OutputElement(removeRules,
						"RULE_LIST"));
				newProb.getDependencyPairs().removeAll(removeRules);
				Set<DependencyPairProblem> returnSet = new HashSet<DependencyPairProblem>();
				returnSet.add(newProb);
				freeResources();
				return returnSet;
			} else {
				reader.close();
				// UNSAT means no interpretation exists within the coefficient ranges, so the
				// problem is returned unchanged.
				if (line != null && line.startsWith("UNSAT")) {
					Set<DependencyPairProblem> returnSet = new HashSet<DependencyPairProblem>();
					returnSet.add(newProb);
					freeResources();
					return returnSet;
				}
			}
		} catch (Exception e) {
			// Any exception during encoding, solving or decoding gives back the unchanged problem
			// after cleanup.
			e.printStackTrace();
			pw.close();
			Set<DependencyPairProblem> returnSet = new HashSet<DependencyPairProblem>();
			returnSet.add(newProb);
			freeResources();
			return returnSet;
		}
		// Reached when the answer line is missing or is neither SAT nor UNSAT; the problem is
		// returned unchanged.
		Set<DependencyPairProblem> returnSet = new HashSet<DependencyPairProblem>();
		returnSet.add(newProb);
		freeResources();
		return returnSet;
	}

	/**
	 * Reads a most-significant-first bit list, where the last entry is worth 1, the one before it
	 * 2, and so on. For example, [4,5,6] with 4 and 6 positive gives 4 + 1 = 5.
	 */
	private int computeDecimal(List<Integer> binaryRep, Set<Integer> posLit) {
		int value = 0;
		for (int exp = 0; exp < binaryRep.size(); exp++) {
			if (posLit.contains(binaryRep.get(binaryRep.size() - 1 - exp))) {
				value += Math.pow(2, exp);
			}
		}
		return value;
	}

	/**
	 * Builds every condition and forces the needed ones true. The weak pair inequalities and the
	 * usable-rule inequalities form one AND gate that is fixed to true. Each pair's strict
	 * inequalities form an AND gate named by that pair's flag, and an OR over all flags is fixed
	 * to true.
	 */
	private void buildPropConstraints(DependencyPairProblem prob, Set<Rule> usableRules)
			throws Exception {
		Set<Inequality> inequalities = new HashSet<Inequality>();
		Map<Integer, Set<Inequality>> strictInequalities = new HashMap<Integer, Set<Inequality>>();
		// Gives the coefficient variables from initializePolynomials their bits first; variables
		// that the bound methods create later get bits lazily in generateResultTuple.
		initializeVariableMapping();
		// inequalities for DPs
		for (Rule r : prob.getDependencyPairs()) {
			// A lower bound of the left side minus an upper bound of the right side is compared
			// with zero; inverting v negates it before the addition.
			Polynomial u = createLowerBoundForTerm(r.getLhs());
			Polynomial v = createUpperBoundForTerm(r.getRhs());
			v.invert();
			Polynomial diff = Polynomial.addPolynomials(u, v);
			// Fresh flag for this pair; its strict inequalities are kept apart so that each pair
			// can be strict or not on its own.
			int strictOrientableFlag = propVariableCounter++;
			orientableFlagToDP.put(r, strictOrientableFlag);
			strictInequalities.put(strictOrientableFlag, Inequality
					.buildInequalitiesGreaterZero(Inequality.GREATER,
							new Polynomial(diff)));
			// The weak version of the same difference goes into the set that must hold for every
			// pair.
			inequalities.addAll(Inequality.buildInequalitiesGreaterZero(
					Inequality.GREATER_OR_EQUAL, new Polynomial(diff)));
		}

		// inequalities for usable rules.
		for (Rule r : prob.getDependencyPairs()) {
			// Usable-rule constraints start at each right side; the null dependency marks these
			// rules as needed unconditionally.
			inequalities.addAll(buildUsableRuleConstraints(r.getRhs(),
					usableRules, null));
		}

		// eliminate negative Variables
		for (Inequality ineq : inequalities) {
			eliminateNegVariables(ineq.getLhs());
			eliminateNegVariables(ineq.getLhs());
			ineq.removeNegativeExpressions();
		}
		for (Set<Inequality> ineqs : strictInequalities.values()) {
			for (Inequality ineq : ineqs) {
				eliminateNegVariables(ineq.getLhs());
				eliminateNegVariables(ineq.getLhs());
				ineq.removeNegativeExpressions();
			}
		}

		// add all ineqs
		List<Integer> ineqConstraints = new ArrayList<Integer>();
		for (Inequality ineq : inequalities) {
			if (ineq.getType() == Inequality.EQUAL) {
				ineqConstraints.add(generateEqualityConstraint(ineq));
			}
			if (ineq.getType() == Inequality.GREATER) {
				ineqConstraints.add(generateInequalityConstraint(ineq));
			}
			// GREATER_OR_EQUAL has no encoder of its own, so the type is set to EQUAL and then to
			// GREATER to reuse both generators. The type is restored afterwards, and the two
			// results are OR-ed.
			if (ineq.getType() == Inequality.GREATER_OR_EQUAL) {
				ineq.setType(Inequality.EQUAL);
				int equalConstr = generateEqualityConstraint(ineq);
				ineq.setType(Inequality.GREATER);
				int inequalConstr = generateInequalityConstraint(ineq);
				ineq.setType(Inequality.GREATER_OR_EQUAL);
				int equalOrInequalConstr = propVariableCounter++;
				int[] equalOrInequalConstrVars = { equalConstr, inequalConstr };
				constraintGenerator.or(equalOrInequalConstr, new VecInt(
						equalOrInequalConstrVars));
				ineqConstraints.add(equalOrInequalConstr);
			}
		}
		// Conjunction of all weak constraints, fixed to true so that every model satisfies them.
		int allConstraintsTrue = propVariableCounter++;
		constraintGenerator.and(allConstraintsTrue, new VecInt(
				generateIntArray(ineqConstraints)));
		constraintGenerator.gateTrue(allConstraintsTrue);

		// add all strict ineqs

		for (Integer strictFlag : strictInequalities.keySet()) {
			ineqConstraints = new ArrayList<Integer>();
			for (Inequality ineq : strictInequalities.get(strictFlag)) {
				if (ineq.getType() == Inequality.EQUAL) {
					ineqConstraints.add(generateEqualityConstraint(ineq));
				}
				if (ineq.getType() == Inequality.GREATER) {
					ineqConstraints.add(generateInequalityConstraint(ineq));
				}
				if (ineq.getType() == Inequality.GREATER_OR_EQUAL) {
					ineq.setType(Inequality.EQUAL);
					int equalConstr = generateEqualityConstraint(ineq);
					ineq.setType(Inequality.GREATER);
					int inequalConstr = generateInequalityConstraint(ineq);
					ineq.setType(Inequality.GREATER_OR_EQUAL);
					int equalOrInequalConstr = propVariableCounter++;
					int[] equalOrInequalConstrVars = { equalConstr,
							inequalConstr };
					constraintGenerator.or(equalOrInequalConstr, new VecInt(
							equalOrInequalConstrVars));
					ineqConstraints.add(equalOrInequalConstr);
				}
			}
			constraintGenerator.and(strictFlag, new VecInt(
					generateIntArray(ineqConstraints)));
		}

		// At least one pair must be strictly oriented, otherwise the step would remove nothing.
		int oneStrict = propVariableCounter++;
		constraintGenerator.or(oneStrict, new VecInt(
				generateIntArray(strictInequalities.keySet())));
		constraintGenerator.gateTrue(oneStrict);
	}

	/**
	 * Returns weak inequalities for the usable rules reachable from term r. Rules whose left root
	 * matches r's root must satisfy lhs >= rhs, and their right sides are followed with those
	 * rules taken out of the set. For each argument of r, the inequalities found below it are
	 * multiplied on both sides by that argument's coefficient. dependingOn carries the product of
	 * coefficients along the path and ends up in usableRulesDependingOn.
	 */
	private Set<Inequality> buildUsableRuleConstraints(Term r,
			Set<Rule> usableRules, Expression dependingOn)
			throws Exception {
		Set<Inequality> ineqs = new HashSet<Inequality>();
		Set<Rule> obsoleteRules = new HashSet<Rule>();
		Set<Term> recTerms = new HashSet<Term>();
		for (Rule rule : usableRules) {
			if (rule.getLhs().getFunction().equals(r.getFunction())) {
				obsoleteRules.add(rule);
				recTerms.add(rule.getRhs());
				Polynomial u = createLowerBoundForTerm(rule.getLhs());
				Polynomial v = createUpperBoundForTerm(rule.getRhs());
				v.invert();
				Polynomial diff = Polynomial.addPolynomials(u, v);
				ineqs.addAll(Inequality.buildInequalitiesGreaterZero(
						Inequality.GREATER_OR_EQUAL, new Polynomial(diff)));
				Expression depExpression = null;
				// At top level the rule is needed outright (constant 1); deeper down it depends on
				// the path's coefficient product.
				if(dependingOn == null){
					depExpression = new Expression(Expression.CONSTANT_NUMBER, 1);
				}else{
					depExpression = new Expression(dependingOn);
				}
				// A rule met again adds its new dependency to the old one, so it counts as needed
				// if any path needs it.
				if(usableRulesDependingOn.get(rule) == null){
					usableRulesDependingOn.put(rule, depExpression);
				}else{
					Expression sumDepExpression = new Expression(Expression.PLUS, depExpression, usableRulesDependingOn.get(rule));
					usableRulesDependingOn.put(rule, sumDepExpression);
				}
			}

		}
		// Matched rules are dropped before recursing, so every right-side recursion works on a
		// smaller rule set and the argument recursion on a smaller term, which bounds the descent.
		Set<Rule> newUsableRules = new HashSet<Rule>(usableRules);
		newUsableRules.removeAll(obsoleteRules);
		for (Term recTerm : recTerms) {
			ineqs.addAll(buildUsableRuleConstraints(recTerm, newUsableRules, dependingOn));
		}
		// For a linear polynomial the sum for position i is the coefficient of x_i plus 0; for
		// f(x,y) with coefficients c1 and c2, the first argument is weighted by c1 + 0.
		if ((r.getSubterms() != null) && (r.getSubterms().size() > 0)) {
			Polynomial fPoly = coefficientVariables.get(r.getFunction());
			for (int i = 1; i <= fPoly.getNumVariables(); i++) {
				Expression sumExpr = new Expression(Expression.CONSTANT_NUMBER, 0);
				for (List<Integer> exps : fPoly.getCoefficients().keySet()) {
					if (exps.contains(i)) {
						Expression newVarExp = new Expression(
								fPoly.getCoefficient(exps));
						sumExpr = new Expression(Expression.PLUS,
								newVarExp, sumExpr);
					}
				}
				// Dependencies multiply along nested arguments: a rule under the second argument
				// of g, inside the first argument of f, depends on g's second coefficient times
				// f's first.
				Expression newDep = null;
				if(dependingOn == null){
					newDep = new Expression(sumExpr);
				}else{
					newDep = new Expression(Expression.TIMES,new Expression(sumExpr), new Expression(dependingOn));
				}
				Set<Inequality> subTermIneqs = buildUsableRuleConstraints(
						r.getSubterms().get(i - 1), newUsableRules, newDep);
				// Scaling both sides by the coefficient leaves the inequality in force when the
				// coefficient is positive and turns it into 0 >= 0 when it is zero, so rules under
				// ignored arguments impose nothing.
				for (Inequality subTermIneq : subTermIneqs) {
					subTermIneq.setLhs(new Expression(Expression.TIMES,
							new Expression(sumExpr), subTermIneq.getLhs()));
					subTermIneq.setRhs(new Expression(Expression.TIMES,
							new Expression(sumExpr), subTermIneq.getRhs()));
				}
				ineqs.addAll(subTermIneqs);
			}
			return ineqs;
		}

		return ineqs;
	}

	/**
	 * Allocates RANGE consecutive propositional variables for each integer variable from 1 to
	 * variableCounter - 1. With three variables and the counter at 1, they get 1-3, 4-6 and 7-9.
	 */
	private void initializeVariableMapping() {
		for (int i = 1; i < variableCounter; i++) {
			List<Integer> propVars = new ArrayList<Integer>();
			for (int j = 0; j < RANGE; j++) {
				propVars.add(propVariableCounter++);
			}
			diophantineToPropVariableMapping.put(i, propVars);
		}
	}

	/**
	 * Creates one linear polynomial with a fresh coefficient variable per monomial for every
	 * function symbol of the rewrite system and the pairs; the map is keyed by name alone.
	 */
	private void initializePolynomials(DependencyPairProblem prob) {
		Set<Pair<String, Integer>> allFunctionsWithArity = new HashSet<Pair<String, Integer>>();
		allFunctionsWithArity.addAll(prob.getRewriteSystem()
				.getAllFunctionSymbolsWithArity());
		for (Rule r : prob.getDependencyPairs()) {
			allFunctionsWithArity.addAll(r.getAllFunctionSymbolsWithArity());
		}
		for (Pair<String, Integer> function : allFunctionsWithArity) {
			int numMonomials = -1;
			numMonomials = function.getSecond() + 1;
			Polynomial poly = new Polynomial(DEGREE, function.getSecond());
			for (int i = 0; i < numMonomials; i++) {
				Expression coeff = null;
				// The constant monomial gets a negative index, which eliminateNegVariables at once
				// turns into the variable minus NEG_RANGE. Constants therefore range over -2..5
				// while argument coefficients stay in 0..7. With the counter at 4, a binary symbol
				// gets constant v4 - 2 and coefficients v5 and v6.
				if(i == 0){
					coeff = new Expression(Expression.VARIABLE, (-1*(variableCounter++)));	
				} else {
				
					coeff = new Expression(Expression.VARIABLE, (variableCounter++));
				}
				eliminateNegVariables(coeff);
				List<Integer> exponents = new ArrayList<Integer>();
				// The exponent list [i] names the monomial: [0] is the constant and [i] for i >= 1
				// is the i-th argument; a constant symbol has only [0].
				if (function.getSecond() == 0) {
					exponents.add(0);
				}
				if (function.getSecond() != 0) {
					exponents.add(i);
				}
				Integer[] exponentArray = new Integer[exponents.size()];
				exponents.toArray(exponentArray);
				poly.setCoefficient(coeff, exponentArray);
				poly.toString();
			}
			coefficientVariables.put(function.getFirst(), poly);
		}

	}

	/**
	 * Builds a lower bound for t by substituting the arguments' lower bounds into the polynomial
	 * of t's root. It then replaces the resulting constant with a fresh negative-index variable
	 * ranging over -2..5. A forced if-then-else sets that variable to 0 when every non-constant
	 * coefficient is zero and the constant is negative, and to the original constant otherwise.
	 */
	private Polynomial createLowerBoundForTerm(Term t) throws Exception {
		// A variable is bounded by itself: the polynomial 1·x over that variable's name.
		if (t.isVariable()) {
			Polynomial poly = new Polynomial(DEGREE, 1, new String[] { t
					.getFunction() });
			poly.setCoefficient(new Expression(Expression.CONSTANT_NUMBER, 1),
					1);
			return poly;
		}
		Polynomial p1 = null;
		Expression conP1 = null;
		Expression newConstantExp = null;
		p1 = new Polynomial(
				coefficientVariables.get(t.getFunction()));
		if ((t.getSubterms() != null) && (t.getSubterms().size() > 0)) {
			List<Polynomial> subtermPolys = new ArrayList<Polynomial>();
			for (int i = 0; i < t.getSubterms().size(); i++) {
				subtermPolys.add(createLowerBoundForTerm(t.getSubterms()
						.get(i)));
			}
			try {
				p1 = p1.applyArgs(subtermPolys);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// conP1 keeps the constant from before the replacement; the constraints below tie the
			// fresh variable to it.
			conP1 = p1.getCoefficient(0);
			p1.removeConstant();
			Integer newConstant = -1 * (variableCounter++);
			termVariablesLow.put(t, newConstant);
			newConstantExp = new Expression(Expression.VARIABLE, newConstant);
			p1.setConstant(newConstantExp);
		} else {
			p1 = new Polynomial(coefficientVariables
					.get(t.getFunction()));
			conP1 = p1.getCoefficient(0);
			if(conP1.getType() == Expression.CONSTANT_NUMBER){
				System.out.println("no do"+p1.getCoefficient(0));
			}
			p1.removeConstant();
			Integer newConstant = -1 * (variableCounter++);
			termVariablesLow.put(t, newConstant);
			newConstantExp = new Expression(Expression.VARIABLE, newConstant);
			p1.setConstant(newConstantExp);
		}

		// True exactly when every non-constant coefficient of the bound is zero, that is, when the
		// bound is just a constant.
		Polynomial nConP1 = new Polynomial(p1);
		nConP1.removeConstant();
		Set<Inequality> nConP1ZeroIneqs = Inequality.buildInequalitiesGreaterZero(
				Inequality.EQUAL, new Polynomial(nConP1)); 
		List<Integer> nConP1ZeroVars = new ArrayList<Integer>();
		for(Inequality ineq:nConP1ZeroIneqs){
			nConP1ZeroVars.add(generateEqualityConstraint(ineq));
		}
		int nConP1Zero = propVariableCounter++;
		constraintGenerator.and(nConP1Zero, new VecInt(
				generateIntArray(nConP1ZeroVars)));
		
		// Encodes 0 > conP1 after shifting negative-index variables; with conP1 = v - 2 and v = 1
		// this holds.
		Inequality conP1SmallerZeroIneq = new Inequality(
				Inequality.GREATER, new Expression(Expression.CONSTANT_NUMBER, 0), new Expression(
						conP1));
		eliminateNegVariables(conP1SmallerZeroIneq);
		conP1SmallerZeroIneq.removeNegativeExpressions();
		int conP1SmallerZero = generateInequalityConstraint(conP1SmallerZeroIneq);
		int nConP1ZeroAndconP1SmallerZero = propVariableCounter++;
		constraintGenerator.and(nConP1ZeroAndconP1SmallerZero, nConP1Zero, conP1SmallerZero);

		Inequality newConstantExpZeroIneq = new Inequality(
				Inequality.EQUAL, new Expression(Expression.CONSTANT_NUMBER, 0), new Expression(
						newConstantExp));
		eliminateNegVariables(newConstantExpZeroIneq);
		newConstantExpZeroIneq.removeNegativeExpressions();
		int newConstantExpZero = generateEqualityConstraint(newConstantExpZeroIneq);

		Inequality newConstantConP1Ineq = new Inequality(
				Inequality.EQUAL, new Expression(newConstantExp),
				new Expression(conP1));
		eliminateNegVariables(newConstantConP1Ineq);
		newConstantConP1Ineq.removeNegativeExpressions();
		int newConstantConP1 = generateEqualityConstraint(newConstantConP1Ineq);

		// If the bound is a constant below zero, the fresh constant is 0; otherwise it equals
		// conP1. A constant -2 with all other coefficients 0 gives 0, while -2 next to 3x stays
		// -2.
		int impl = propVariableCounter++;
		constraintGenerator.ite(impl, nConP1ZeroAndconP1SmallerZero,
				newConstantExpZero, newConstantConP1);
		constraintGenerator.gateTrue(impl);
		return p1;
	}

	/**
	 * Upper-bound counterpart of createLowerBoundForTerm. Here the fresh constant has a positive
	 * index and ranges over 0..7, and two forced clauses make it max(0, conP1): -1 becomes 0 and 4
	 * stays 4.
	 */
	private Polynomial createUpperBoundForTerm(Term t) throws Exception {
		if (t.isVariable()) {
			Polynomial poly = new Polynomial(DEGREE, 1, new String[] { t
					.getFunction() });
			poly.setCoefficient(new Expression(Expression.CONSTANT_NUMBER, 1),
					1);
			return poly;
		}
		Polynomial p1 = null;
		Expression conP1 = null;
		Expression newConstantExp = null;

		p1 = new Polynomial(
				coefficientVariables.get(t.getFunction()));
		if ((t.getSubterms() != null) && (t.getSubterms().size() > 0)) {
			List<Polynomial> subtermPolys = new ArrayList<Polynomial>();
			for (int i = 0; i < t.getSubterms().size(); i++) {
				subtermPolys.add(createUpperBoundForTerm(t.getSubterms()
						.get(i)));
			}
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
			p1 = new Polynomial(coefficientVariables
					.get(t.getFunction()));
			conP1 = p1.getCoefficient(0);
			p1.removeConstant();
			Integer newConstant = variableCounter++;
			termVariablesHigh.put(t, newConstant);
			newConstantExp = new Expression(Expression.VARIABLE, newConstant);
			p1.setConstant(newConstantExp);
		}

		Polynomial nConP1 = new Polynomial(p1);
		nConP1.removeConstant();

		Inequality conP1SmallerZeroIneq = new Inequality(
				Inequality.GREATER, new Expression(Expression.CONSTANT_NUMBER, 0), new Expression(
						conP1));
		eliminateNegVariables(conP1SmallerZeroIneq);
		conP1SmallerZeroIneq.removeNegativeExpressions();
		int conP1SmallerZero = generateInequalityConstraint(conP1SmallerZeroIneq);

		Inequality newConstantExpZeroIneq = new Inequality(
				Inequality.EQUAL, new Expression(Expression.CONSTANT_NUMBER, 0), new Expression(
						newConstantExp));
		eliminateNegVariables(newConstantExpZeroIneq);
		newConstantExpZeroIneq.removeNegativeExpressions();
		int newConstantExpZero = generateEqualityConstraint(newConstantExpZeroIneq);

		// First clause: conP1 < 0 implies the fresh constant is zero.
		int nConP1SmallerZero = propVariableCounter++;
		constraintGenerator.not(nConP1SmallerZero, conP1SmallerZero);
		int impl1 = propVariableCounter++;
		int[] impl1Vars = { nConP1SmallerZero, newConstantExpZero };
		constraintGenerator.or(impl1, new VecInt(impl1Vars));
		constraintGenerator.gateTrue(impl1);

		Inequality newConstantConP1Ineq = new Inequality(
				Inequality.EQUAL, new Expression(newConstantExp),
				new Expression(conP1));
		eliminateNegVariables(newConstantConP1Ineq);
		newConstantConP1Ineq.removeNegativeExpressions();
		int newConstantConP1 = generateEqualityConstraint(newConstantConP1Ineq);
		// Second clause: unless conP1 < 0, the fresh constant equals conP1.
		int impl2 = propVariableCounter++;
		int[] impl2Vars = { conP1SmallerZero, newConstantConP1 };
		constraintGenerator.or(impl2, new VecInt(impl2Vars));
		constraintGenerator.gateTrue(impl2);
		return p1;
	}

	
	// a variable with negative index is rewritten as (variable - NEG_RANGE)
	private void eliminateNegVariables(Expression exp){
		// Rewrites the node in place, so every Expression that holds it sees the change. A second
		// call finds no negative index in the rewritten node and leaves it as is; VARIABLE(-5)
		// becomes 5 + (-1 * 2).
		if(exp.getType() == Expression.VARIABLE && exp.getValue() < 0){
			int value = Math.abs(exp.getValue());
			exp.setType(Expression.PLUS);
			exp.setArg1(new Expression(Expression.VARIABLE, value));
			Expression minusExp = new Expression(Expression.TIMES, new Expression(Expression.CONSTANT_NUMBER, -1), new Expression(Expression.CONSTANT_NUMBER, NEG_RANGE));
			exp.setArg2(minusExp);
		}else{
			if(exp.getArg1() != null){
				eliminateNegVariables(exp.getArg1());
			}
			if(exp.getArg2() != null){
				eliminateNegVariables(exp.getArg2());
			}
		}	
	}
	
	/**
	 * Applies the rewrite to both sides of an inequality.
	 */
	private void eliminateNegVariables(Inequality ineq){
		eliminateNegVariables(ineq.getLhs());
		eliminateNegVariables(ineq.getRhs());
	}
	
	/**
	 * Returns a variable that is true exactly when both sides, read as bit vectors, are equal, and
	 * rejects any type other than EQUAL. Vectors are aligned at the least significant end, and the
	 * extra leading bits of the longer side must all be false. For lhs [a1,a0] and rhs [b2,b1,b0],
	 * the result is not b2, b1 iff a1, and b0 iff a0, AND-ed.
	 */
	public int generateEqualityConstraint(Inequality equality) throws Exception {
		if (equality.getType() != Inequality.EQUAL) {
			throw new Exception("Unsupported Inequality Type: "
					+ equality.getType());
		}
		List<Integer> lhsTuple = generateResultTuple(equality.getLhs());
		List<Integer> rhsTuple = generateResultTuple(equality.getRhs());
		List<Integer> eqVars = new ArrayList<Integer>();
		if (lhsTuple.size() < rhsTuple.size()) {
			int dif = rhsTuple.size() - lhsTuple.size();
			for (int i = 0; i < rhsTuple.size(); i++) {
				if (i < dif) {
					int negVar = propVariableCounter++;
					constraintGenerator.not(negVar, rhsTuple.get(i));
					eqVars.add(negVar);
				} else {
					int eqVar = propVariableCounter++;
					int[] lhsRhsVarAtI = { rhsTuple.get(i),
							lhsTuple.get(i - dif) };
					constraintGenerator.iff(eqVar, new VecInt(lhsRhsVarAtI));
					eqVars.add(eqVar);
				}
			}
		} else if (rhsTuple.size() < lhsTuple.size()) {
			int dif = lhsTuple.size() - rhsTuple.size();
			for (int i = 0; i < lhsTuple.size(); i++) {
				if (i < dif) {
					int negVar = propVariableCounter++;
					constraintGenerator.not(negVar, lhsTuple.get(i));
					eqVars.add(negVar);
				} else {
					int eqVar = propVariableCounter++;
					int[] lhsRhsVarAtI = { lhsTuple.get(i),
							rhsTuple.get(i - dif) };
					constraintGenerator.iff(eqVar, new VecInt(lhsRhsVarAtI));
					eqVars.add(eqVar);
				}
			}
		} else {
			for (int i = 0; i < lhsTuple.size(); i++) {
				int eqVar = propVariableCounter++;
				int[] lhsRhsVarAtI = { lhsTuple.get(i), rhsTuple.get(i) };
				constraintGenerator.iff(eqVar, new VecInt(lhsRhsVarAtI));
				eqVars.add(eqVar);
			}
		}
		int eqConstraintVar = propVariableCounter++;
		constraintGenerator.and(eqConstraintVar, new VecInt(
				generateIntArray(eqVars)));
		return eqConstraintVar;
	}

	/**
	 * Returns a variable that is true exactly when lhs > rhs, and accepts only GREATER. The
	 * shorter vector is first padded with leading false bits so that both sides align by weight.
	 */
	public int generateInequalityConstraint(Inequality ineq) throws Exception {
		if (ineq.getType() != Inequality.GREATER) {
			throw new Exception("Unsupported Inequality Type: "
					+ ineq.getType());
		}
		List<Integer> lhsTuple = generateResultTuple(ineq.getLhs());
		List<Integer> rhsTuple = generateResultTuple(ineq.getRhs());
		while (lhsTuple.size() < rhsTuple.size()) {
			int newVar = propVariableCounter++;
			constraintGenerator.gateFalse(newVar);
			lhsTuple.add(0, newVar);
		}
		while (rhsTuple.size() < lhsTuple.size()) {
			int newVar = propVariableCounter++;
			constraintGenerator.gateFalse(newVar);
			rhsTuple.add(0, newVar);
		}
		return generateInequalityFromVars(lhsTuple, rhsTuple);
	}

	/**
	 * Compares two equal-length most-significant-first vectors. vars1 > vars2 holds when its first
	 * bit is 1 against 0, or when the first bits are equal and the rest is greater. For [1,0]
	 * against [0,1], the first bits decide and the result is true.
	 */
	private int generateInequalityFromVars(List<Integer> vars1,
			List<Integer> vars2) throws Exception {
		if (vars1.size() != vars2.size()) {
			throw new Exception(
					"Comparison of variable lists having different lengths!");
		}
		// Empty vectors are equal, so "greater" is false.
		if (vars1.size() == 0) {
			int falseVar = propVariableCounter++;
			constraintGenerator.gateFalse(falseVar);
			return falseVar;
		}
		// With one bit, "greater" holds only for 1 against 0.
		if (vars1.size() == 1) {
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

		// recursive call
		List<Integer> restVars1 = new ArrayList<Integer>(vars1);
		restVars1.remove(0);
		List<Integer> restVars2 = new ArrayList<Integer>(vars2);
		restVars2.remove(0);
		int restSmaller = generateInequalityFromVars(restVars1, restVars2);

		int firstEqual = propVariableCounter++;
		int[] firstEls = { vars1.get(0), vars2.get(0) };
		constraintGenerator.iff(firstEqual, new VecInt(firstEls));
		int firstEqAndRestSmaller = propVariableCounter++;
		constraintGenerator.and(firstEqAndRestSmaller, firstEqual, restSmaller);

		// final condition
		int returnVar = propVariableCounter++;
		int[] returnVars = { firstEqAndRestSmaller, firstSmaller };
		constraintGenerator.or(returnVar, new VecInt(returnVars));

		return returnVar;
	}

	/**
	 * Turns an expression into a most-significant-first bit vector and adds the gates that define
	 * it. Constants become fixed bits, variables their RANGE bits, and PLUS and TIMES the adder
	 * and multiplier outputs. Other types, and constants of zero or less, give an empty vector.
	 */
	public List<Integer> generateResultTuple(Expression expr) throws Exception {
		List<Integer> result = new ArrayList<Integer>();		
		// For 5: 5 mod 2 is 1, giving a true bit and value 4; 4 mod 4 is 0, giving a false bit; 4
		// mod 8 is 4, giving a true bit and value 0. Bits are prepended, so the result is [T,F,T].
		if(expr.getType() == Expression.CONSTANT_NUMBER){
			int value = expr.getValue();
			int exp = 1;
			while(value > 0){
				if(value % Math.pow(2, exp) != 0){
					int newVar = propVariableCounter++;
					constraintGenerator.gateTrue(newVar);
					result.add(0, newVar);
					value -= Math.pow(2, exp-1);
					exp++;
				}else{
					int newVar = propVariableCounter++;
					constraintGenerator.gateFalse(newVar);
					result.add(0, newVar);
					exp++;
				}
			}
			return result;
		}
		if(expr.getType() == Expression.VARIABLE){
			if(expr.getValue() < 0){
				// The rewritten node is a sum now and is handled as one.
				eliminateNegVariables(expr);
				return generateResultTuple(expr);
			}
			// Variables first seen here, such as fresh bound constants, get their RANGE bits now,
			// and each integer variable keeps that one vector for the whole encoding.
			if(diophantineToPropVariableMapping.get(expr.getValue()) == null){
				List<Integer> newPropVars = new ArrayList<Integer>();
				for(int i = 0; i < RANGE; i++){
					newPropVars.add(propVariableCounter++);
				}
				diophantineToPropVariableMapping.put(expr.getValue(), newPropVars);
			}
			// A copy is returned because addTuples prepends padding bits to its arguments, which
			// would otherwise change the stored mapping.
			result = new ArrayList<Integer>(diophantineToPropVariableMapping.get(expr.getValue()));
		}else if (expr.getType() == Expression.PLUS) {
			List<Integer> arg1 = generateResultTuple(expr.getArg1());
			List<Integer> arg2 = generateResultTuple(expr.getArg2());
			result = addTuples(arg1, arg2);
		} else if (expr.getType() == Expression.TIMES) {
			List<Integer> arg1 = generateResultTuple(expr.getArg1());
			List<Integer> arg2 = generateResultTuple(expr.getArg2());
			result = multiplyTuples(arg1, arg2);
		}

		return result;
	}
	
	/**
	 * Ripple-carry adder on most-significant-first vectors. Both inputs are padded in place with
	 * leading false bits, and the result is one bit longer than the padded inputs, with the carry
	 * out as its first bit.
	 */
	private List<Integer> addTuples(List<Integer> t1, List<Integer> t2)
			throws Exception {
		List<Integer> result = new ArrayList<Integer>();
		while (t1.size() < t2.size()) {
			int cons = propVariableCounter++;
			constraintGenerator.gateFalse(cons);
			t1.add(0, cons);
		}
		while (t2.size() < t1.size()) {
			int cons = propVariableCounter++;
			constraintGenerator.gateFalse(cons);
			t2.add(0, cons);
		}
		if (t1.size() == 0) {
			return result;
		}
		// One-bit case: the result is [a AND b, a XOR b], with the XOR written as (NOT a) iff b.
		if (t1.size() == 1) {
			int i1 = propVariableCounter++;
			constraintGenerator.and(i1, t1.get(0), t2.get(0));
			int notT1Var = propVariableCounter++;
			constraintGenerator.not(notT1Var, t1.get(0));
			int i2 = propVariableCounter++;
			int[] iffVars = { notT1Var, t2.get(0) };
			constraintGenerator.iff(i2, new VecInt(iffVars));
			result.add(i1);
			result.add(i2);
			return result;
		}
		// The tails are added first; the head of that sum is the carry into the top position and
		// the rest are the lower sum bits.
		List<Integer> subList1 = new ArrayList<Integer>(t1);
		subList1.remove(0);
		List<Integer> subList2 = new ArrayList<Integer>(t2);
		subList2.remove(0);
		List<Integer> recResult = addTuples(subList1, subList2);
		int rec1 = recResult.get(0);
		recResult.remove(0);
		result.addAll(recResult);
		// The top sum bit is t2_0 XOR t1_0 XOR carry, built from two iff gates that each have one
		// negated input. For [1,1] + [0,1], the tails give [1,0], so the carry is 1 and the top
		// bit is 1 XOR 0 XOR 1 = 0.
		int xorRec1_t10 = propVariableCounter++;
		int notRec1 = propVariableCounter++;
		constraintGenerator.not(notRec1, rec1);
		int[] xorRec1_t10Array = { notRec1, t1.get(0) };
		constraintGenerator.iff(xorRec1_t10, new VecInt(xorRec1_t10Array));
		int notT2_0 = propVariableCounter++;
		constraintGenerator.not(notT2_0, t2.get(0));
		int b1or3 = propVariableCounter++;
		int[] b1or3Array = { notT2_0, xorRec1_t10 };
		constraintGenerator.iff(b1or3, new VecInt(b1or3Array));
		result.add(0, b1or3);

		// The new carry out is the majority of the carry, t1_0 and t2_0. In the example it is 1,
		// giving [1,0,0], which is 3 + 1 = 4.
		int rec1Andt1_0 = propVariableCounter++;
		constraintGenerator.and(rec1Andt1_0, rec1, t1.get(0));
		int rec1Andt2_0 = propVariableCounter++;
		constraintGenerator.and(rec1Andt2_0, rec1, t2.get(0));
		int t1_0Andt2_0 = propVariableCounter++;
		constraintGenerator.and(t1_0Andt2_0, t1.get(0), t2.get(0));
		int b2or3 = propVariableCounter++;
		int[] b2or3Array = { rec1Andt1_0, rec1Andt2_0, t1_0Andt2_0 };
		constraintGenerator.or(b2or3, new VecInt(b2or3Array));
		result.add(0, b2or3);
		return result;

	}

	/**
	 * Shift-and-add multiplier on most-significant-first vectors; an empty input, meaning a value
	 * of zero, gives an empty product.
	 */
	private List<Integer> multiplyTuples(List<Integer> t1, List<Integer> t2)
			throws Exception {
		List<Integer> result = new ArrayList<Integer>();
		if ((t1.size() == 0) || (t2.size() == 0)) {
			return result;
		}
		// A one-bit multiplier masks each bit of t1 with that bit.
		if (t2.size() == 1) {
			for (Integer i : t1) {
				int t1IAndt20 = propVariableCounter++;
				constraintGenerator.and(t1IAndt20, i, t2.get(0));
				result.add(t1IAndt20);
			}
			return result;
		}

		// The product with t2 minus its top bit is computed recursively. The top bit's partial
		// product is shifted by appending t2.size() - 1 false bits and then added. For [a1,a0]
		// times [b1,b0], [a1 AND b0, a0 AND b0] is added to [a1 AND b1, a0 AND b1, 0].
		List<Integer> t1RecCallList = new ArrayList<Integer>(t1);
		List<Integer> t2RecCallList = new ArrayList<Integer>(t2);
		t2RecCallList.remove(0);
		List<Integer> recList = multiplyTuples(t1RecCallList, t2RecCallList);

		List<Integer> mulList = new ArrayList<Integer>();
		for (Integer i : t1) {
			int t1IAndt20 = propVariableCounter++;
			constraintGenerator.and(t1IAndt20, i, t2.get(0));
			mulList.add(t1IAndt20);
		}
		for (int i = 1; i < t2.size(); i++) {
			int cons = propVariableCounter++;
			constraintGenerator.gateFalse(cons);
			mulList.add(cons);
		}
		result = addTuples(mulList, recList);
		return result;
	}

	/**
	 * Copies the collection into an int array in iteration order for VecInt.
	 */
	private int[] generateIntArray(Collection<Integer> list) {
		int[] array = new int[list.size()];
		int counter = 0;
		for (Integer i : list) {
			array[counter] = i;
			counter++;
		}
		return array;
	}

	/**
	 * Stops the drain threads and the solver process, then deletes the three temporary files of
	 * this run. Exceptions while stopping are ignored, which covers calls made before the threads
	 * exist.
	 */
	public void freeResources() {
		try {
			errorConsumer.stop();
			outputConsumer.stop();
		} catch (Exception e) {

		}
		if (proc != null) {
			proc.destroy();
		}
		
		(new File(tmpPath + TMP_PREPARATION_FILE+"_"+execTimeFlag+TMP_FILE_EXTENSION)).delete();
		(new File(tmpPath + TMP_INPUT_FILE+"_"+execTimeFlag+TMP_FILE_EXTENSION)).delete();
		(new File(tmpPath + TMP_OUTPUT_FILE+"_"+execTimeFlag+TMP_FILE_EXTENSION)).delete();
	}


	/**
	 * Reads a child process stream to its end and discards every line, so that the process never
	 * blocks while writing output.
	 */
	class OutputConsumerThreadSM implements Runnable {
		InputStream is = null;

		public OutputConsumerThreadSM(InputStream is) {
			this.is = is;
		}

		public void run() {
			String line;
			try {
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				while ((line = br.readLine()) != null) {

				}
			} catch (IOException ioe) {
			}
		}
	}
	
	/**
	 * Formats a decoded polynomial such as "f(x,y): 2x - 1" and expects every coefficient to be a
	 * CONSTANT_NUMBER already. Variables are named x, y and z for up to three arguments and x1, x2
	 * and so on beyond that; exponent entry j prints the j-th name.
	 */
	private String preparePolyForOutput(String function, Polynomial poly){
		StringBuffer buffer = new StringBuffer();
		List<String> variableList = new ArrayList<String>();
		switch(poly.getNumVariables()){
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
				for(int i = 1; i <= poly.getNumVariables(); i++){
					variableList.add("x"+i);  
				}
				break;
		}
		buffer.append(function);
		if(variableList.size() != 0){
			buffer.append("(");
			buffer.append(variableList.get(0));
			if(variableList.size() > 1){
				for(int i = 1; i< variableList.size(); i++){
					buffer.append(",");
					buffer.append(variableList.get(i));	
				}
			}
			buffer.append(")");			
		}
		buffer.append(": ");
		List<List<Integer>> exponents = new ArrayList<List<Integer>>(poly.getCoefficients().keySet());
		Collections.sort(exponents, new ExponentOrderSM());
		Collections.reverse(exponents);
		int k = 0;
		// first printed term, written without a leading sign
		for(k = 0; k < exponents.size(); k++){
			// Zero non-constant terms are skipped and a coefficient of 1 is not printed; the
			// constant comes last and is printed even when it is 0. For f with 0·x2, 2·x1 and
			// constant -1, [2] is skipped and [1] prints "2x".
			int coeff = poly.getCoefficient(exponents.get(k)).getValue();
			if(exponents.get(k).size() == 1 && exponents.get(k).get(0) == 0){
				buffer.append(coeff);
				break;
			}else{
				if(coeff == 0){
					continue;
				}
				if(coeff != 1){
					buffer.append(coeff);
				}
				List<Integer> exps = new ArrayList<Integer>(exponents.get(k));
				Collections.sort(exps);
				for(Integer j:exps){
					buffer.append(variableList.get(j-1));  
				}
				break;
			}
		}
		// Continues after the term just printed; later terms get " + " or " - " before their
		// absolute value, so the example ends as "f(x,y): 2x - 1".
		k++;
		for(int i = k; i < exponents.size();i++){
			int coeff = poly.getCoefficient(exponents.get(i)).getValue();
			if(coeff == 0){
				continue;
			}
			if(coeff < 0){
				buffer.append(" - ");
				coeff = Math.abs(coeff);
			}else{
				buffer.append(" + ");
			}
			if(!(exponents.get(i).size() == 1 && exponents.get(i).get(0) == 0)){
				if(coeff != 1){
					buffer.append(coeff);		
				}
				List<Integer> exps = new ArrayList<Integer>(exponents.get(i));
				Collections.sort(exps);
				for(Integer j:exps){
					buffer.append(variableList.get(j-1));  		
				}						
			}else{
				buffer.append(coeff);						
			}
		}

		return buffer.toString();
	}

	public boolean isComplete() {
		return true;
	}
	
	/**
	 * Evaluates a dependency expression on the model. Variables decode as unsigned numbers without
	 * the NEG_RANGE shift, which fits because dependency expressions hold only argument
	 * coefficients and the constants 0 and 1. Any other type yields -1.
	 */
	private int evaluateExpression(Expression e, Set<Integer> positiveLiterals){
		if(e.getType() == Expression.CONSTANT_NUMBER){
			return e.getValue();
		}
		if(e.getType() == Expression.VARIABLE){
			return computeDecimal(diophantineToPropVariableMapping.get(e.getValue()), positiveLiterals);
		}
		if(e.getType() == Expression.PLUS){
			return evaluateExpression(e.getArg1(), positiveLiterals) + evaluateExpression(e.getArg2(), positiveLiterals);
		}
		if(e.getType() == Expression.TIMES){
			return evaluateExpression(e.getArg1(), positiveLiterals) * evaluateExpression(e.getArg2(), positiveLiterals);
		}
		return -1;
	}
	
}
