/*
 * Turns theme expression text into an Expression tree by recursive descent, one method per
 * precedence level: parseSum calls parseProduct, then parseUnary, then parsePrimary, which
 * recurses back into parseSum for parentheses, indexes and call arguments. All methods share the
 * cursor pos into text, and peek skips whitespace before each token check. Errors are thrown as
 * IllegalArgumentException carrying the position and are caught only in parse, which logs and
 * returns null. Each variable reference is marked used in the root's store as it is read.
 */
package app.expr;

import java.util.ArrayList;

import app.core.EngineWidgetRoot;
import app.util.EngineLog;

/**
 * Recursive-descent parser behind {@link Expression#parse}: numbers, #var, #group.var, @var,
 * #var[index], 'text', f(a, ...), parentheses, unary minus and + - * / % with the usual
 * precedence.
 */
final class ExpressionParser {
    private final String text;
    private final EngineWidgetRoot root;
    private int pos;

    ExpressionParser(String text, EngineWidgetRoot root) {
        this.text = text;
        this.root = root;
    }

    /**
     * Returns null, with a log, when the text is malformed.
     */
    Expression parse() {
        try {
            Expression e = parseSum();
            skipSpaces();
            // Text left after a complete sum, as in "1 2", is an error rather than ignored.
            if (pos < text.length()) {
                throw error("unexpected '" + text.charAt(pos) + "'");
            }
            return e;
        } catch (IllegalArgumentException e) {
            EngineLog.error("Expression", "fail to parse \"" + text + "\": " + e.getMessage());
            return null;
        }
    }

    // BinaryExpression applies exp2 <op> exp1, so the right operand goes first.
    private Expression parseSum() {
        Expression left = parseProduct();
        while (peek() == '+' || peek() == '-') {
            String op = String.valueOf(text.charAt(pos++));
            // Building in the loop keeps left-associativity: "8-3-2" makes 8-3 first and then
            // subtracts 2, giving 3.
            left = new BinaryExpression(parseProduct(), left, op);
        }
        return left;
    }

    private Expression parseProduct() {
        Expression left = parseUnary();
        while (peek() == '*' || peek() == '/' || peek() == '%') {
            String op = String.valueOf(text.charAt(pos++));
            left = new BinaryExpression(parseUnary(), left, op);
        }
        return left;
    }

    private Expression parseUnary() {
        if (peek() == '-') {
            pos++;
            // Recursing lets "--2" nest two negations; unary minus binds tighter than *, so "-2*3"
            // is (-2)*3.
            return new UnaryExpression(parseUnary(), "-");
        }
        return parsePrimary();
    }

    private Expression parsePrimary() {
        char c = peek();
        if (c == '(') {
            pos++;
            Expression e = parseSum();
            expect(')');
            return e;
        }
        if (c == '\'' || c == '"') {
            // Either quote opens a string that ends at the next quote of the same kind, so 'a"b'
            // holds a double quote.
            int end = text.indexOf(c, pos + 1);
            if (end < 0) {
                throw error("unclosed string");
            }
            String s = text.substring(pos + 1, end);
            pos = end + 1;
            return new StringLiteralExpression(s);
        }
        if (Character.isDigit(c) || c == '.') {
            int start = pos;
            boolean dot = false;
            // At most one dot is taken: "1.2.3" stops before the second dot, and the leftover ".3"
            // then fails the trailing check in parse.
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || (text.charAt(pos) == '.' && !dot))) {
                dot |= text.charAt(pos++) == '.';
            }
            // A lone "." is rejected, while "5." and ".5" are passed on to NumberExpression.
            if (pos - start == 1 && dot) {
                throw error("bad number");
            }
            return new NumberExpression(text.substring(start, pos));
        }
        if (c == '#' || c == '@') {
            pos++;
            String name = readName();
            // With a null root nothing is marked.
            if (root != null) {
                root.getVariables().markUsed(name);
            }
            // @ names give string variables and take no index; only # names may take a bracketed
            // index.
            if (c == '@') {
                return new StringVariableExpression(name, root);
            }
            if (peek() == '[') {
                pos++;
                Expression index = parseSum();
                expect(']');
                return new ArrayExpression(name, root, index);
            }
            return new DataExpression(name, root);
        }
        // A bare name must be a call, so "abs" without "(" fails with expected '('.
        if (Character.isLetter(c)) {
            String name = readName();
            expect('(');
            ArrayList<Expression> args = new ArrayList<>();
            if (peek() != ')') {
                args.add(parseSum());
                while (peek() == ',') {
                    pos++;
                    args.add(parseSum());
                }
            }
            expect(')');
            return new FunctionExpression(args.toArray(new Expression[0]), name);
        }
        // At the end of text c is 0, so the message says unexpected end.
        throw error(pos < text.length() ? "unexpected '" + c + "'" : "unexpected end");
    }

    private String readName() {
        int start = pos;
        // Dots belong to the name, so "#weather.temp" reads as the single name "weather.temp",
        // group included.
        while (pos < text.length()
                && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '.')) {
            pos++;
        }
        if (pos == start) {
            throw error("missing name");
        }
        return text.substring(start, pos);
    }

    private void expect(char c) {
        if (peek() != c) {
            throw error("expected '" + c + "'");
        }
        pos++;
    }

    /**
     * Skips spaces and returns the next character, or 0 at the end.
     */
    private char peek() {
        skipSpaces();
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    /**
     * The position is pos at detection: "(1" reports expected ')' at 2.
     */
    private IllegalArgumentException error(String msg) {
        return new IllegalArgumentException(msg + " at " + pos);
    }
}
