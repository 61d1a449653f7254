/*
 * Stand-in for ActionBarSherlock's Menu: the platform menu under the Sherlock type.
 */
package com.actionbarsherlock.view;

/**
 * Class here, interface in the library.
 */
public final class Menu {
    public static final int NONE = android.view.Menu.NONE;

    private final android.view.Menu menu;

    public Menu(android.view.Menu menu) {
        this.menu = menu;
    }

    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return new MenuItem(menu.add(groupId, itemId, order, titleRes));
    }
}
