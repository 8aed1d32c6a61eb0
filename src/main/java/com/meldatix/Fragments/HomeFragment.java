/*
 * Builds a home screen of three swipeable pages (all, favourites, most visited) with a tab strip
 * kept in step with a ViewPager. The nested PagerAdapter creates each page fragment on first use
 * and stores it in tab1, tab2 or tab3. The page-change and tab listeners use those fields to
 * refresh the page in view and to show or hide the activity's edit, done and search icons. Taps
 * drive the pager and swipes drive the tabs, so a guest is sent back to the first page whichever
 * way they leave it.
 */
package com.meldatix.Fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldatix.Activities.BaseActivity;
import com.meldatix.Interfaces.PageSelectListener;
import com.meldatix.R;
import com.meldatix.Utils.AppSession;
import com.meldatix.Utils.CustomDialogManager;
import com.meldatix.Utils.Helper;

public class HomeFragment extends Fragment {

    /**
     * Set by PagerAdapter.getItem or instantiateItem and null until the pager first builds that
     * page, which is why every listener checks them before use.
     */
    AllFragment tab1;
    FavoriteFragment tab2;
    MostVisitedFragment tab3;
    private SearchView searchView = null;

    private SearchView.OnQueryTextListener queryTextListener;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_home, container, false);
        final TabLayout tabLayout = (TabLayout) v.findViewById(R.id.tab_layout);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // The order of these three addTab calls fixes positions 0, 1 and 2, which getItem and both
        // listeners switch on; the spaces inside the titles widen each label.
        tabLayout.addTab(tabLayout.newTab().setText("    All    "));
        tabLayout.addTab(tabLayout.newTab().setText("     Favourites    "));
        tabLayout.addTab(tabLayout.newTab().setText("     Most Visited   "));
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        // A transparent indicator means the selected tab shows no underline.
        tabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);
        // Must run after the tabs are added, because it walks the tab views that exist now; a tab
        // added later would keep the default font.
        changeTabsFont(tabLayout);
        RelativeLayout RlScreen = (RelativeLayout)v.findViewById(R.id.rlScreen);

        tabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.hidekeybord(tabLayout);
            }
        });

      final ViewPager viewPager = (ViewPager) v.findViewById(R.id.pager);
        // The tab count, three here, becomes the adapter's page count, so pages and tabs match;
        // the child fragment manager ties the pages to this fragment.
        PagerAdapter adapter = new PagerAdapter(getActivity(),getChildFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Moves the tab selection when the user swipes, which in turn fires the
        // OnTabSelectedListener set below.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled fires many times during a drag; whenever position 1 is the
                // leftmost visible page and the favourites page exists, the edit icon is shown
                // before the swipe settles.
                if (position == 1) {
                    if (tab2 != null) {
                        ((BaseActivity) (getActivity())).showEditIcon();
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // A guest's swipe to another page is turned back to All by the tab listener
                if (AppSession.getInstance(getContext()).isGuest() && position > 0) {
                    return;
                }
                // Each branch refreshes its page and resets its edit state, then lets the activity
                // show its search menu item; a page whose fragment is still null is skipped.
                if (position == 0) {
                    if (tab1 != null) {
                        tab1.onFavoritesChanged();
                        tab1.onFavouriteRemoved();
                        ((BaseActivity) (getActivity())).setbShowSearchMenuItem(true);
                        ((BaseActivity) (getActivity())).invalidateOptionsMenu();
                    }
                }
                if (position == 1) {
                    if(tab2!=null){
                        tab2.onFavoritesChanged();
                        ((BaseActivity)(getActivity())).showEditIcon();
                        ((BaseActivity)(getActivity())).setbShowSearchMenuItem(true);
                        ((BaseActivity)(getActivity())).invalidateOptionsMenu();
                        tab2.onEmpty();
                        tab2.onEditIconPressed();
                        tab2.set_flag();
                        tab2.hideDeleteButton();
                    }
                }
                if(position ==2)
                {
                    if(tab3!=null){
                        tab3.onEditIconPressed();
                        ((BaseActivity)(getActivity())).setbShowSearchMenuItem(true);
                        ((BaseActivity)(getActivity())).invalidateOptionsMenu();
                        tab3.onFavoritesChanged();
                        tab3.set_flag();
                        tab3.hideDeleteButton();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {


            }
        });
        // Drives the pager from tab taps; together with TabLayoutOnPageChangeListener above it
        // keeps tab and page in step in both directions.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Guests may only use the first tab
                if (AppSession.getInstance(getContext()).isGuest() && tab.getPosition() > 0) {
                    // Selecting tab 0 below calls this listener again with position 0, which moves
                    // the pager back to All and hides the icons.
                    CustomDialogManager.showOk_Dialog(getContext(), getString(R.string.guest_user_msg));
                    // Back to All, from a tap or from a swipe the pager passed on to the tabs
                    tabLayout.getTabAt(0).select();
                } else {

                    // For a tap this fires onPageSelected, which refreshes the page; after a swipe
                    // the pager is already on this page.
                    viewPager.setCurrentItem(tab.getPosition(), true);
                    // Position 0 hides all three icons; positions 1 and 2 hide search and done and
                    // show only edit.
                    if (tab.getPosition() == 0) {
                        ((BaseActivity) (getActivity())).hideDoneIcon();
                        ((BaseActivity) (getActivity())).hideEditIcon();
                        ((BaseActivity) (getActivity())).hideSearchIcon();
                    }else if (tab.getPosition() == 1){
                        ((BaseActivity) (getActivity())).hideSearchIcon();
                        ((BaseActivity) (getActivity())).hideDoneIcon();
                        ((BaseActivity) (getActivity())).showEditIcon();
                    }else if (tab.getPosition() == 2){
                        ((BaseActivity) (getActivity())).hideSearchIcon();
                        ((BaseActivity) (getActivity())).hideDoneIcon();
                        ((BaseActivity) (getActivity())).showEditIcon();
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        return v;
    }


    // Applies the custom font and padding to every tab's text view
    private void changeTabsFont(TabLayout tabLayout) {
        // Loaded from assets on every call; createFromAsset throws if the font file is absent.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/AvenirLTStd-Medium.otf");
        // Expects the TabLayout's first child to be a strip holding one ViewGroup per tab; the
        // casts fail if the layout differs.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                // Only text children change, and the padding of 10 and 5 is in pixels.
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(tf);
                    ((TextView)tabViewChild).setAllCaps(false);
                    ((TextView)tabViewChild).setPadding(10,5,10,5);
                }
            }
        }
    }




    @Override
    public void onResume() {
        super.onResume();
    }



    /**
     * Serves the three page fragments and writes each into the outer tab fields.
     * FragmentStatePagerAdapter may destroy pages off screen and restore them later, which is why
     * instantiateItem also sets the fields.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {
        int mNumOfTabs;
        PageSelectListener pageSelectListener;
        Context mContext;

        public PagerAdapter(Context context, FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
            this.pageSelectListener = pageSelectListener;
            this.mContext = context;
        }

        @Override
        public Fragment getItem(int position) {

            // getItem(1) on first use creates a FavoriteFragment and stores it in tab2, and later
            // calls return that same instance. A position past 2 gives null, which the page count
            // of three rules out.
            switch (position) {
                case 0:
                    if (tab1 == null)
                        tab1 = new AllFragment();
                    return tab1;
                case 1:
                    if (tab2 == null) {
                        tab2 = new FavoriteFragment();
                    }
                    return tab2;

                case 2:
                    if (tab3 == null) {
                        tab3 =new MostVisitedFragment();
                    }
                    return tab3;
                default:
                    return null;
            }
        }

        // Pages restored from saved state come back here without getItem, so the tabs are kept
        // from whichever fragment the pager is given.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass reuses a fragment restored by the FragmentManager or else calls
            // getItem; the cast for each position relies on the order getItem uses.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                tab1 = (AllFragment) fragment;
            } else if (position == 1) {
                tab2 = (FavoriteFragment) fragment;
            } else if (position == 2) {
                tab3 = (MostVisitedFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }


    }

}
