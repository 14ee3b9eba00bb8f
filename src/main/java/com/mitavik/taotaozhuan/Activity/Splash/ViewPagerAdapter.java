/*
 * Serves ready-made views by position. instantiateItem adds the list's view to the pager and
 * returns the view itself as the page key, isViewFromObject matches by identity, and destroyItem
 * removes it again.
 */
package com.mitavik.taotaozhuan.Activity.Splash;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter over a fixed list of page views, used by the guide screens.
 */
public class ViewPagerAdapter extends PagerAdapter {

    /**
     * Held as given, so a change to the list's size must be followed by notifyDataSetChanged.
     */
    private List<View> views;

    public ViewPagerAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
