/*
 * Parses a formula once into a tree of lambdas and then evaluates that tree against an ExprContext
 * as often as needed. The constructor tokenizes first, then parses by recursive descent, from
 * loosest to tightest binding: or, and, not, a single comparison, + and -, * and /, unary minus,
 * and finally primaries. Tokens left over make construction fail. Evaluated values are BigDecimal
 * numbers, text, Dates, row-index collections or booleans, combined by the static helpers logic,
 * compare and arith.
 */
package kd.mmc.phm.mservice.model.fomula;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.mmc.phm.mservice.model.fomula.util.FormulaUtil;

/**
 * 公式表达式：or/and/not、比较、+ - * /、数字、'文本'、@参数、列名与括号
 */
public class Expr {

	/**
	 * Every parse step returns one of these, with its children captured in the lambda, so the
	 * finished tree holds no parser state.
	 */
	private interface Node {
		Object eval(ExprContext ctx);
	}

	/**
	 * Both tokenize and parseCompare use this list; a lone "!" is not in it, so tokenizing fails
	 * on it.
	 */
	private static final List<String> COMPARES = Arrays.asList("=", "==", "!=", "<>", ">", ">=", "<", "<=");

	private final String expression;

	/**
	 * tokens and pos are used only during construction: tokenize fills tokens and the parse
	 * methods advance pos through them.
	 */
	private final List<String> tokens = new ArrayList<>();

	private int pos;

	private final Node root;

	public Expr(String expression) throws ParseException {
		this.expression = expression;
		tokenize();
		root = parseOr();
		// This catches input such as "a b" or "a < b < c". Parsing stops after one complete
		// expression, and the first token left over is reported.
		if (pos < tokens.size()) {
			throw error("unexpected '" + tokens.get(pos) + "'");
		}
	}

	public Object execute(ExprContext ctx) {
		return root.eval(ctx);
	}

