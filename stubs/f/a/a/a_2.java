// Stand-in for the PhotoPicker library's entry class (me.iwf.photopicker.PhotoPicker, not served
// by Maven Central), under the obfuscated names this app's callers use (FabuAdd, MyinfoSet).
package f.a.a;

import android.app.Activity;
import android.content.Intent;

public class a_2 {

    /** REQUEST_CODE of the picker's result. */
    public static final int REQUEST_CODE = 233;

    /** builder(): a new picker request. */
    public static a_3 a() {
        return new a_3();
    }

    /** PhotoPickerBuilder. */
    public static class a_3 {
        private int count = 9;

        /** setPhotoCount(count): the most photos that may be chosen. */
        public a_3 b(int photoCount) {
            count = photoCount;
            return this;
        }

        /** start(activity): opens the picker; the result comes back with REQUEST_CODE. */
        public void c(Activity activity) {
            Intent intent = new Intent(activity, PhotoPickerActivity.class);
            intent.putExtra(PhotoPickerActivity.EXTRA_MAX_COUNT, count);
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
