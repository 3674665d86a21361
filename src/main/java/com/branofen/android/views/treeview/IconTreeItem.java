package com.branofen.android.views.treeview;

/**
 * Value of a tree node: an icon (string resource of the icon text) and a label.
 */
public class IconTreeItem {
    /**
     * String resource id, shown through TextView.setText(int).
     */
    public int icon;
    public String text;

    public IconTreeItem(int icon, String text) {
        this.icon = icon;
        this.text = text;
    }
}
