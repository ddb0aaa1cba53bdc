// Stand-in for Eterna (self.micromagic), which no registry serves: base of parsed expressions, and evaluation of any parsed item (an Expression, a DataHandler, or a constant).
package self.micromagic.expression;

import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.model.DataHandler;

public abstract class AbstractExpression implements Expression {

    /** The value of an item parseExps returned: Expressions and DataHandlers are evaluated, constants returned. */
    public static Object getValue(Object expr, AppData data) {
        if (expr instanceof Expression) {
            return ((Expression) expr).getResult(data);
        }
        if (expr instanceof DataHandler) {
            return ((DataHandler) expr).getData(data, false);
        }
        return expr;
    }

    /** Whether the result is the same every time (no variables, data or unstable functions). */
    public boolean isConst() {
        return false;
    }

}
