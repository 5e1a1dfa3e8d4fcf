// Stand-in for Android-PickerView's OptionsPickerView (not served by Maven Central), with the
// members its caller (home/FabuAdd) uses: a dialog listing the options; picking one calls the
// listener with its index and closes the dialog.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

public class OptionsPickerView<T> {

    public interface OnOptionsSelectListener {
        /** The picked positions; a one-level list gives 0 for the other two. */
        void onOptionsSelect(int options1, int option2, int options3);
    }

    private final Context context;
    private String title, cancelText = "取消";
    private List<T> options = new ArrayList<T>();
    private int selected;
    private OnOptionsSelectListener listener;

    public OptionsPickerView(Context context) {
        this.context = context;
    }

    public void setCancelText(String text) {
        cancelText = text;
    }

    /** Kept for the caller; picking an item confirms it, so there is no submit button. */
    public void setSubmitText(String text) {
    }

    public void setTitle(String text) {
        title = text;
    }

    /** The options, shown by toString(). */
    public void setPicker(List<T> list) {
        options = list;
    }

    /** Kept for the caller; a list does not wrap around like a wheel. */
    public void setCyclic(boolean cyclic) {
    }

    /** The option marked when the dialog opens. */
    public void setSelectOptions(int index) {
        selected = index;
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener l) {
        listener = l;
    }

    /**
     * A plain single-choice AlertDialog that reports a tap at once. The library shows scrolling
     * wheels and reports only on its confirm button.
     */
    public void show() {
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = String.valueOf(options.get(i));
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(labels, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected = which;
                        dialog.dismiss();
                        if (listener != null) listener.onOptionsSelect(which, 0, 0);
                    }
                })
                .setNegativeButton(cancelText, null)
                .show();
    }
}
