package com.solrafen.snappii.ui.applayouts;

/**
 * Makes the navigation of the main screen.
 */
public interface NavigationFactory {
    NavigationPresenter createPresenter(RootViewHolderImpl rootViewHolder);
}
