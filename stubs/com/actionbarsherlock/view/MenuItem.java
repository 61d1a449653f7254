/*
 * Stand-in for ActionBarSherlock's MenuItem: the platform menu item under the Sherlock type.
 */
package com.actionbarsherlock.view;

/**
 * A final class here; the library's MenuItem is an interface.
 */
public final class MenuItem {
    public static final int SHOW_AS_ACTION_IF_ROOM = android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM;

    private final android.view.MenuItem item;

    public MenuItem(android.view.MenuItem item) {
        this.item = item;
    }

    public MenuItem setIcon(int iconRes) {
        item.setIcon(iconRes);
        return this;
    }

    public void setShowAsAction(int actionEnum) {
        item.setShowAsAction(actionEnum);
    }

    public int getItemId() {
        return item.getItemId();
    }
}
