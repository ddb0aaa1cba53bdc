// Stand-in for Eterna (self.micromagic), which no registry serves: parses and evaluates a small expression language (syntax below) with functions from registered SpecialCreaters.
package self.micromagic.expression;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import self.micromagic.cg.BeanTool;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.model.DataHandler;
import self.micromagic.eterna.model.VarCache;
import self.micromagic.util.converter.BooleanConverter;

/**
 * The expression language:
 * <pre>
 * text       := statement (';' statement)* [';']       empty statements are skipped
 * statement  := target ':=' statement | ternary         assignment gives the assigned value
 * target     := '$'name | dataRef
 * ternary    := or ['?' statement ':' statement]
 * or         := and ('||' and)*        and := equality ('&&' equality)*
 * equality   := compare (('=='|'!=') compare)*
 * compare    := sum (('<'|'<='|'>'|'>=') sum)*
 * sum        := product (('+'|'-') product)*          '+' joins text when either side is a String
 * product    := unary (('*'|'/'|'%') unary)*
 * unary      := ('!'|'-') unary | postfix
 * postfix    := primary ('.' name | '[' statement ']')*  member of a Map/bean, item of a list/array/Map
 * primary    := number | 'text' | "text" | true | false | null | '(' statement ')'
 *             | '$'name                                 a variable of the current VarCache (AppData.varCache)
 *             | name '(' [statement (',' statement)*] ')'  a function made by the SpecialCreaters
 *             | dataRef
 * dataRef    := name (('.'|':') name)*                  a DataHandler config, e.g. data.userId, param:id
 *                                                       (no spaces inside; when the first name isn't a map
 *                                                       of DataHandler, it is a key of the data map and the
 *                                                       '.' parts read members of its value)
 * name       := [A-Za-z_][A-Za-z0-9_$]*
 * </pre>
 * Numbers: integral arithmetic stays integral (Integer, or Long when needed; '/' only when it
 * divides exactly), otherwise Double;
 * == / != compare numbers by value and other values with equals. &&, ||, ! and ?: use
 * BooleanConverter.toBoolean. Constant parts are computed while parsing.
 */
public class ExprTool {

    private static final List<SpecialCreater> CREATERS = new CopyOnWriteArrayList<SpecialCreater>();

    private ExprTool() {
    }

    public static void addSpecialCreater(SpecialCreater creater) {
        if (creater != null && !CREATERS.contains(creater)) {
            CREATERS.add(creater);
        }
    }

    /** True for a value that needs no evaluation (not an Expression nor a DataHandler). */
    public static boolean isConstObject(Object obj) {
        return !(obj instanceof Expression) && !(obj instanceof DataHandler);
    }

    /**
     * Parses the statements of text. Each item of the result is a constant, a DataHandler or an
     * Expression (evaluate with AbstractExpression.getValue). With optimize, an item that is constant
     * is given as its value; without, every item is an Expression.
     */
    public static Object[] parseExps(String text, boolean optimize) {
        Parser p = new Parser(text);
        List<Object> result = new ArrayList<Object>();
        while (true) {
            while (p.skip(";")) {
                // empty statement
            }
            if (p.atEnd()) {
                break;
            }
            Object one = p.statement();
            if (!p.atEnd() && !p.skip(";")) {
                throw p.error("';' expected");
            }
            if (!optimize && isConstObject(one)) {
                one = new Const(one);
            } else if (!optimize && one instanceof DataHandler) {
                one = new DataRef((DataHandler) one);
            }
            result.add(one);
        }
        return result.toArray();
    }

    // ---------------------------------------------------------------- parser

