/*
 * One outgoing path of a gateway node: an expression that decides whether the path is taken, and
 * the node it leads to. Both fields start as configuration strings and are replaced by live
 * objects in initialize, so initialize must run before check or getNext. getScript keeps the
 * original text.
 */
package com.solrifen.emap.model2.action;

import self.micromagic.eterna.digester2.ParseException;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.model.DataHandler;
import self.micromagic.expression.ExprTool;
import self.micromagic.expression.Expression;
import self.micromagic.util.StringTool;
import self.micromagic.util.converter.BooleanConverter;

class GatewayPath {

    private final int index;
    private final String script;
    private Object expression;
    private Object nextNode;

    public GatewayPath(int index, String expression, String nextName) {
        this.index = index;
        this.script = expression;
        this.expression = expression;
        this.nextNode = nextName;
    }

    public void initialize(ActionFlowImpl flow, ActionFlowNode node) {
        // The next-node name is resolved against the flow; from here on nextNode holds an
        // ActionFlowNode, which getNext casts to.
        nextNode = flow.getNode((String) nextNode, node);
        // An empty expression makes the path always pass.
        if (StringTool.isEmpty(expression)) {
            expression = Boolean.TRUE;
        } else {
            try {
                // A semicolon is appended so the text parses as a statement list. Only the first
                // parsed expression is kept, and an empty parse result also means always true.
                Object[] arr = ExprTool.parseExps(expression + ";", true);
                expression = arr.length > 0 ? arr[0] : Boolean.TRUE;
            } catch (Exception ex) {
                String msg = "Error expression [" + expression +
                        "] at gateway " + ActionFlowImpl.getActionFlowNodeName(node) + ".";
                throw new ParseException(msg, ex);
            }
        }
    }

    public int getIndex() {
        return index;
    }

    /**
     * Evaluates an Expression, or reads a DataHandler, against appData. Any other value, such as
     * the Boolean.TRUE default, is converted directly.
     */
    public boolean check(AppData appData) {
        Object r = expression;
        if (r instanceof Expression) {
            r = ((Expression) r).getResult(appData);
        } else if (r instanceof DataHandler) {
            r = ((DataHandler) r).getData(appData, false);
        }
        return BooleanConverter.toBoolean(r);
    }

    public String getScript() {
        return this.script;
    }

    public Object getExpression() {
        return expression;
    }

    public ActionFlowNode getNext() {
        return (ActionFlowNode) nextNode;
    }

}
