/*
 * Checked exception that Expr raises when it cannot tokenize or parse a formula.
 */
package kd.mmc.phm.mservice.model.fomula;

/**
 * 表达式语法错误
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 4185224917651870937L;

	public ParseException(String message) {
		super(message);
	}
}
