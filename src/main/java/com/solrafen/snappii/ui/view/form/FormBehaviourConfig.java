package com.solrafen.snappii.ui.view.form;

import java.io.Serializable;

/** What a form does once it has loaded. */
public class FormBehaviourConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean needRefreshManualControls;
    public boolean needSubmitAfterLoad;
    public boolean needProcessResult;
    public boolean needSaveInitialState;
    public boolean needLoad;
    public boolean needCalcDefault;
    public FormResult formResult;
}
