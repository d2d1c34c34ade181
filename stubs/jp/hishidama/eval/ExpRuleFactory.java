/*
 * Replacement for the jp.hishidama.eval library, which no registry serves: only the members
 * this app calls. The formula is evaluated for real by exp4j (net.objecthunter:exp4j).
 */
package jp.hishidama.eval;

public class ExpRuleFactory {

	public static Rule getDefaultRule() {
		return new Rule();
	}
}
