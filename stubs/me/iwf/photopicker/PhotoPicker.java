// Stand-in for the PhotoPicker library's entry class (not served by Maven Central), with the
// members its callers use (FabuAdd, MyinfoSet).
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;

public class PhotoPicker {

    /** The request code of the picker's result. */
    public static final int REQUEST_CODE = 233;

    /** A new picker request. */
    public static PhotoPickerBuilder builder() {
        return new PhotoPickerBuilder();
    }

    public static class PhotoPickerBuilder {
        private int count = 9;

        /** The most photos that may be chosen. */
        public PhotoPickerBuilder setPhotoCount(int photoCount) {
            count = photoCount;
            return this;
        }

        /** Opens the picker; the result comes back with REQUEST_CODE. */
        public void start(Activity activity) {
            Intent intent = new Intent(activity, PhotoPickerActivity.class);
            intent.putExtra(PhotoPickerActivity.EXTRA_MAX_COUNT, count);
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
