/*
 * Holds arithmetic terms as a mutable binary tree whose leaves are variable indices or integer
 * constants and whose inner nodes are sums or products. simplify rewrites a tree in place,
 * bottom-up. It distributes products over sums through multiplyExpression, drops factors equal to
 * constant 1, and drops summands equal to constant 0. getNumMinus1s counts constant -1 leaves, and
 * removeMinus1s strips -1 factors from products. The copy constructor copies the whole tree
 * deeply, while cloneFrom shares the source's children.
 */
package pelnetra.custom.datastructures;

//ATTENTION: THIS CLASS IS MUTABLE!!
public class Expression {
	//types of expressions
	public static final int VARIABLE = 0;
	public static final int PLUS = 1;
	public static final int TIMES = 2;
	public static final int CONSTANT_NUMBER = 3;

	/**
	 * Starts at -1, which matches none of the four kinds, so simplify handles it as an operator
	 * node.
	 */
	private int type = -1;

	//in case of a variable or a constant represents the index of the variable or constant value
	private int value = -1;

	//only used for other expressions
	private Expression arg1 = null;
	private Expression arg2 = null;

	public Expression(int type, int value) {
		super();
		this.type = type;
		this.value = value;
	}

	public Expression(int type, Expression arg1, Expression arg2) {
		super();
		this.type = type;
		this.arg1 = arg1;
		this.arg2 = arg2;
	}

