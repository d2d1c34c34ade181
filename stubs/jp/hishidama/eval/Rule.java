/*
 * Replacement for the jp.hishidama.eval library (see ExpRuleFactory): parses a formula of
 * numbers and + - * / with exp4j. A formula that can't be parsed throws.
 */
package jp.hishidama.eval;

import net.objecthunter.exp4j.ExpressionBuilder;

public class Rule {

	public Expression parse(String formula) {
		return new Expression(new ExpressionBuilder(formula).build());
	}
}
