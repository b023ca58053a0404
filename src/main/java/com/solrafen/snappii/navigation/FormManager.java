package com.solrafen.snappii.navigation;

import android.os.Bundle;

import com.solrafen.snappii.navigation.transaction.Back;
import com.solrafen.snappii.navigation.transaction.Forward;
import com.solrafen.snappii.navigation.transaction.Save;
import com.solrafen.snappii.navigation.transaction.Transition;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the stack of open forms of each tab and turns pushes and pops into transitions for the
 * registered dispatcher. A push with {@link NavigationAction#CHANGE_TAB} (or the first push)
 * makes the form's control id the current tab, showing that tab's top form again if it is open.
 */
public class FormManager {
    private final Map<String, List<NavigationStackItem>> tabs = new HashMap<>();
    /**
     * "" is the current tab before the first push and after resetTabs.
     */
    private String currentTab = "";
    /**
     * Null while none is registered. Transitions are then dropped, but the stacks still change.
     */
    private Dispatcher dispatcher;

    public void registerDispatcher(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void unregisterDispatcher() {
        dispatcher = null;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public boolean isFirstFormForTab(String tabId) {
        List<NavigationStackItem> stack = tabs.get(tabId);
        // An unknown tab also counts as being at its first form.
        return stack == null || stack.size() <= 1;
    }

    public int getCurrentTabSize() {
        List<NavigationStackItem> stack = tabs.get(currentTab);
        return stack == null ? 0 : stack.size();
    }

    /** The values of the form on top of the current tab, or null. */
    public SFormValue getCurrentValue() {
        NavigationStackItem top = top(currentTab);
        return top == null ? null : top.formValue;
    }

    public void pushForm(SFormValue formValue) {
        pushForm(formValue, NavigationAction.DEFAULT, null);
    }

    public void pushForm(SFormValue formValue, NavigationAction action, Bundle extras) {
        // Null on the first push, since nothing is shown yet.
        NavigationStackItem from = top(currentTab);
        NavigationStackItem to;
        // The first push into empty tabs starts a tab keyed by the form's control id, whatever its
        // action.
        if (action == NavigationAction.CHANGE_TAB || tabs.isEmpty()) {
            currentTab = formValue.getControlId();
            to = top(currentTab);
            // When that tab is already open, its top form is shown again and formValue is not
            // pushed.
            if (to == null) {
                to = new NavigationStackItem(formValue, action, extras);
                stack(currentTab).add(to);
            }
        } else {
            to = new NavigationStackItem(formValue, action, extras);
            stack(currentTab).add(to);
        }
        // Sent even when from and to are the same item, as with CHANGE_TAB to the current tab.
        dispatch(new Forward(from, to));
    }

    /** Closes the top form of the current tab; the root form stays. */
    public void popForm(SFormValue formValue, boolean saveResult) {
        List<NavigationStackItem> stack = stack(currentTab);
        // A tab's root form is never popped. With fewer than two forms, nothing is dispatched.
        if (stack.size() < 2) {
            return;
        }
        NavigationStackItem from = stack.remove(stack.size() - 1);
        // to is the new top form, read after the removal.
        dispatch(new Back(from, stack.get(stack.size() - 1), saveResult));
    }

    public void resetTabs() {
        // Forgets every stack without dispatching anything.
        tabs.clear();
        currentTab = "";
    }

    /** Lets the shown form store its data, then closes every form above the tab's root. */
    public void backToRootForm() {
        // The deferred runnable below trims this same list, not the tab that is current when it
        // runs.
        final List<NavigationStackItem> stack = stack(currentTab);
        if (stack.size() < 2) {
            return;
        }
        // The stack is trimmed only when the dispatcher runs the Save. Without a dispatcher, the
        // forms stay.
        dispatch(new Save(() -> {
            // Read when the Save runs. Example: 4 forms means 3 are removed, then Back goes from
            // the 4th to the root.
            NavigationStackItem from = stack.get(stack.size() - 1);
            while (stack.size() > 1) {
                stack.remove(stack.size() - 1);
            }
            dispatch(new Back(from, stack.get(0), false));
        }));
    }

    /**
     * Null for an unknown or empty tab. Unlike stack(), it never creates an entry.
     */
    private NavigationStackItem top(String tab) {
        List<NavigationStackItem> stack = tabs.get(tab);
        return stack == null || stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * Creates and stores an empty stack on first use.
     */
    private List<NavigationStackItem> stack(String tab) {
        List<NavigationStackItem> stack = tabs.get(tab);
        if (stack == null) {
            stack = new ArrayList<>();
            tabs.put(tab, stack);
        }
        return stack;
    }

    private void dispatch(Transition transition) {
        if (dispatcher != null) {
            dispatcher.dispatch(transition);
        }
    }
}
