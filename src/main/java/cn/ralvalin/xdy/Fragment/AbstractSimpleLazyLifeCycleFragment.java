/*
 * Adds a log line, prefixed with fragmentIndex, to each Android lifecycle callback and to the
 * lazy-load callbacks of the parent class, so the order in which they fire can be followed. Most
 * overrides call super first and log after; onCreateView logs first and then returns the
 * superclass's view. fragmentIndex comes from the "index" argument, which is read in initView and
 * setUserVisibleHint, so log lines written before either of these runs show the default 0.
 */
package cn.ralvalin.xdy.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AbstractSimpleLazyLifeCycleFragment extends AbstractSimpleLazyFragment {

    /**
     * Stays 0 until initView or setUserVisibleHint finds arguments; Bundle.getInt also returns 0
     * when the bundle has no "index" key.
     */
    public int fragmentIndex;

    @Override
    public void initView(View view) {
        // This is logged before the index is read below, so it shows the value from an earlier
        // setUserVisibleHint call, or 0.
        log(fragmentIndex + " fragment initView");

        if (getArguments() != null) {
            fragmentIndex = getArguments().getInt("index");
        }
    }

    @Override
    public void onFragmentFirstVisible() {
        log(fragmentIndex + " fragment onFragmentFirstVisible");
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();

        log(fragmentIndex + " fragment onFragmentPause");
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        log(fragmentIndex + " fragment onFragmentResume");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        log(fragmentIndex + " fragment onActivityCreated");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        log(fragmentIndex + " fragment onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log(fragmentIndex + " fragment onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log(fragmentIndex + " fragment onCreateView");

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        log(fragmentIndex + " fragment onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        log(fragmentIndex + " fragment onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        log(fragmentIndex + " fragment onDetach");
    }

    @Override
    public void onPause() {
        super.onPause();

        log(fragmentIndex + " fragment onPause");
    }

    @Override
    public void onResume() {
        super.onResume();

        log(fragmentIndex + " fragment onResume");
    }

    @Override
    public void onStart() {
        super.onStart();

        log(fragmentIndex + " fragment onStart");
    }

    @Override
    public void onStop() {
        super.onStop();

        log(fragmentIndex + " fragment onStop");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The index is read here as well, so this log can show it even when this call comes before
        // initView; without arguments the previous value is kept.
        if (getArguments() != null) {
            fragmentIndex = getArguments().getInt("index");
        }

        log(fragmentIndex + " fragment setUserVisibleHint: " + isVisibleToUser);
    }
}
