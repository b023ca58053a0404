package com.solrafen.snappii.config;

/**
 * One action that a form's submit performs.
 */
public class FormAction {

    /**
     * An empty or null action type matches no kind, so isDataSourceAction gives false for it.
     */
    private String actionType;
    private int dataSourceId;
    private String operationName;
    private String consumerId;

    /** "submitLogin", "submitSignUp", "dataSource", "email"... */
    public String getActionType() {
        return actionType;
    }

    /** True when the action writes the form into a data source. */
    public boolean isDataSourceAction() {
        // The literal goes first so that a null action type gives false instead of throwing.
        return "dataSource".equals(actionType);
    }

    /**
     * This is an int, so it reads 0 when nothing sets it.
     */
    public int getDataSourceId() {
        return dataSourceId;
    }

    /** With {@link #getConsumerId()}, the operation of a submitLogin action that logs in as a custom user. */
    public String getOperationName() {
        return operationName;
    }

    public String getConsumerId() {
        return consumerId;
    }
}
