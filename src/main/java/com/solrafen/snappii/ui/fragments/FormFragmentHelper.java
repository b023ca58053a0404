/*
 * Configures a FormView from the fragment's argument bundle in a fixed order. It binds the control
 * and a database interactor, sets the form type and parent, and installs a behaviour config that
 * loads, computes defaults and saves the initial state. It then adjusts that config for saved
 * state, a finished login wait and a child form's result. Last, it sets the form value and calls
 * performBehaviour, which acts on the flags prepared before it.
 */
package com.solrafen.snappii.ui.fragments;

import android.os.Bundle;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.ui.view.form.FormBehaviourConfig;
import com.solrafen.snappii.ui.view.form.FormResult;
import com.solrafen.snappii.ui.view.form.FormValueDatabaseInteractor;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.values.SFormValue;

import java.io.Serializable;

/**
 * Sets a FormFragment's FormView up from the fragment's arguments (written by AppDispatcher): the
 * form's control, its values (those the form manager holds for it), saved state, the result of
 * a child form and the submit of a form that waited for a login.
 */
public class FormFragmentHelper {
    private final Bundle args;

    public FormFragmentHelper(Bundle args) {
        this.args = args;
    }

    public void initNewState(FormView formView, Config config) {
        // A fresh fragment takes its saved state, if any, from the "mainSaveState" argument;
        // restoreState can also be called directly with another saved state.
        restoreState(formView, config, args.getSerializable("mainSaveState"));
    }

    public void restoreState(FormView formView, Config config, Serializable savedState) {
        String controlId = args.getString("controlId");
        Control control = config.getControlById(controlId);
        NavigationAction action = (NavigationAction) args.getSerializable("action_to");
        Bundle start = args.getBundle("start_arguments");

        formView.initView(control, new FormValueDatabaseInteractor(formView.getContext()));
        // A detail-view entry gives type 2; any other action, or a missing one, gives type 1.
        formView.setType(action == NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW ? 2 : 1);
        formView.setParentControlId(start != null ? start.getString("parentControlId") : null);
        FormBehaviourConfig behaviour = new FormBehaviourConfig();
        behaviour.needLoad = true;
        behaviour.needCalcDefault = true;
        behaviour.needSaveInitialState = true;
        formView.setBehaviourConfig(behaviour);
        if (savedState != null) {
            formView.loadState(savedState);
            // loadState may replace the behaviour config, so it is read back before its flags are
            // cleared. A restored form does not reload and does not repeat a pending submit or
            // result.
            behaviour = formView.getBehaviourConfig();
            behaviour.needLoad = false;
            behaviour.needSubmitAfterLoad = false;
            behaviour.needProcessResult = false;
        }
        // This runs after the restore, so a login wait that ends here turns submit-after-load back
        // on even for a restored form.
        if (LoginUtils.endLoginWait(controlId)) {
            behaviour.needSubmitAfterLoad = true;
        }
        SFormValue formResult = (SFormValue) args.getSerializable("formResult");
        if (formResult != null) {
            Bundle returned = args.getBundle("returned_start_arguments");
            FormResult result = new FormResult();
            result.resultNavigationAction = (NavigationAction) args.getSerializable("action_from");
            result.resultValue = formResult;
            if (returned != null) {
                result.tableId = returned.getString("tableId");
                // A missing position stays null instead of 0, so "no position" can be told apart
                // from the first row.
                result.position = returned.containsKey("position") ? returned.getInt("position") : null;
                result.parentControlId = returned.getString("parentControlId");
            }
            behaviour.needProcessResult = true;
            behaviour.formResult = result;
        }

        SFormValue value = SnappiiApplication.getFormManager().getCurrentValue();
        // The form manager's current value is reused only when it belongs to this control;
        // otherwise the form starts from a new empty value for controlId.
        if (value == null || !controlId.equals(value.getControlId())) {
            value = new SFormValue(controlId);
        }
        formView.setValue(value);
        formView.performBehaviour();
    }
}