	/**
	 * Splits the text into text, number, name, operator and parenthesis tokens, skipping
	 * whitespace. Words such as and, or and not are ordinary name tokens that accept recognizes
	 * later.
	 */
	private void tokenize() throws ParseException {
		int n = expression.length();
		for (int i = 0; i < n;) {
			char c = expression.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			if (c == '\'') {
				// Text ends at the next quote and has no escape, so a quote cannot appear inside
				// text. When no closing quote follows, indexOf returns -1, which makes i zero.
				i = expression.indexOf('\'', i + 1) + 1;
				if (i == 0) {
					throw error("unclosed text");
				}
			} else if (Character.isDigit(c) || c == '.') {
				// Digits and dots are taken greedily, so "1.2.3" becomes one token that
				// parsePrimary rejects as a bad number.
				while (i < n && (Character.isDigit(expression.charAt(i)) || expression.charAt(i) == '.')) {
					i++;
				}
			} else if (c == '@' || c == '_' || Character.isLetter(c)) {
				i++;
				// Names may contain dots and underscores, so o.fqty and @row0 are each a single
				// token.
				while (i < n && (Character.isLetterOrDigit(expression.charAt(i)) || "_.".indexOf(expression.charAt(i)) >= 0)) {
					i++;
				}
			} else if (i + 1 < n && COMPARES.contains(expression.substring(i, i + 2))) {
				i += 2;
			} else if ("+-*/()=<>".indexOf(c) >= 0) {
				i++;
			} else {
				throw error("unexpected '" + c + "'");
			}
			tokens.add(expression.substring(start, i));
		}
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	/**
	 * Matching is case-insensitive, so AND, And and and all match. At the end of the input peek
	 * returns null and the match simply fails.
	 */
	private boolean accept(String token) {
		if (token.equalsIgnoreCase(peek())) {
			pos++;
			return true;
		}
		return false;
	}

	private ParseException error(String message) {
		return new ParseException(String.format("%s in expression: %s", message, expression));
	}

	private Node parseOr() throws ParseException {
		Node left = parseAnd();
		while (accept("or")) {
			Node l = left;
			Node r = parseAnd();
			// Both sides are evaluated before logic runs, so there is no short-circuit: an error
			// on the right side throws even when the left side is already true.
			left = ctx -> logic(false, l.eval(ctx), r.eval(ctx));
		}
		return left;
	}

	/**
	 * and binds tighter than or, so "a or b and c" parses as a or (b and c).
	 */
	private Node parseAnd() throws ParseException {
		Node left = parseNot();
		while (accept("and")) {
			Node l = left;
			Node r = parseNot();
			left = ctx -> logic(true, l.eval(ctx), r.eval(ctx));
		}
		return left;
	}

	/**
	 * The recursion makes "not not x" equal to x's truth value, and not binds tighter than and.
	 */
	private Node parseNot() throws ParseException {
		if (accept("not")) {
			Node n = parseNot();
			return ctx -> !FormulaUtil.isTrue(n.eval(ctx));
		}
		return parseCompare();
	}

	/**
	 * Only one comparison is allowed at this level. At the end of the input op is null, which the
	 * list treats as absent.
	 */
	private Node parseCompare() throws ParseException {
		Node left = parseAdd();
		String op = peek();
		if (!COMPARES.contains(op)) {
			return left;
		}
		pos++;
		Node right = parseAdd();
		return ctx -> compare(op, left.eval(ctx), right.eval(ctx));
	}

	private Node parseAdd() throws ParseException {
		Node left = parseMul();
		// Operators are applied left to right, so "8 - 2 - 1" is (8 - 2) - 1 = 5.
		for (String op = peek(); "+".equals(op) || "-".equals(op); op = peek()) {
			pos++;
			Node l = left;
			Node r = parseMul();
			char o = op.charAt(0);
			left = ctx -> arith(o, l.eval(ctx), r.eval(ctx));
		}
		return left;
	}

	private Node parseMul() throws ParseException {
		Node left = parseUnary();
		for (String op = peek(); "*".equals(op) || "/".equals(op); op = peek()) {
			pos++;
			Node l = left;
			Node r = parseUnary();
			char o = op.charAt(0);
			left = ctx -> arith(o, l.eval(ctx), r.eval(ctx));
		}
		return left;
	}

	private Node parseUnary() throws ParseException {
		if (accept("-")) {
			Node n = parseUnary();
			// -x evaluates as 0 - x through arith, so a null operand gives null.
			return ctx -> arith('-', BigDecimal.ZERO, n.eval(ctx));
		}
		return parsePrimary();
	}

	private Node parsePrimary() throws ParseException {
		String tok = peek();
		if (tok == null) {
			throw error("unexpected end");
		}
		pos++;
		char c = tok.charAt(0);
		// Parentheses restart at parseOr, so any full expression can appear inside them.
		if (c == '(') {
			Node n = parseOr();
			if (!accept(")")) {
				throw error("missing ')'");
			}
			return n;
		} else if (c == '\'') {
			// The quotes are stripped once, at parse time.
			String text = tok.substring(1, tok.length() - 1);
			return ctx -> text;
		} else if (Character.isDigit(c) || c == '.') {
			try {
				BigDecimal num = new BigDecimal(tok);
				return ctx -> num;
			} catch (NumberFormatException e) {
				throw error("bad number '" + tok + "'");
			}
		} else if (c == '@' && tok.length() > 1) {
			String name = tok.substring(1);
			// The parameter is looked up at each evaluation, so one parsed Expr works with
			// different contexts; a name missing from the context evaluates to null.
			return ctx -> ctx.getPreDefinedParam(name);
		} else if (c == '_' || Character.isLetter(c)) {
			// Any other name is a column of the current row, read through column.
			return ctx -> column(ctx, tok);
		}
		throw error("unexpected '" + tok + "'");
	}

	/**
	 * 列名先按原样、再按大写在 colLabels 中找列号，取 values 中当前行的值
	 */
	@SuppressWarnings("unchecked")
	private static Object column(ExprContext ctx, String name) {
		Map<String, Integer> labels = (Map<String, Integer>) ctx.getPreDefinedParam("colLabels");
		Integer idx = labels.containsKey(name) ? labels.get(name) : labels.get(name.toUpperCase());
		if (idx == null) {
			throw new KDBizException(new ErrorCode("UNKNOWN_COLUMN", "unknown column: %s"), name);
		}
		Serializable[] values = (Serializable[]) ctx.getPreDefinedParam("values");
		// A values array shorter than the column index yields null instead of failing.
		return idx < values.length ? values[idx] : null;
	}

	@SuppressWarnings("unchecked")
	private static Object logic(boolean and, Object a, Object b) {
		// Row-index collections, such as those RowSelect binds, go to FormulaUtil.and or
		// FormulaUtil.or. Any other mix of operands falls back to truth values from
		// FormulaUtil.isTrue.
		if (a instanceof Collection && b instanceof Collection) {
			return and ? FormulaUtil.and((Collection<Integer>) a, (Collection<Integer>) b)
					: FormulaUtil.or((Collection<Integer>) a, (Collection<Integer>) b);
		}
		return and ? FormulaUtil.isTrue(a) && FormulaUtil.isTrue(b) : FormulaUtil.isTrue(a) || FormulaUtil.isTrue(b);
	}

	/**
	 * 数值按大小、日期按先后、其余按文本比较；null 只等于 null 且小于其他值
	 */
	private static boolean compare(String op, Object a, Object b) {
		int c;
		if (a == null || b == null) {
			c = a == b ? 0 : (a == null ? -1 : 1);
		} else if (a instanceof Number && b instanceof Number) {
			c = decimal(a).compareTo(decimal(b));
		} else if (a instanceof Date && b instanceof Date) {
			c = ((Date) a).compareTo((Date) b);
		} else {
			// Numbers compare by value, so 2.0 equals 2. Mixed types compare as text: 10 against
			// '9' compares "10" with "9", so 10 counts as less.
			c = a.toString().compareTo(b.toString());
		}
		switch (op) {
		case "=": case "==": return c == 0;
		case "!=": case "<>": return c != 0;
		case ">": return c > 0;
		case ">=": return c >= 0;
		case "<": return c < 0;
		// The default branch covers "<=".
		default: return c <= 0;
		}
	}

	/**
	 * 有文本参与的 + 为拼接（null 作空文本）；其余按数值计算，任一侧为 null 时结果为 null
	 */
	private static Object arith(char op, Object a, Object b) {
		// Concatenation happens only with +: 'a' + null gives "a" and 'n' + 1 gives "n1". With -,
		// * or /, text operands go through decimal and throw NumberFormatException.
		if (op == '+' && (a instanceof String || b instanceof String)) {
			return Objects.toString(a, "") + Objects.toString(b, "");
		}
		if (a == null || b == null) {
			return null;
		}
		BigDecimal x = decimal(a);
		BigDecimal y = decimal(b);
		switch (op) {
		case '+': return x.add(y);
		case '-': return x.subtract(y);
		case '*': return x.multiply(y);
		// Division rounds to 16 significant digits, so 1 / 3 gives 0.3333333333333333, and
		// dividing by zero throws ArithmeticException.
		default: return x.divide(y, MathContext.DECIMAL64);
		}
	}

	private static BigDecimal decimal(Object o) {
		// Values other than BigDecimal are parsed from their toString, so an Integer 5 becomes 5.
		return o instanceof BigDecimal ? (BigDecimal) o : new BigDecimal(o.toString());
	}
}
