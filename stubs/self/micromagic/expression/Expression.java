// Stand-in for Eterna (self.micromagic), which no registry serves: a parsed expression (see ExprTool for the syntax), evaluated against the request's AppData.
package self.micromagic.expression;

import self.micromagic.eterna.model.AppData;

public interface Expression {

    Object getResult(AppData data);
}
