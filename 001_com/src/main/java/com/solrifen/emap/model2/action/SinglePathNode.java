/*
 * Flow node with a single successor: subclasses do their work in executeNode, and execute then
 * returns the next node. Only the first next-node name given is kept; later names, and every order
 * and expression, are ignored.
 */
package com.solrifen.emap.model2.action;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.model.VarCache;

abstract class SinglePathNode extends ActionFlowNode {

    private String nextNodeName;
    private ActionFlowNode next;

    @Override
    public void initialize(ActionFlowImpl flow, List<VarCache.VarInfo> initVars) {
        super.initialize(flow, initVars);
        // The stored name is resolved to a node once, through the inherited actionFlow, after the
        // superclass has initialized.
        next = actionFlow.getNode(nextNodeName, this);
    }

    @Override
    public ActionFlowNode execute(AppData appData)
            throws SQLException, IOException {
        executeNode(appData);
        return next;
    }

    protected abstract void executeNode(AppData appData)
            throws SQLException, IOException;

    @Override
    public void addNextNodeName(String name, int order, String expression) {
        if (nextNodeName == null) {
            nextNodeName = name;
        }
    }

}
