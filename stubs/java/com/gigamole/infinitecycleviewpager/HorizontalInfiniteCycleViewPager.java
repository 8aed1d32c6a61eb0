package com.gigamole.infinitecycleviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Stand-in for the InfiniteCycleViewPager library's horizontal pager, which is not served: a plain
 * ViewPager whose real item is the current page within the adapter's count.
 */
public class HorizontalInfiniteCycleViewPager extends ViewPager {

    public HorizontalInfiniteCycleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getRealItem() {
        int count = getAdapter() == null ? 0 : getAdapter().getCount();
        return count == 0 ? 0 : getCurrentItem() % count;
    }
}