	/**
	 * Recursively copies both subtrees, so the new tree shares no node with expr and can be
	 * mutated independently.
	 */
	public Expression(Expression expr) {
		this.type = expr.type;
		this.value = expr.value;
		if (expr.getArg1() != null) {
			this.arg1 = new Expression(expr.getArg1());
		}
		if (expr.getArg2() != null) {
			this.arg2 = new Expression(expr.getArg2());
		}
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public Expression getArg1() {
		return arg1;
	}

	public void setArg1(Expression arg1) {
		this.arg1 = arg1;
	}

	public Expression getArg2() {
		return arg2;
	}

	public void setArg2(Expression arg2) {
		this.arg2 = arg2;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash and equality are structural over the whole tree, so mutating any node below
		// changes this node's hash.
		result = prime * result + ((arg1 == null) ? 0 : arg1.hashCode());
		result = prime * result + ((arg2 == null) ? 0 : arg2.hashCode());
		result = prime * result + type;
		result = prime * result + value;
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
		Expression other = (Expression) obj;
		if (arg1 == null) {
			if (other.arg1 != null)
				return false;
		} else if (!arg1.equals(other.arg1))
			return false;
		if (arg2 == null) {
			if (other.arg2 != null)
				return false;
		} else if (!arg2.equals(other.arg2))
			return false;
		if (type != other.type)
			return false;
		if (value != other.value)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		// Variables print as their bare index and constants in quotes; for example, PLUS(variable
		// 3, constant 2) prints as "(3 + '2')".
		if (this.type == Expression.VARIABLE) {
			buffer.append(this.value);
		} else if (this.type == Expression.CONSTANT_NUMBER) {
			buffer.append("'" + this.value + "'");
		} else {
			if (this.arg1 != null) {
				buffer.append("(" + this.arg1.toString());
			} else {
				buffer.append("(NULL");
			}
			if (this.type == Expression.PLUS) {
				buffer.append(" + ");
			} else if (this.type == Expression.TIMES) {
				buffer.append(" * ");
			}
			if (this.arg2 != null) {
				buffer.append(this.arg2.toString() + ")");
			} else {
				buffer.append("NULL)");
			}
		}

		return buffer.toString();
	}

	/**
	 * Operator nodes call simplify on both operands, so every PLUS or TIMES node needs both args
	 * set. After the TIMES step, this node may have become a PLUS, and the PLUS step then sees
	 * that new shape.
	 */
	public void simplify() {
		if (type == CONSTANT_NUMBER || type == VARIABLE) {
			return;
		}
		arg1.simplify();
		arg2.simplify();

		if (type == TIMES) {
			if (arg2.type == CONSTANT_NUMBER || arg2.type == VARIABLE) {
				if (arg2.type == CONSTANT_NUMBER && arg2.value == 1) {
					this.cloneFrom(arg1);
				} else {
					this.cloneFrom(multiplyExpression(arg2, arg1));
				}
			} else {
				if (arg1.type == CONSTANT_NUMBER || arg1.type == VARIABLE) {
					if (arg1.type == CONSTANT_NUMBER && arg1.value == 1) {
						this.cloneFrom(arg2);
					} else {
						this.cloneFrom(multiplyExpression(arg1, arg2));
					}
				} else {
					this.cloneFrom(multiplyExpression(arg1, arg2));
				}
			}
		}

		// Only a literal constant 0 operand is removed, so x + 0 becomes x.
		if (type == PLUS && arg1 != null && arg2 != null) {
			if (arg1.type == CONSTANT_NUMBER && arg1.value == 0) {
				this.cloneFrom(arg2);
			} else if (arg2.type == CONSTANT_NUMBER && arg2.value == 0) {
				this.cloneFrom(arg1);
			}
		}
	}

	/**
	 * Only a literal constant 0 leaf counts; x * '0' returns false because no arithmetic is
	 * evaluated.
	 */
	public boolean isZero() {
		if (this.type == Expression.CONSTANT_NUMBER && this.value == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * If e2 is a sum, e1 is pushed into each summand recursively: 2 and (x + (y + z)) give (2 * x)
	 * + ((2 * y) + (2 * z)). Any other e2 yields a single product e1 * e2.
	 */
	public static Expression multiplyExpression(Expression e1, Expression e2) {
		// e1 and e2 are deep-copied, so each product built owns its factors and a later change
		// to one of them (such as removeMinus1s) stays in that product.
		Expression result = new Expression(e2);

		if (result.type == CONSTANT_NUMBER || result.type == VARIABLE
				|| result.type == TIMES) {
			result = new Expression(TIMES, new Expression(e1), result);
		} else {
			Expression newArg1 = multiplyExpression(e1, result.getArg1());
			Expression newArg2 = multiplyExpression(e1, result.getArg2());
			result = new Expression(PLUS, newArg1, newArg2);
		}
		return result;
	}

	/**
	 * Shallow: this node takes over exp's children without copying them, so exp's node is left out
	 * of the tree.
	 */
	private void cloneFrom(Expression exp) {
		this.type = exp.type;
		this.value = exp.value;
		this.arg1 = exp.arg1;
		this.arg2 = exp.arg2;
	}

	/**
	 * -1 leaves are found only through PLUS and TIMES nodes; for example, TIMES(-1, TIMES(-1, x))
	 * gives 2.
	 */
	public int getNumMinus1s() {
		int numMinus1s = 0;
		if(this.type == CONSTANT_NUMBER && this.value == -1) {
			numMinus1s++;
		}
		if(arg1 != null && (type == PLUS || type == TIMES)) {
			numMinus1s += arg1.getNumMinus1s();
		}
		if(arg2 != null && (type == PLUS || type == TIMES)) {
			numMinus1s += arg2.getNumMinus1s();
		}
		return numMinus1s;
	}

	/**
	 * A TIMES node with a constant -1 factor is replaced by its other factor, and the replacement
	 * is processed again, so (-1) * ((-1) * x) reduces to x.
	 */
	public void removeMinus1s() {
		if(this.type == TIMES) {
			if(arg1 != null) {
				if(arg1.type == CONSTANT_NUMBER && arg1.value == -1) {
					this.cloneFrom(arg2);
					this.removeMinus1s();
				} else {
					arg1.removeMinus1s();
				}
			}
			if(arg2 != null) {
				if(arg2.type == CONSTANT_NUMBER && arg2.value == -1) {
					this.cloneFrom(arg1);
					this.removeMinus1s();
				} else {
					arg2.removeMinus1s();
				}
			}
		}
		if(this.type == PLUS) {
			if(arg1 != null) {
				arg1.removeMinus1s();
			}
			if(arg2 != null) {
				arg2.removeMinus1s();
			}
		}
	}

}
