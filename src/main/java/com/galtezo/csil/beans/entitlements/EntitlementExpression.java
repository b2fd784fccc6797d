/*
 * Builds expression trees from mutable nodes, each an int operation code plus a raw child list
 * holding either nested expressions or, for a leaf, an operation name.
 */
package com.galtezo.csil.beans.entitlements;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A node of an entitlement expression tree. The operation says how the children combine: 0 is OR
 * and 1 is AND over child expressions; 2 is a leaf whose first child is an operation name.
 */
public class EntitlementExpression implements Serializable {

    private static final long serialVersionUID = 1L;

    private int operation;
    /**
     * Raw list, so any object can be added; readers cast by the node's operation. Starts empty,
     * never null until setChildren replaces it.
     */
    private ArrayList children = new ArrayList();

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public ArrayList getChildren() {
        return children;
    }

    public void setChildren(ArrayList children) {
        this.children = children;
    }
}