    private static class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text == null ? "" : text;
        }

        IllegalArgumentException error(String msg) {
            return new IllegalArgumentException(msg + " at " + this.pos + " in [" + this.text + "].");
        }

        void skipSpace() {
            while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos))) {
                this.pos++;
            }
        }

        boolean atEnd() {
            this.skipSpace();
            return this.pos >= this.text.length();
        }

        boolean peek(String s) {
            this.skipSpace();
            return this.text.startsWith(s, this.pos);
        }

        boolean skip(String s) {
            if (this.peek(s)) {
                this.pos += s.length();
                return true;
            }
            return false;
        }

        /** Skips an operator that isn't the start of a longer one (e.g. '<' but not '<='). */
        boolean skipOp(String op, String... notFollowedBy) {
            if (!this.peek(op)) {
                return false;
            }
            for (String n : notFollowedBy) {
                if (this.text.startsWith(n, this.pos + op.length())) {
                    return false;
                }
            }
            this.pos += op.length();
            return true;
        }

        Object statement() {
            int begin = this.pos;
            Object left = this.ternary();
            if (this.skip(":=")) {
                if (!(left instanceof VarRef) && !(left instanceof DataHandler)) {
                    this.pos = begin;
                    throw this.error("A variable or data reference must be on the left of ':='");
                }
                return new Assign(left, this.statement());
            }
            return left;
        }

        Object ternary() {
            Object cond = this.or();
            if (this.skipOp("?")) {
                Object a = this.statement();
                if (!this.skipOp(":", "=")) {
                    throw this.error("':' expected");
                }
                Object b = this.statement();
                return fold(new Ternary(cond, a, b));
            }
            return cond;
        }

        Object or() {
            Object left = this.and();
            while (this.skip("||")) {
                left = fold(new Binary("||", left, this.and()));
            }
            return left;
        }

        Object and() {
            Object left = this.equality();
            while (this.skip("&&")) {
                left = fold(new Binary("&&", left, this.equality()));
            }
            return left;
        }

        Object equality() {
            Object left = this.compare();
            while (true) {
                if (this.skip("==")) {
                    left = fold(new Binary("==", left, this.compare()));
                } else if (this.skip("!=")) {
                    left = fold(new Binary("!=", left, this.compare()));
                } else {
                    return left;
                }
            }
        }

        Object compare() {
            Object left = this.sum();
            while (true) {
                String op = this.skip("<=") ? "<=" : this.skip(">=") ? ">="
                        : this.skipOp("<") ? "<" : this.skipOp(">") ? ">" : null;
                if (op == null) {
                    return left;
                }
                left = fold(new Binary(op, left, this.sum()));
            }
        }

        Object sum() {
            Object left = this.product();
            while (true) {
                String op = this.skipOp("+") ? "+" : this.skipOp("-") ? "-" : null;
                if (op == null) {
                    return left;
                }
                left = fold(new Binary(op, left, this.product()));
            }
        }

        Object product() {
            Object left = this.unary();
            while (true) {
                String op = this.skipOp("*") ? "*" : this.skipOp("/") ? "/" : this.skipOp("%") ? "%" : null;
                if (op == null) {
                    return left;
                }
                left = fold(new Binary(op, left, this.unary()));
            }
        }

        Object unary() {
            if (this.skipOp("!", "=")) {
                return fold(new Unary("!", this.unary()));
            }
            if (this.skipOp("-")) {
                return fold(new Unary("-", this.unary()));
            }
            return this.postfix();
        }

        Object postfix() {
            Object obj = this.primary();
            while (true) {
                if (this.skipOp(".")) {
                    obj = fold(new Member(obj, this.name()));
                } else if (this.skip("[")) {
                    Object index = this.statement();
                    if (!this.skip("]")) {
                        throw this.error("']' expected");
                    }
                    obj = fold(new Index(obj, index));
                } else {
                    return obj;
                }
            }
        }

        boolean isNameStart(char c) {
            return Character.isLetter(c) || c == '_';
        }

        String name() {
            this.skipSpace();
            int begin = this.pos;
            if (this.pos < this.text.length() && (Character.isLetter(this.text.charAt(this.pos))
                    || this.text.charAt(this.pos) == '_')) {
                this.pos++;
                while (this.pos < this.text.length() && (Character.isLetterOrDigit(this.text.charAt(this.pos))
                        || this.text.charAt(this.pos) == '_' || this.text.charAt(this.pos) == '$')) {
                    this.pos++;
                }
            }
            if (begin == this.pos) {
                throw this.error("A name expected");
            }
            return this.text.substring(begin, this.pos);
        }

        Object primary() {
            this.skipSpace();
            if (this.pos >= this.text.length()) {
                throw this.error("An operand expected");
            }
            char c = this.text.charAt(this.pos);
            if (c == '(') {
                this.pos++;
                Object r = this.statement();
                if (!this.skip(")")) {
                    throw this.error("')' expected");
                }
                return r;
            }
            if (c == '\'' || c == '"') {
                return this.string(c);
            }
            if (Character.isDigit(c) || (c == '.' && this.pos + 1 < this.text.length()
                    && Character.isDigit(this.text.charAt(this.pos + 1)))) {
                return this.number();
            }
            if (c == '$') {
                this.pos++;
                return new VarRef("$" + this.name());
            }
            String name = this.name();
            if ("true".equals(name)) {
                return Boolean.TRUE;
            } else if ("false".equals(name)) {
                return Boolean.FALSE;
            } else if ("null".equals(name)) {
                return null;
            }
            if (this.skip("(")) {
                List<Object> args = new ArrayList<Object>();
                if (!this.skip(")")) {
                    do {
                        args.add(this.statement());
                    } while (this.skip(","));
                    if (!this.skip(")")) {
                        throw this.error("')' expected");
                    }
                }
                return fold(new Call(name, args.toArray()));
            }
            // a data reference: the parts must follow each other without spaces (so "a ? b : c" stays a ternary)
            List<String> parts = new ArrayList<String>();
            StringBuilder config = new StringBuilder(name);
            boolean onlyDots = true;
            while (this.pos + 1 < this.text.length() && (this.text.charAt(this.pos) == '.'
                    || this.text.charAt(this.pos) == ':') && isNameStart(this.text.charAt(this.pos + 1))) {
                char sep = this.text.charAt(this.pos++);
                onlyDots &= sep == '.';
                String part = this.name();
                parts.add(part);
                config.append(sep).append(part);
            }
            DataHandler h = new DataHandler("expression", false, false);
            try {
                h.setConfig(config.toString());
                return h;
            } catch (RuntimeException ex) {
                if (parts.isEmpty() || !onlyDots) {
                    throw ex;
                }
            }
            // not a map name: a key of the data map, then members of its value
            h = new DataHandler("expression", false, false);
            h.setConfig(name);
            Object r = h;
            for (String part : parts) {
                r = new Member(r, part);
            }
            return r;
        }

        Object string(char quote) {
            StringBuilder buf = new StringBuilder();
            this.pos++;
            while (this.pos < this.text.length()) {
                char c = this.text.charAt(this.pos++);
                if (c == quote) {
                    return buf.toString();
                }
                if (c == '\\' && this.pos < this.text.length()) {
                    char n = this.text.charAt(this.pos++);
                    switch (n) {
                        case 'n': buf.append('\n'); break;
                        case 't': buf.append('\t'); break;
                        case 'r': buf.append('\r'); break;
                        case 'u':
                            buf.append((char) Integer.parseInt(this.text.substring(this.pos, this.pos + 4), 16));
                            this.pos += 4;
                            break;
                        default: buf.append(n);
                    }
                } else {
                    buf.append(c);
                }
            }
            throw this.error("Unclosed string");
        }

        Object number() {
            int begin = this.pos;
            boolean decimal = false;
            while (this.pos < this.text.length()) {
                char c = this.text.charAt(this.pos);
                if (Character.isDigit(c)) {
                    this.pos++;
                } else if (c == '.' && !decimal && this.pos + 1 < this.text.length()
                        && Character.isDigit(this.text.charAt(this.pos + 1))) {
                    decimal = true;
                    this.pos++;
                } else {
                    break;
                }
            }
            String s = this.text.substring(begin, this.pos);
            if (decimal) {
                return Double.valueOf(s);
            }
            long v = Long.parseLong(s);
            return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (Object) Integer.valueOf((int) v) : Long.valueOf(v);
        }
    }

    /** Computes a node at parse time when all its parts are constant. */
    private static Object fold(AbstractExpression e) {
        return e.isConst() ? e.getResult(null) : e;
    }

    // ---------------------------------------------------------------- nodes

    private static class Const extends AbstractExpression {
        private final Object value;

        Const(Object value) {
            this.value = value;
        }

        public Object getResult(AppData data) {
            return this.value;
        }

        public boolean isConst() {
            return true;
        }
    }

    private static class DataRef extends AbstractExpression {
        private final DataHandler handler;

        DataRef(DataHandler handler) {
            this.handler = handler;
        }

        public Object getResult(AppData data) {
            return this.handler.getData(data, false);
        }
    }

    private static class VarRef extends AbstractExpression {
        private final String name;
        private final VarCache.VarInfo parsedInfo;

        VarRef(String name) {
            this.name = name;
            AppData data = AppData.getCurrentData();
            VarCache cache = data == null ? null : data.varCache;
            this.parsedInfo = cache == null ? null : cache.getVarInfo(name, 1, null);
        }

        VarCache.VarInfo info(AppData data) {
            VarCache.VarInfo info = data.varCache == null ? null : data.varCache.findVarInfo(this.name);
            if (info == null) {
                info = this.parsedInfo;
            }
            if (info == null) {
                throw new IllegalStateException("Not found variable [" + this.name + "].");
            }
            return info;
        }

        public Object getResult(AppData data) {
            return this.info(data).getValue(data);
        }
    }

    private static class Assign extends AbstractExpression {
        private final Object target;
        private final Object value;

        Assign(Object target, Object value) {
            this.target = target;
            this.value = value;
        }

        public Object getResult(AppData data) {
            Object v = getValue(this.value, data);
            if (this.target instanceof VarRef) {
                ((VarRef) this.target).info(data).setValue(data, v);
            } else {
                ((DataHandler) this.target).setData(data, v);
            }
            return v;
        }
    }

    private static boolean constant(Object o) {
        return isConstObject(o) || (o instanceof AbstractExpression && ((AbstractExpression) o).isConst());
    }

    private static class Ternary extends AbstractExpression {
        private final Object cond;
        private final Object a;
        private final Object b;

        Ternary(Object cond, Object a, Object b) {
            this.cond = cond;
            this.a = a;
            this.b = b;
        }

        public Object getResult(AppData data) {
            return getValue(BooleanConverter.toBoolean(getValue(this.cond, data)) ? this.a : this.b, data);
        }

        public boolean isConst() {
            return constant(this.cond) && constant(this.a) && constant(this.b);
        }
    }

    private static class Unary extends AbstractExpression {
        private final String op;
        private final Object arg;

        Unary(String op, Object arg) {
            this.op = op;
            this.arg = arg;
        }

        public Object getResult(AppData data) {
            Object v = getValue(this.arg, data);
            if ("!".equals(this.op)) {
                return Boolean.valueOf(!BooleanConverter.toBoolean(v));
            }
            return arithmetic("-", Integer.valueOf(0), v);
        }

        public boolean isConst() {
            return constant(this.arg);
        }
    }

    private static class Binary extends AbstractExpression {
        private final String op;
        private final Object left;
        private final Object right;

        Binary(String op, Object left, Object right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        public Object getResult(AppData data) {
            Object l = getValue(this.left, data);
            if ("&&".equals(this.op)) {
                return Boolean.valueOf(BooleanConverter.toBoolean(l)
                        && BooleanConverter.toBoolean(getValue(this.right, data)));
            }
            if ("||".equals(this.op)) {
                return Boolean.valueOf(BooleanConverter.toBoolean(l)
                        || BooleanConverter.toBoolean(getValue(this.right, data)));
            }
            Object r = getValue(this.right, data);
            if ("==".equals(this.op)) {
                return Boolean.valueOf(same(l, r));
            } else if ("!=".equals(this.op)) {
                return Boolean.valueOf(!same(l, r));
            } else if (this.op.startsWith("<") || this.op.startsWith(">")) {
                int c = compare(l, r);
                return Boolean.valueOf("<".equals(this.op) ? c < 0 : "<=".equals(this.op) ? c <= 0
                        : ">".equals(this.op) ? c > 0 : c >= 0);
            } else if ("+".equals(this.op) && (l instanceof String || r instanceof String)) {
                return String.valueOf(l) + String.valueOf(r);
            }
            return arithmetic(this.op, l, r);
        }

        public boolean isConst() {
            return constant(this.left) && constant(this.right);
        }
    }

    private static class Member extends AbstractExpression {
        private final Object obj;
        private final String name;

        Member(Object obj, String name) {
            this.obj = obj;
            this.name = name;
        }

        public Object getResult(AppData data) {
            Object o = getValue(this.obj, data);
            if (o == null) {
                return null;
            }
            if (o instanceof Map) {
                return ((Map<?, ?>) o).get(this.name);
            }
            if (BeanTool.checkBean(o.getClass())) {
                return BeanTool.getBeanMap(o).get(this.name);
            }
            if ("length".equals(this.name) && o.getClass().isArray()) {
                return Integer.valueOf(Array.getLength(o));
            }
            throw new IllegalArgumentException("Can't read [" + this.name + "] of ["
                    + o.getClass().getName() + "].");
        }

        public boolean isConst() {
            return constant(this.obj);
        }
    }

    private static class Index extends AbstractExpression {
        private final Object obj;
        private final Object index;

        Index(Object obj, Object index) {
            this.obj = obj;
            this.index = index;
        }

        public Object getResult(AppData data) {
            Object o = getValue(this.obj, data);
            Object i = getValue(this.index, data);
            if (o == null) {
                return null;
            }
            if (o instanceof Map) {
                Object v = ((Map<?, ?>) o).get(i);
                return v == null && i != null ? ((Map<?, ?>) o).get(i.toString()) : v;
            }
            int n = ((Number) toNumber(i)).intValue();
            if (o instanceof List) {
                List<?> list = (List<?>) o;
                return n >= 0 && n < list.size() ? list.get(n) : null;
            }
            if (o.getClass().isArray()) {
                return n >= 0 && n < Array.getLength(o) ? Array.get(o, n) : null;
            }
            throw new IllegalArgumentException("Can't index [" + o.getClass().getName() + "].");
        }

        public boolean isConst() {
            return constant(this.obj) && constant(this.index);
        }
    }

    private static class Call extends AbstractExpression {
        private final String name;
        private final Object[] args;
        private final SpecialOpt opt;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
            SpecialOpt tmp = null;
            for (SpecialCreater c : CREATERS) {
                tmp = c.create(name, args);
                if (tmp != null) {
                    break;
                }
            }
            if (tmp == null) {
                throw new IllegalArgumentException("Unknown function [" + name + "].");
            }
            this.opt = tmp;
        }

        public Object getResult(AppData data) {
            Object[] values = new Object[this.args.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = getValue(this.args[i], data);
            }
            return this.opt.exec(values);
        }

        public boolean isConst() {
            if (!this.opt.isStabile()) {
                return false;
            }
            for (Object a : this.args) {
                if (!constant(a)) {
                    return false;
                }
            }
            return true;
        }
    }

    // ---------------------------------------------------------------- value helpers

    private static boolean same(Object l, Object r) {
        if (l instanceof Number && r instanceof Number) {
            return toDecimal(l).compareTo(toDecimal(r)) == 0;
        }
        return l == null ? r == null : l.equals(r);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object l, Object r) {
        if (l == null || r == null) {
            throw new IllegalArgumentException("Can't compare null.");
        }
        if (l instanceof Number || r instanceof Number) {
            return toDecimal(toNumber(l)).compareTo(toDecimal(toNumber(r)));
        }
        if (l instanceof Date && r instanceof Date) {
            return ((Date) l).compareTo((Date) r);
        }
        if (l instanceof Comparable && l.getClass().isInstance(r)) {
            return ((Comparable) l).compareTo(r);
        }
        return l.toString().compareTo(r.toString());
    }

    private static Object toNumber(Object v) {
        if (v instanceof Number) {
            return v;
        }
        if (v == null) {
            throw new IllegalArgumentException("A number expected but null found.");
        }
        if (v instanceof Boolean) {
            return Integer.valueOf(((Boolean) v).booleanValue() ? 1 : 0);
        }
        return new BigDecimal(v.toString().trim());
    }

    private static BigDecimal toDecimal(Object v) {
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    private static boolean integral(Object v) {
        return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte
                || (v instanceof BigDecimal && ((BigDecimal) v).scale() <= 0);
    }

    private static Object arithmetic(String op, Object l, Object r) {
        Object a = toNumber(l);
        Object b = toNumber(r);
        if (integral(a) && integral(b) && !("/".equals(op) && ((Number) b).longValue() != 0
                && ((Number) a).longValue() % ((Number) b).longValue() != 0)) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            long v;
            if ("+".equals(op)) {
                v = x + y;
            } else if ("-".equals(op)) {
                v = x - y;
            } else if ("*".equals(op)) {
                v = x * y;
            } else if ("/".equals(op)) {
                v = x / y;
            } else {
                v = x % y;
            }
            boolean asLong = a instanceof Long || b instanceof Long || v < Integer.MIN_VALUE || v > Integer.MAX_VALUE;
            return asLong ? (Object) Long.valueOf(v) : Integer.valueOf((int) v);
        }
        double x = ((Number) a).doubleValue();
        double y = ((Number) b).doubleValue();
        if ("+".equals(op)) {
            return Double.valueOf(x + y);
        } else if ("-".equals(op)) {
            return Double.valueOf(x - y);
        } else if ("*".equals(op)) {
            return Double.valueOf(x * y);
        } else if ("/".equals(op)) {
            return Double.valueOf(x / y);
        }
        return Double.valueOf(x % y);
    }

}
