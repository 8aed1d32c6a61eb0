/*
 * Serves the intro carousel pages. Each page shows one drawable from panelArray as the icon's
 * background and the caption at the same index in textArray. instantiateItem inflates the page and
 * adds it to the ViewPager. The view itself is the page key, matched by identity in
 * isViewFromObject and removed in destroyItem.
 */
package com.meldatix.Adapters;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldatix.R;
import com.meldatix.custom_views.CustomTextViewMedium;

public class ViewPagerAdapter extends android.support.v4.view.PagerAdapter {

    String[] textArray;
    String mcontent;

    int[] panelArray = null;

    Context context;

    public ViewPagerAdapter(Context context,int[] panelArray) {

        this.panelArray = panelArray;
        // There are three captions, so panelArray may hold at most three entries or
        // instantiateItem indexes past the end of textArray.
        textArray = new String[]{"Finding Places 'Nearby' has never been this Easier and Faster",
                "Near me lets you explore great places of interest and utilities near you",
                "Near me quickly identifies your position and allow you to choose nearest Bank,Bar,Malls,Bus stations etc."};
        this.context = context;

    }

    @Override
    public int getCount() {
        // The page count comes from the images, not the captions.
        return panelArray.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public Object instantiateItem(View container, int position) {

        View view = View.inflate(context, R.layout.intro_screens,null);
        RelativeLayout lv= (RelativeLayout) view.findViewById(R.id.rlParent);
        CustomTextViewMedium textView =(CustomTextViewMedium) view.findViewById(R.id.tv_step_description);
        ImageView iv =(ImageView) view.findViewById(R.id.step_icon);
        iv.setBackgroundResource(panelArray[position]);
        textView.setText(textArray[position]);
        (( ViewPager) container).addView(view, 0);
        return view;

    }

    @Override
    public void destroyItem(View container, int position, Object object) {

        (( ViewPager) container).removeView((View) object);
    }
}
