package pelnetra.custom.datastructures;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

//ATTENTION: THIS CLASS IS MUTABLE!!!!
public class Inequality {

	/**
	 * In case of an equation this variable represents the left hand side
	 */
	private Expression lhs = null; //lhs = left hand side
	/**
	 * In case of an equation this variable represents the right hand side
	 */
	private Expression rhs = null; //rhs = right hand side
	private int type = -1;

	public static final int EQUAL = 0;
	public static final int GREATER_OR_EQUAL = 1;
	public static final int GREATER = 2;

	public Inequality(int type, Expression lhs, Expression rhs) {
		super();
		this.lhs = lhs;
		this.rhs = rhs;
		this.type = type;
	}

	public Expression getLhs() {
		return lhs;
	}

	public void setLhs(Expression lhs) {
		this.lhs = lhs;
	}

	public Expression getRhs() {
		return rhs;
	}

	public void setRhs(Expression rhs) {
		this.rhs = rhs;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((lhs == null) ? 0 : lhs.hashCode());
		result = prime * result + ((rhs == null) ? 0 : rhs.hashCode());
		result = prime * result + type;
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
		Inequality other = (Inequality) obj;
		if (lhs == null) {
			if (other.lhs != null)
				return false;
		} else if (!lhs.equals(other.lhs))
			return false;
		if (rhs == null) {
			if (other.rhs != null)
				return false;
		} else if (!rhs.equals(other.rhs))
			return false;
		if (type != other.type)
			return false;
		return true;
	}

	public static Set<Inequality> buildInequalitiesGreaterZero(int type, Polynomial p) {
		Set<Inequality> inequalities = new HashSet<Inequality>();
		// This one zero node is shared as the right-hand side of every inequality built here;
		// extractNegativeSummands may mutate it in place.
		Expression zeroExpression = new Expression(Expression.CONSTANT_NUMBER, 0);
		//polynomials not in normal form could have a missing constant value,
		//in this case no inequality is built for the constant
		List<Integer> constantMonomialExp = new ArrayList<Integer>();
		constantMonomialExp.add(0);
		// The constant monomial keeps the requested type, strict or not. Every other coefficient
		// gets EQUAL or GREATER_OR_EQUAL, as decided just below.
		if (p.getCoefficient(constantMonomialExp) != null) {
			Inequality consIneq = new Inequality(type, p.getCoefficient(constantMonomialExp),
					zeroExpression);
			consIneq.removeNegativeExpressions();
			inequalities.add(consIneq);
		}

		int inEqType = -1;
		if (type == Inequality.EQUAL) {
			inEqType = Inequality.EQUAL;
		} else {
			inEqType = Inequality.GREATER_OR_EQUAL;
		}
		for (List<Integer> exps : p.getCoefficients().keySet()) {
			// Skips the constant monomial [0], which was already handled above.
			if (exps.size() == 1 && exps.get(0) == 0) {
				continue;
			}
			Inequality ineq = new Inequality(inEqType, p.getCoefficient(exps), zeroExpression);
			ineq.removeNegativeExpressions();
			inequalities.add(ineq);
		}
		return inequalities;
	}

	/**
	 * This method simplifies the expression contained in this inequality and then
	 * adds the sums which were negative in the expression to the other side of the
	 * inequality. Afterward the expression of the inequality is again simplified.
	 */
	public void removeNegativeExpressions() {
		this.lhs.simplify();
		this.rhs.simplify();
		// Negative summands on the right side are moved to the left first, then those on the left
		// are moved to the right. Summands just moved to the left are themselves positive, so the
		// second pass does not move them back.
		for (Expression e : extractNegativeSummands(this.rhs)) {
			lhs = new Expression(Expression.PLUS, e, lhs);
		}
		for (Expression e : extractNegativeSummands(this.lhs)) {
			rhs = new Expression(Expression.PLUS, e, rhs);
		}
		this.lhs.simplify();
		this.rhs.simplify();
	}

	/**
	 * This method searches in an expression for sum summands with negative values
	 * and removes the negative sign, i.e. converts it to a positive number. Doing
	 * so, the method returns a set of the resulting now positive expressions
	 * so that they can be added to the other side of the inequality.
	 */
	private Set<Expression> extractNegativeSummands(Expression e) {
		Set<Expression> result = new HashSet<Expression>();
		//case e = -1
		if (e.getType() == Expression.CONSTANT_NUMBER && e.getValue() < 0) {
			// The negative value is removed in place by setting it to 0; simplify later drops the
			// resulting + 0.
			result.add(new Expression(Expression.CONSTANT_NUMBER, Math.abs(e.getValue())));
			e.setValue(0);
		}
		//case e = (-1) + (-3)
		if (e.getType() == Expression.PLUS) {
			result.addAll(extractNegativeSummands(e.getArg1()));
			result.addAll(extractNegativeSummands(e.getArg2()));
		}
		//case e = ((-1) * x) + ((-2) * y)
		if (e.getType() == Expression.TIMES && e.getNumMinus1s() % 2 == 1) {
			//XXX CAUTION: we assume that e translated to a real polynomial
			//equals -1 * real polynomial of e, with this being (-1)*x
			//makes result = x!!!
			e.removeMinus1s();

			result.add(new Expression(e));
			e.setType(Expression.CONSTANT_NUMBER);
			e.setValue(0);
			e.setArg1(null);
			e.setArg2(null);
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.lhs.toString());
		switch (this.type) {
		case Inequality.EQUAL:
			buffer.append(" = ");
			break;
		case Inequality.GREATER_OR_EQUAL:
			buffer.append(" >= ");
			break;
		case Inequality.GREATER:
			buffer.append(" > ");
			break;
		default:
			break;
		}
		buffer.append(this.rhs.toString());

		return buffer.toString();
	}

}
