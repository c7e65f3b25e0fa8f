package org.daldanex.ncd.common.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A spinner whose tap opens a multi-choice list. The spinner shows the chosen items joined by
 * commas; getOthers holds the free text the form keeps for the "other" choice.
 */
public class MultiSelectionSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener {

    private String[] items = new String[0];
    private boolean[] selection = new boolean[0];
    private String others;
    private View.OnClickListener multiSelectListener;
    private final ArrayAdapter<String> displayAdapter;

    public MultiSelectionSpinner(Context context) {
        this(context, null);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        displayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(displayAdapter);
    }

    /** Sets the choices, all ticked or all unticked. */
    public void setItems(String[] items, boolean selected) {
        this.items = items;
        this.selection = new boolean[items.length];
        Arrays.fill(selection, selected);
        refreshDisplay();
    }

    /** Ticks exactly the given items; others are unticked. */
    public void setSelection(String[] selectedItems) {
        Arrays.fill(selection, false);
        for (String selected : selectedItems) {
            for (int i = 0; i < items.length; i++) {
                if (items[i].equals(selected.trim())) {
                    selection[i] = true;
                }
            }
        }
        refreshDisplay();
    }

    /** Ticks exactly the item at index; an index outside the list unticks all. */
    @Override
    public void setSelection(int index) {
        Arrays.fill(selection, false);
        if (index >= 0 && index < selection.length) {
            selection[index] = true;
        }
        refreshDisplay();
    }

    public String getSelectedItemsAsString() {
        List<String> chosen = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (selection[i]) {
                chosen.add(items[i]);
            }
        }
        return android.text.TextUtils.join(",", chosen);
    }

    public String getOthers() {
        return others;
    }

    public void setOthers(String others) {
        this.others = others;
    }

    /** Told, with this spinner, after each tick or untick. */
    public void setOnClickMultiSelectListener(View.OnClickListener listener) {
        this.multiSelectListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (which >= 0 && which < selection.length) {
            selection[which] = isChecked;
            refreshDisplay();
            if (multiSelectListener != null) {
                multiSelectListener.onClick(this);
            }
        }
    }

    @Override
    public boolean performClick() {
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items, selection, this)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }

    private void refreshDisplay() {
        displayAdapter.clear();
        displayAdapter.add(getSelectedItemsAsString());
        displayAdapter.notifyDataSetChanged();
    }
}
