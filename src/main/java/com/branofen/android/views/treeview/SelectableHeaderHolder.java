/*
 * Builds one tree row per node as a horizontal LinearLayout holding an arrow, a check box, the
 * icon text and the label. The tree library calls createNodeView first, then toggle when the node
 * expands or collapses and toggleSelectionMode when selection mode changes. Those two reuse the
 * views that createNodeView stored in the fields, so they depend on it having run for this holder.
 * The check box writes straight into the node's selected flag, and toggleSelectionMode reads that
 * flag back into the box.
 */
package com.branofen.android.views.treeview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;

/**
 * Tree row: an expand arrow (nodes with children), a check box (leaves, in selection mode), the
 * icon and the label, indented by the node's level. Checking a leaf selects its node.
 */
public class SelectableHeaderHolder extends TreeNode.BaseNodeViewHolder<IconTreeItem> {
    /**
     * Assigned only in createNodeView; toggle and toggleSelectionMode dereference these fields, so
     * calling either before the row view exists throws a NullPointerException.
     */
    private TextView mArrowView;
    private CheckBox mCheckBox;

    public SelectableHeaderHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, IconTreeItem value) {
        // 8 dp in pixels, truncated: at density 2 this gives 16 px, and at density 1.5 it gives 12
        // px.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // The left inset grows by two paddings per level beyond level 1. With 16 px padding, level
        // 1 gets 16 px and level 3 gets 16*2*2+16 = 80 px. Level 0 is clamped by max(0, ...) to
        // the same 16 px as level 1.
        layout.setPadding(padding * 2 * Math.max(0, node.getLevel() - 1) + padding, padding, padding, padding);

        mArrowView = new TextView(context);
        // GONE rather than INVISIBLE, so a leaf row gives up the arrow's width and its icon starts
        // further left than the icons of its expandable siblings.
        mArrowView.setVisibility(node.isLeaf() ? View.GONE : View.VISIBLE);
        layout.addView(mArrowView);

        mCheckBox = new CheckBox(context);
        // Stays hidden until toggleSelectionMode turns selection mode on for a leaf.
        mCheckBox.setVisibility(View.GONE);
        // The lambda captures this row's node, so a tick is stored in the model at once. The
        // setChecked call in toggleSelectionMode also fires it, which writes back the value just
        // read.
        mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> node.setSelected(isChecked));
        layout.addView(mCheckBox);

        TextView iconView = new TextView(context);
        // icon is resolved through setText(int) as a string resource id, so an id that is not a
        // string resource throws when the row is built.
        iconView.setText(value.icon);
        iconView.setPadding(padding, 0, padding, 0);
        layout.addView(iconView);

        TextView textView = new TextView(context);
        textView.setText(value.text);
        layout.addView(textView);

        // Sets the arrow glyph for the state the node already has, so a row built while expanded
        // does not start with the collapsed arrow.
        toggle(node.isExpanded());
        return layout;
    }

    @Override
    public void toggle(boolean active) {
        // Only the glyph changes; the arrow's visibility is fixed when the row is created, so
        // leaves never show it.
        mArrowView.setText(active ? "\u25BE" : "\u25B8");
    }

    @Override
    public void toggleSelectionMode(boolean editMode) {
        // mNode comes from the base holder; the box appears only when both conditions hold, so
        // rows with children never get one.
        mCheckBox.setVisibility(editMode && mNode.isLeaf() ? View.VISIBLE : View.GONE);
        // Reloads the box from the model so the selection survives leaving and re-entering
        // selection mode.
        mCheckBox.setChecked(mNode.isSelected());
    }
}
