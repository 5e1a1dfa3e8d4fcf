// Stand-in for YCUpdateLib's UpdateFragment (not served by Maven Central): an update prompt that
// shows the release notes and one button, "立即更新", which opens the apk link in a viewer
// (browser). A forced update cannot be dismissed. Written from this app's caller only.
package com.ycbjie.ycupdatelib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public class UpdateFragment extends DialogFragment {

    /**
     * Shows the prompt. apkName, packageName and appMd5 are taken for the caller's signature; the
     * stand-in downloads nothing itself, so it does not use them.
     */
    public static void showFragment(FragmentActivity activity, boolean isForceUpdate, String apkUrl, String apkName,
                         String desc, String packageName, String appMd5) {
        UpdateFragment f = new UpdateFragment();
        Bundle args = new Bundle();
        args.putBoolean("isForceUpdate", isForceUpdate);
        args.putString("apkUrl", apkUrl);
        args.putString("desc", desc);
        f.setArguments(args);
        f.setCancelable(!isForceUpdate);
        activity.getSupportFragmentManager().beginTransaction().add(f, "UpdateFragment").commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("发现新版本")
                .setMessage(getArguments().getString("desc"))
                .setPositiveButton("立即更新", null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here so that a forced prompt stays open after the button is pressed.
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The library's own dialog downloads the apk itself, with a progress bar, and then
                // starts the install; this one only hands apkUrl to whatever app opens links.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getArguments().getString("apkUrl"))));
                if (!getArguments().getBoolean("isForceUpdate")) dismiss();
            }
        });
    }
}
