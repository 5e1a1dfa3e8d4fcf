/*
 * Merges three signals into one visible flag and calls the subclass hooks only when that flag
 * flips. The signals are resumed state, the user-visible hint that pagers set, and the hidden flag
 * from show/hide transactions. Each override dispatches only when the other two signals already
 * allow visibility, and dispatchVisible drops repeats. onDestroyView resets both flags, so a
 * rebuilt view gets onFragmentFirstVisible again.
 */
package cn.ralvalin.xdy.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.fragment.FragmentLogger;

/**
 * Fragment that inflates getLayoutId() and calls onFragmentFirstVisible once, then
 * onFragmentResume / onFragmentPause each time it becomes visible / hidden (resumed, user-visible
 * hint set and not hidden).
 */
public abstract class AbstractSimpleLazyFragment extends Fragment {

    protected View rootView;
    private final FragmentLogger logger = new FragmentLogger(this);
    private boolean firstVisible = true;
    private boolean visible;

    public abstract int getLayoutId();

    public void initView(View view) {
    }

    public void onFragmentFirstVisible() {
    }

    public void onFragmentResume() {
    }

    public void onFragmentPause() {
    }

    public void log(String text) {
        logger.log(text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, since the fragment manager adds the returned view to
        // container itself.
        rootView = inflater.inflate(getLayoutId(), container, false);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden() && getUserVisibleHint()) {
            dispatchVisible(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing always reports hidden; dispatchVisible turns this into nothing if the fragment
        // was not showing.
        dispatchVisible(false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A hint set before onCreateView or while paused only records the value; onResume reads it
        // later.
        if (rootView != null && isResumed() && !isHidden()) {
            dispatchVisible(isVisibleToUser);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isResumed() && getUserVisibleHint()) {
            dispatchVisible(!hidden);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        visible = false;
        firstVisible = true;
    }

    private void dispatchVisible(boolean nowVisible) {
        // Example: resuming with the hint true gives first-visible plus resume; hiding then gives
        // pause; showing again gives resume only.
        if (visible == nowVisible) {
            return;
        }
        visible = nowVisible;
        if (nowVisible) {
            if (firstVisible) {
                firstVisible = false;
                onFragmentFirstVisible();
            }
            onFragmentResume();
        } else {
            onFragmentPause();
        }
    }
}
