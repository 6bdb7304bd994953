package pelnetra.custom.datastructures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.Bag;
import org.apache.commons.collections.bag.HashBag;

//ATTENTION: THIS CLASS IS MUTABLE!!!!
public class Polynomial {
	//types of polynomials
	public static final int LINEAR = 1;
	public static final int SIMPLE_MIXED = 2;
	public static final int OTHER = 3;

	/**
	 * Shared static counter: every constructor that generates names takes fresh ones from it, e.g.
	 * x1, x2, and so on, across all instances.
	 */
	public static int newVariableCounter = 1;

	private int type = -1;
	private int numVariables = -1;
	private String variables[] = null;
	/**
	 * This map contains all coefficients for the variables and the constant
	 * value. The list of integers for the value of a variable x is just [x].
	 * Example: 3x_1x_2 + 2x_3 + 7 is represented as {{1,2} -> 3, {3} -> 2, {0} -> 7}
	 */
	Map<List<Integer>, Expression> coefficients = null;

	public Polynomial(Polynomial poly) {
		this.type = poly.getType();
		this.numVariables = poly.getNumVariables();
		if (poly.variables != null) {
			this.variables = new String[poly.variables.length];
			System.arraycopy(poly.variables, 0, this.variables, 0, poly.variables.length);
		}
		if (poly.getCoefficients() != null) {
			this.coefficients = new HashMap<List<Integer>, Expression>();
			for (List<Integer> exponents : poly.coefficients.keySet()) {
				List<Integer> copiedExponents = new ArrayList<Integer>(exponents);
				this.coefficients.put(copiedExponents, new Expression(poly.coefficients.get(exponents)));
			}
		}

	}

	public Polynomial(int type, int numVariables,
			Map<List<Integer>, Expression> coefficients) {
		super();
		this.type = type;
		this.numVariables = numVariables;
		this.coefficients = coefficients;
		this.variables = new String[numVariables];
		for (int i = 0; i < this.variables.length; i++) {
			this.variables[i] = "x" + newVariableCounter++;
		}
	}

	public Polynomial(int type, int numVariables) {
		super();
		this.type = type;
		this.numVariables = numVariables;
		this.coefficients = new HashMap<List<Integer>, Expression>();
		this.variables = new String[numVariables];
		for (int i = 0; i < this.variables.length; i++) {
			this.variables[i] = "x" + newVariableCounter++;
		}
	}

	public Polynomial(int type, int numVariables, String[] variables,
			Map<List<Integer>, Expression> coefficients) {

		this.coefficients = coefficients;
		this.numVariables = numVariables;
		this.type = type;
		this.variables = variables;
	}

	public Polynomial(int type, int numVariables, String[] variables) {
		super();
		this.numVariables = numVariables;
		this.type = type;
		this.variables = variables;
		this.coefficients = new HashMap<List<Integer>, Expression>();
	}

	public Bag getMonomialWithoutCoeff(List<Integer> exps) {
		Bag vars = new HashBag();
		// The exponent list [0] stands for the constant monomial and maps to an empty bag.
		if (exps.size() == 1 && exps.get(0) == 0) {
			return new HashBag();
		}
		for (Integer i : exps) {
			// Exponent values are 1-based indices into variables, so 0 and out-of-range values are
			// not allowed here.
			vars.add(variables[i - 1]);
		}
		return vars;
	}

	public Map<Bag, Expression> getAllMonomials() {
		Map<Bag, Expression> monomials = new HashMap<Bag, Expression>();

		for (List<Integer> exps : this.getCoefficients().keySet()) {
			monomials.put(this.getMonomialWithoutCoeff(exps), this.coefficients.get(exps));
		}
		return monomials;
	}

