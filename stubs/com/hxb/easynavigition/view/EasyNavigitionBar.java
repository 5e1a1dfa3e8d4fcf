// Stand-in for the EasyNavigition library's EasyNavigitionBar (a JitPack artifact, not served by
// Maven Central): a bottom tab bar that also holds the content area above the tabs (so the bar
// fills its parent, e.g. match_parent). A tap on tab i shows fragment i. Written from this app's
// caller (HomeActivity) only.
package com.hxb.easynavigition.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class EasyNavigitionBar extends LinearLayout {

    /** Fixed id of the content area, so the fragment manager finds it again. */
    private static final int CONTENT_ID = 0x00ea5701;

    private String[] titles = new String[0];
    private int[] normalIcons, selectIcons;
    private int selectTextColor = 0xff333333, normalTextColor = 0xff999999;
    private List<Fragment> fragments;
    private FragmentManager fragmentManager;
    private LinearLayout tabBar;
    private boolean[] added;
    private int current = -1;

    public EasyNavigitionBar(Context context) {
        this(context, null);
    }

    public EasyNavigitionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** The tab titles. */
    public EasyNavigitionBar titleItems(String[] titleItems) {
        titles = titleItems;
        return this;
    }

    /** Icon resources of the unselected tabs. */
    public EasyNavigitionBar normalIconItems(int[] normalIconItems) {
        normalIcons = normalIconItems;
        return this;
    }

    /** Icon resources of the selected tab. */
    public EasyNavigitionBar selectIconItems(int[] selectIconItems) {
        selectIcons = selectIconItems;
        return this;
    }

    /** Title colour of the selected tab. */
    public EasyNavigitionBar selectTextColor(int color) {
        selectTextColor = color;
        return this;
    }

    /** Title colour of the other tabs. */
    public EasyNavigitionBar normalTextColor(int color) {
        normalTextColor = color;
        return this;
    }

    /** One fragment per tab. */
    public EasyNavigitionBar fragmentList(List<Fragment> fragmentList) {
        fragments = fragmentList;
        return this;
    }

    /** The manager that shows the fragments. */
    public EasyNavigitionBar fragmentManager(FragmentManager manager) {
        fragmentManager = manager;
        return this;
    }

    /** Makes the content area and one tab per title, then shows tab 0. */
    public EasyNavigitionBar build() {
        removeAllViews();
        Context ctx = getContext();
        float dp = getResources().getDisplayMetrics().density;
        FrameLayout content = new FrameLayout(ctx);
        content.setId(CONTENT_ID);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        tabBar = new LinearLayout(ctx);
        tabBar.setBackgroundColor(0xffffffff);
        addView(tabBar, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (52 * dp)));
        for (int i = 0; i < titles.length; i++) {
            LinearLayout tab = new LinearLayout(ctx);
            tab.setOrientation(VERTICAL);
            tab.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(ctx);
            tab.addView(icon, new LayoutParams((int) (24 * dp), (int) (24 * dp)));
            TextView text = new TextView(ctx);
            text.setText(titles[i]);
            text.setTextSize(12);
            tab.addView(text);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(position);
                }
            });
            tabBar.addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        added = new boolean[titles.length];
        current = -1;
        if (titles.length > 0) selectTab(0);
        return this;
    }

    /** Marks the tab and shows its fragment. */
    public void selectTab(int position) {
        if (tabBar == null || position < 0 || position >= titles.length) return;
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            LinearLayout tab = (LinearLayout) tabBar.getChildAt(i);
            boolean on = i == position;
            int[] icons = on ? selectIcons : normalIcons;
            if (icons != null && i < icons.length) ((ImageView) tab.getChildAt(0)).setImageResource(icons[i]);
            ((TextView) tab.getChildAt(1)).setTextColor(on ? selectTextColor : normalTextColor);
        }
        if (position == current || fragmentManager == null || fragments == null || position >= fragments.size()) return;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (current >= 0 && current < fragments.size()) ft.hide(fragments.get(current));
        if (added[position]) {
            ft.show(fragments.get(position));
        } else {
            ft.add(CONTENT_ID, fragments.get(position));
            added[position] = true;
        }
        ft.commitAllowingStateLoss();
        current = position;
    }
}
