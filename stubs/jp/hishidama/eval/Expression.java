/*
 * Replacement for the jp.hishidama.eval library (see ExpRuleFactory): a parsed formula,
 * evaluated by exp4j. A formula that can't be evaluated throws.
 */
package jp.hishidama.eval;

public class Expression {

	private final net.objecthunter.exp4j.Expression expression;

	Expression(net.objecthunter.exp4j.Expression expression) {
		this.expression = expression;
	}

	public double evalDouble() {
		return expression.evaluate();
	}
}