	/**
	 * Retrieves the list of exponents for a given monomial consisting only of
	 * variables by comparing the bag of variables of each monomial to the input
	 * bag of variables
	 */
	public List<Integer> getExps(Bag vars) {
		// Returns a copy of the first key whose variable multiset matches, or null when none does.
		// Key order is that of a HashMap.
		for (List<Integer> exps : coefficients.keySet()) {
			if (vars.equals(this.getMonomialWithoutCoeff(exps))) {
				//FIXME rather do a deep copy?
				return new ArrayList<Integer>(exps);
			}
		}
		return null;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getNumVariables() {
		return numVariables;
	}

	public void setNumVariables(int numVariables) {
		this.numVariables = numVariables;
	}

	public Map<List<Integer>, Expression> getCoefficients() {
		return coefficients;
	}

	public void setCoefficients(Map<List<Integer>, Expression> coefficients) {
		this.coefficients = coefficients;
	}

	public void setCoefficient(Expression expr, Integer... exponents) {
		List<Integer> exps = new ArrayList<Integer>();
		for (Integer i : exponents) {
			exps.add(i);
		}
		coefficients.put(exps, expr);
	}

	public void setCoefficient(Expression expr, List<Integer> exponents) {
		coefficients.put(exponents, expr);
	}

	public Expression getCoefficient(Integer... exponents) {
		return coefficients.get(Arrays.asList(exponents));
	}

	public Expression getCoefficient(List<Integer> exponents) {
		return coefficients.get(exponents);
	}

	public String[] getVariables() {
		return variables;
	}

	public void setVariables(String[] variables) {
		this.variables = variables;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash and equality use variable names as well as coefficients, so the same terms over
		// differently named variables are not equal.
		result = prime * result + ((coefficients == null) ? 0 : coefficients.hashCode());
		result = prime * result + numVariables;
		result = prime * result + type;
		result = prime * result + Arrays.hashCode(variables);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Polynomial other = (Polynomial) obj;
		if (coefficients == null) {
			if (other.coefficients != null)
				return false;
		} else if (!coefficients.equals(other.coefficients))
			return false;
		if (numVariables != other.numVariables)
			return false;
		if (type != other.type)
			return false;
		if (!Arrays.equals(variables, other.variables))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		if (this.coefficients != null && this.coefficients.size() >= 1) {
			//insert the constant value at the beginning
			Expression expression = coefficients.get(Arrays.asList(0));
			//expression could be null for event polynomials not in normal form
			if (expression != null) {
				buffer.append(expression.toString());
			} else {
				buffer.append(0);
			}
		}

		// Throws a NullPointerException when coefficients is null, even though the check above
		// allows for null.
		for (List<Integer> exponents : this.coefficients.keySet()) {
			if (exponents.size() == 1 && exponents.get(0) == 0) {
				//constant is already inserted at the beginning
				continue;
			}
			buffer.append(" + ");
			buffer.append(coefficients.get(exponents).toString());
			buffer.append(" ");
			for (int i = 0; i < exponents.size(); i++) {
				if (exponents.get(i) > 0) {
					buffer.append(variables[exponents.get(i) - 1]);
				}
			}
		}

		return buffer.toString();
	}

	/**
	 * Applies a list of arguments to a polynomial. In that case, each variable in a
	 * monomial is replaced by its counterpart in the argument list.
	 */
	public Polynomial applyArgs(List<Polynomial> args) throws Exception {
		if (this.numVariables != args.size()) {
			throw new Exception(
					"Polynomial Application Exception: Number of Arguments (" + args.size() +
							") does" +
							" not match number of variables (" + this.numVariables + ")!");
		}
		// Coefficients under [0] are summed directly. Every other monomial is built by
		// substituting an argument polynomial for each variable index and multiplying them.
		Polynomial result = new Polynomial(Polynomial.OTHER, 0);
		for (List<Integer> exps : this.coefficients.keySet()) {

			//FIXME remove this special case with result.getCoefficient(0)
			if (exps.size() == 1 && exps.get(0) == 0) {

				if (result.getCoefficient(0) != null) {
					result.setCoefficient(
							new Expression(Expression.PLUS, this.coefficients.get(exps),
									result.getCoefficient(0)), 0);
				} else {
					result.setCoefficient(this.coefficients.get(exps), 0);
				}
				continue;
			}

			// A deep copy is taken so that simplify below cannot mutate this polynomial's
			// coefficients.
			Expression coeff = new Expression(this.coefficients.get(exps));
			//Create the result polynomial for the new variables
			//the exps contain the indices of variables in the
			//list of occurring variables

			if (exps.size() <= 0) {
				throw new Exception("Invalid Polynomial: exponent list empty!");
			}
			// Copied so the multiplication and the coefficient rewrite below cannot change the
			// caller's argument polynomials.
			Polynomial res = new Polynomial(args.get(exps.get(0) - 1));

			//now for each variable which appears in the monomial, multiply the new polynomial
			for (int i = 1; i < exps.size(); i++) {
				res = multiplyPolynomials(res, args.get(exps.get(i) - 1));
			}

			//now the coefficient for each variable has to be multiplied with the rest coeff
			for (List<Integer> resCoeffs : res.getCoefficients().keySet()) {
				Expression newExp = new Expression(Expression.TIMES, coeff,
						res.getCoefficient(resCoeffs));
				newExp.simplify();
				res.getCoefficients().put(resCoeffs, newExp);
			}

			//and finally finally add it to the overall result
			result = addPolynomials(result, res);
		}
		return result;
	}

	public static Polynomial multiplyPolynomials(Polynomial p1, Polynomial p2) {
		List<String> newVariables = new ArrayList<String>();
		for (String s : p1.getVariables()) {
			newVariables.add(s);
		}

		// Starts from an empty LINEAR polynomial; addPolynomials decides the result type from its
		// inputs.
		Polynomial res = new Polynomial(Polynomial.LINEAR, 0);

		for (List<Integer> monomials1 : p1.getCoefficients().keySet()) {
			for (List<Integer> monomials2 : p2.getCoefficients().keySet()) {
				//we build a new monomial for every pair of monomials in the two polynomials
				List<Integer> newMonomial = new ArrayList<Integer>();
				//first fill the newMonomial with the variables of p1
				for (int i = 0; i < monomials1.size(); i++) {
					//zero entries are skipped
					if (monomials1.get(i) != 0) {
						newMonomial.add(monomials1.get(i));
					}
				}
				//and now the variables of p2
				//note that the new variables of p2 will be added to the list of variables
				if (!(monomials2.size() == 1 && monomials2.get(0) == 0 && monomials1.size() == 1 && monomials1
						.get(0) == 0)) {
					for (int i = 0; i < monomials2.size(); i++) {
						//zero entries are skipped
						if (monomials2.get(i) != 0) {
							if (newVariables.contains(
									p2.getVariables()[monomials2.get(i) - 1])) {
								newMonomial.add(newVariables.indexOf(
										p2.getVariables()[monomials2.get(i) - 1]) + 1);
							} else {
								newVariables.add(
										p2.getVariables()[monomials2.get(i) - 1]
										);
								newMonomial.add(newVariables.size());
							}
						}
					}
				} else {
					//this case is necessary to handle two constant values
					newMonomial.add(0);
				}

				// The coefficients are shared by reference with p1 and p2, and simplify may mutate
				// them through cloneFrom on shared children.
				Expression expr =
						new Expression(Expression.TIMES, p1.getCoefficient(monomials1),
								p2.getCoefficient(monomials2));
				//FIXME a simplification does not seem necessary here
				expr.simplify();
				Map<List<Integer>, Expression> tempCoefficients = new HashMap<List<Integer>, Expression>();
				tempCoefficients.put(newMonomial, expr);

				String[] tempVariables = new String[newVariables.size()];
				newVariables.toArray(tempVariables);
				Polynomial tempPoly =
						new Polynomial(Polynomial.OTHER, newVariables.size(), tempVariables,
								tempCoefficients);
				//and finally finally add it to the overall result
				res = addPolynomials(res, tempPoly);
			}
		}
		return res;
	}

	public static Polynomial addPolynomials(Polynomial p1, Polynomial p2) {
		List<String> newVariables = new ArrayList<String>();
		Map<List<Integer>, Expression> newCoefficients = new HashMap<List<Integer>, Expression>();

		// Monomials are matched by their multiset of variable names rather than by index lists,
		// because p1 and p2 may number their variables differently.
		newCoefficients.putAll(p1.getCoefficients());
		for (String s : p1.getVariables()) {
			newVariables.add(s);
		}
		//search for all monomials which are both in p1 and p2
		for (List<Integer> p2Monomial : p2.getCoefficients().keySet()) {
			boolean newMonomialFlag = true;
			if (p1.getAllMonomials().keySet().contains(p2.getMonomialWithoutCoeff(p2Monomial))) {
				newMonomialFlag = false;
				if (!newMonomialFlag) {
					//create only a shallow copy

					Expression newCoefficient = new Expression(Expression.PLUS,
							p1.getAllMonomials().get(p2.getMonomialWithoutCoeff(p2Monomial)),
							p2.getCoefficient(p2Monomial));
					newCoefficient.simplify();

					// A coefficient that simplifies to constant 0 removes the monomial entirely.
					if (!newCoefficient.isZero()) {
						newCoefficients.put(
								p1.getExps(p2.getMonomialWithoutCoeff(p2Monomial)),
								newCoefficient);
					} else {
						newCoefficients
								.remove(p1.getExps(p2.getMonomialWithoutCoeff(p2Monomial)));
					}
				}
			}
			if (newMonomialFlag) {
				List<Integer> newMonomial = new ArrayList<Integer>();
				if (!(p2Monomial.size() == 1 && p2Monomial.get(0) == 0)) {
					for (int j = 0; j < p2Monomial.size(); j++) {
						int index = -1;
						if ((index =
								(newVariables
										.indexOf(p2.getVariables()[p2Monomial.get(j) - 1]))) != -1) {
							newMonomial.add(index + 1);
						} else {
							newVariables.add(p2.getVariables()[p2Monomial.get(j) - 1]);
							newMonomial.add(newVariables.size());
						}
					}
				} else {
					//this case is necessary to handle two constant values
					newMonomial.add(0);
				}
				//create only a shallow copy of the coefficients
				newCoefficients.put(newMonomial, p2.getCoefficient(p2Monomial));
			}
		}
		Polynomial poly = null;
		String[] newVariablesArray = new String[newVariables.size()];
		newVariables.toArray(newVariablesArray);
		// The result type is SIMPLE_MIXED if either input is; otherwise it is LINEAR, even when
		// the inputs were OTHER.
		if (p1.getType() == Polynomial.SIMPLE_MIXED || p2.getType() == Polynomial.SIMPLE_MIXED) {
			poly =
					new Polynomial(Polynomial.SIMPLE_MIXED, newVariables.size(),
							newVariablesArray, newCoefficients);
		} else {
			poly =
					new Polynomial(Polynomial.LINEAR, newVariables.size(), newVariablesArray,
							newCoefficients);
		}

		return poly;
	}

	/**
	 * This method removes the constant value from the coefficients
	 */
	public void removeConstant() {
		List<Integer> constantExp = Arrays.asList(0);
		coefficients.remove(constantExp);
	}

	/**
	 * This method sets the constant value to the given expression
	 */
	public void setConstant(Expression expr) {
		List<Integer> constantExp = Arrays.asList(0);
		coefficients.put(constantExp, expr);
	}

	/**
	 * inverts the coefficients by multiplying them with the constant value -1
	 */
	public void invert() {

		// Only the values are replaced, which a HashMap allows during key iteration; each value
		// becomes (-1) * old value.
		for (List<Integer> exps : this.coefficients.keySet()) {
			Expression expMinus1 = new Expression(Expression.CONSTANT_NUMBER, -1);
			Expression newExp = new Expression(Expression.TIMES, expMinus1,
					this.coefficients.get(exps));
			this.coefficients.put(exps, newExp);
		}
	}

}
