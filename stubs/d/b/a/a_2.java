// Stand-in for Android-PickerView's OptionsPickerView (not served by Maven Central), under the
// obfuscated names its caller (home/FabuAdd) uses: a dialog listing the options; picking one
// calls the listener with its index and closes the dialog.
package d.b.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

public class a_2<T> {

    /** OnOptionsSelectListener. */
    public interface a_3 {
        /** onOptionsSelect(options1, option2, options3): the picked positions; a one-level list gives 0 for the other two. */
        void a(int options1, int option2, int options3);
    }

    private final Context context;
    private String title, cancelText = "取消";
    private List<T> options = new ArrayList<T>();
    private int selected;
    private a_3 listener;

    public a_2(Context context) {
        this.context = context;
    }

    /** setCancelText(text): the dialog's cancel button. */
    public void r(String text) {
        cancelText = text;
    }

    /** setSubmitText(text): kept for the caller; picking an item confirms it, so there is no submit button. */
    public void s(String text) {
    }

    /** setTitle(text). */
    public void y(String text) {
        title = text;
    }

    /** setPicker(options): the options, shown by toString(). */
    public void w(List<T> list) {
        options = list;
    }

    /** setCyclic(cyclic): kept for the caller; a list does not wrap around like a wheel. */
    public void u(boolean cyclic) {
    }

    /** setSelectOptions(index): the option marked when the dialog opens. */
    public void x(int index) {
        selected = index;
    }

    /** setOnoptionsSelectListener(listener). */
    public void v(a_3 l) {
        listener = l;
    }

    /** show(). */
    public void t() {
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = String.valueOf(options.get(i));
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(labels, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected = which;
                        dialog.dismiss();
                        if (listener != null) listener.a(which, 0, 0);
                    }
                })
                .setNegativeButton(cancelText, null)
                .show();
    }
}
