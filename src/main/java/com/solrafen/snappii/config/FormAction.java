package com.solrafen.snappii.config;

/**
 * One action that a form's submit performs.
 */
public class FormAction {

    private String actionType;
    private int dataSourceId;

    /** "submitLogin", "submitSignUp", "dataSource", "email"... */
    public String getActionType() {
        return actionType;
    }

    /** True when the action writes the form into a data source. */
    public boolean isDataSourceAction() {
        return "dataSource".equals(actionType);
    }

    public int getDataSourceId() {
        return dataSourceId;
    }
}
