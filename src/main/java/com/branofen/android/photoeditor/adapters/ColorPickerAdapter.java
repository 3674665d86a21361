/*
 * Feeds a RecyclerView a fixed palette of color swatches built from color resources, optionally
 * led by one extra first entry. Each bound row tints its view with its swatch's resource, and a
 * tap on it hands the resolved color int to the listener supplied at construction. The palette is
 * filled once in the constructor and not changed afterwards, so showing a different palette means
 * building a new adapter.
 */
package com.branofen.android.photoeditor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.MyViewHolder> {

    private Context context;
    private OnColorPickerClickListener onColorPickerClickListener;
    /**
     * Holds color resource IDs, not color values; they are resolved against context only when a
     * row is bound or tapped.
     */
    private List<Integer> list = new ArrayList<>();

    /**
     * Receives a resolved ARGB color int, not a resource ID.
     */
    public interface OnColorPickerClickListener {
        void onColorPickerClickListener(int colorCode);
    }

    /**
     * With includeTransparent true, color_picker00 is prepended, giving 28 entries instead of 27
     * and shifting every other swatch one position to the right.
     */
    public ColorPickerAdapter(Context context, boolean includeTransparent, OnColorPickerClickListener onColorPickerClickListener) {
        this.context = context;
        this.onColorPickerClickListener = onColorPickerClickListener;
        if (includeTransparent) list.add(R.color.color_picker00);
        list.add(R.color.color_picker01);
        list.add(R.color.color_picker02);
        list.add(R.color.color_picker03);
        list.add(R.color.color_picker04);
        list.add(R.color.color_picker05);
        list.add(R.color.color_picker06);
        list.add(R.color.color_picker07);
        list.add(R.color.color_picker08);
        list.add(R.color.color_picker09);
        list.add(R.color.color_picker10);
        list.add(R.color.color_picker11);
        list.add(R.color.color_picker12);
        list.add(R.color.color_picker13);
        list.add(R.color.color_picker14);
        list.add(R.color.color_picker15);
        list.add(R.color.color_picker16);
        list.add(R.color.color_picker17);
        list.add(R.color.color_picker18);
        list.add(R.color.color_picker19);
        list.add(R.color.color_picker20);
        list.add(R.color.color_picker21);
        list.add(R.color.color_picker22);
        list.add(R.color.color_picker23);
        list.add(R.color.color_picker24);
        list.add(R.color.color_picker25);
        list.add(R.color.color_picker26);
        list.add(R.color.color_picker27);
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        View viewColor;

        public MyViewHolder(View view) {
            super(view);
            viewColor = view.findViewById(R.id.viewColor);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_color_picker, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ColorPickerAdapter.MyViewHolder holder, int position) {
        // The tint is a ColorStateList resolved from the resource, so only the color of the row's
        // background changes, not the drawable itself.
        holder.viewColor.setBackgroundTintList(ContextCompat.getColorStateList(context, list.get(position)));
        // The click handler is replaced on every bind for the position being shown; a null
        // listener makes taps do nothing.
        holder.viewColor.setOnClickListener(view -> {
            if (onColorPickerClickListener != null)
                onColorPickerClickListener.onColorPickerClickListener(ContextCompat.getColor(context, list.get(position)));
        });
    }

    @Override
    public int getItemCount() {
        // Either 27 or 28, fixed at construction.
        return list.size();
    }
}
