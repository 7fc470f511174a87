/* Stand-in for the studio's servers (test code): the OData $filter of the sales service's catalog. */
package com.weldaza.stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A parsed OData $filter of comparisons ("Field eq 'text'", "Field eq 3", "Field eq true"; eq and
 * ne) joined by "and" / "or" ("and" binds tighter) and grouped in parentheses. It is evaluated on
 * a map of field values; a field holding a collection compares equal to any of its elements. An
 * empty filter matches everything; a field missing from the map matches nothing.
 */
final class ODataFilter {

    private interface Node {
        boolean matches(Map<String, Object> fields);
    }

    private final Node root;

    private ODataFilter(Node root) {
        this.root = root;
    }

    static ODataFilter parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new ODataFilter(fields -> true);
        }
        Parser parser = new Parser(tokenize(text));
        Node node = parser.or();
        if (parser.position != parser.tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + parser.tokens.get(parser.position) + "' in the filter.");
        }
        return new ODataFilter(node);
    }

    boolean matches(Map<String, Object> fields) {
        return root.matches(fields);
    }

    private static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')') {
                tokens.add(String.valueOf(c));
                i++;
            } else if (c == '\'') {
                StringBuilder literal = new StringBuilder("'");
                i++;
                while (i < text.length()) {
                    if (text.charAt(i) == '\'') {
                        if (i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                            literal.append('\'');
                            i += 2;
                            continue;
                        }
                        break;
                    }
                    literal.append(text.charAt(i++));
                }
                if (i >= text.length()) {
                    throw new IllegalArgumentException("Unterminated text in the filter.");
                }
                i++;
                tokens.add(literal.toString());
            } else {
                int start = i;
                while (i < text.length() && !Character.isWhitespace(text.charAt(i))
                        && text.charAt(i) != '(' && text.charAt(i) != ')') {
                    i++;
                }
                tokens.add(text.substring(start, i));
            }
        }
        return tokens;
    }

    private static final class Parser {
        final List<String> tokens;
        int position;

        Parser(List<String> tokens) {
            this.tokens = tokens;
        }

        String next() {
            if (position >= tokens.size()) {
                throw new IllegalArgumentException("The filter ends too early.");
            }
            return tokens.get(position++);
        }

        boolean at(String keyword) {
            return position < tokens.size() && tokens.get(position).equalsIgnoreCase(keyword);
        }

        Node or() {
            Node left = and();
            while (at("or")) {
                position++;
                Node a = left;
                Node b = and();
                left = fields -> a.matches(fields) || b.matches(fields);
            }
            return left;
        }

        Node and() {
            Node left = primary();
            while (at("and")) {
                position++;
                Node a = left;
                Node b = primary();
                left = fields -> a.matches(fields) && b.matches(fields);
            }
            return left;
        }

        Node primary() {
            if (at("(")) {
                position++;
                Node inner = or();
                if (!")".equals(next())) {
                    throw new IllegalArgumentException("A ')' is missing in the filter.");
                }
                return inner;
            }
            String field = next();
            String operator = next().toLowerCase();
            Object value = literal(next());
            // Only eq and ne are accepted here; standard OData also defines gt, ge, lt, le, not
            // and functions, which this parser rejects with IllegalArgumentException.
            if (!operator.equals("eq") && !operator.equals("ne")) {
                throw new IllegalArgumentException("Unsupported operator " + operator + " in the filter.");
            }
            boolean equal = operator.equals("eq");
            return fields -> fields.containsKey(field) && equal == equalTo(fields.get(field), value);
        }

        static Object literal(String token) {
            if (token.startsWith("'")) {
                return token.substring(1);
            }
            if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
                return Boolean.valueOf(token);
            }
            if (token.equalsIgnoreCase("null")) {
                return null;
            }
            try {
                // Numbers are read only as whole longs, so a decimal literal such as 3.5 is an
                // error here, though OData allows it.
                return Long.valueOf(token);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad value " + token + " in the filter.");
            }
        }

        static boolean equalTo(Object fieldValue, Object value) {
            // A collection field counts as equal when it contains the value; standard OData has no
            // eq on a collection and uses any() or all() instead.
            if (fieldValue instanceof Collection) {
                return ((Collection<?>) fieldValue).contains(value);
            }
            if (fieldValue instanceof String && value instanceof String) {
                // Text compares without regard to case here, unlike standard OData, where eq on
                // strings is case-sensitive.
                return ((String) fieldValue).equalsIgnoreCase((String) value);
            }
            return fieldValue == null ? value == null : fieldValue.equals(value);
        }
    }
}
