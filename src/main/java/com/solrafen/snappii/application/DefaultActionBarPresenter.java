/*
 * Uses the base presenter unchanged, supplying only the main menu resource.
 */
package com.solrafen.snappii.application;

public class DefaultActionBarPresenter extends BaseActionBarPresenter {

	@Override
	public int getMenu() {
		return com.snappii.construction_photos_app.R.menu.main_menu;
	}
}
