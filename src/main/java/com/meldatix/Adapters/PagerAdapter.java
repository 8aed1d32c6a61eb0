/*
 * Supplies the three tab fragments (all, favorites, most visited) to a fragment pager. getItem
 * creates each fragment at most once per adapter and keeps it in a field. Each time the pager asks
 * for a position, getItem also tells pageSelectListener which fragment belongs to it. The
 * favorites tab is further asked to refresh when DataManager reports an added favorite.
 */
package com.meldatix.Adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.meldatix.Fragments.AllFragment;
import com.meldatix.Fragments.FavoriteFragment;
import com.meldatix.Fragments.MostVisitedFragment;
import com.meldatix.Interfaces.PageSelectListener;
import com.meldatix.Utils.DataManager;

public class PagerAdapter extends FragmentStatePagerAdapter {
    int mNumOfTabs;
    PageSelectListener pageSelectListener;
    Context mContext;

    AllFragment tab1;
    FavoriteFragment tab2;
    MostVisitedFragment tab3;

    public PagerAdapter(Context context, FragmentManager fm, int numOfTabs, PageSelectListener pageSelectListener) {
        super(fm);
        this.mNumOfTabs = numOfTabs;
        this.pageSelectListener = pageSelectListener;
        this.mContext = context;

    }


    @Override
    public Fragment getItem(int position) {

        // Because the cached fragment is reused, a fragment is created again only when the adapter
        // itself is rebuilt.
        switch (position) {
            case 0:
                if(tab1 == null)
                    tab1 = new AllFragment();
                pageSelectListener.onPageSelected(position,tab1);
                return tab1;

            case 1:
                if(tab2 == null)
                    tab2 = new FavoriteFragment();
                pageSelectListener.onPageSelected(position,tab2);

                // Refreshes the favorites fragment only while it is visible and DataManager
                // reports that a favorite was added.
                if(DataManager.getInstance().isFavadded() && tab2!=null && tab2.isVisible())
                    tab2.onFavoritesChanged();

                return tab2;

            case 2:
                if(tab3 == null)
                    tab3 = new MostVisitedFragment();
                pageSelectListener.onPageSelected(position,tab3);
                return tab3;

            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // Positions above 2 return null, so numOfTabs must not exceed 3.
        return mNumOfTabs;
    }


}
