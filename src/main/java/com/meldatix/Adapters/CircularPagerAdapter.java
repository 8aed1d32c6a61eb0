/*
 * Builds one introduction page per AppIntroduction entry, each with a picture, a detail text and a
 * circular image. instantiateItem inflates the page, adds it to the container and returns the view
 * itself as the page key. isViewFromObject then matches that key by identity, and destroyItem
 * removes it.
 */
package com.meldatix.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldatix.Pojo.AppIntroduction;
import com.meldatix.R;

import java.util.List;

public class CircularPagerAdapter extends android.support.v4.view.PagerAdapter {
    private List<AppIntroduction> al_IntroductionList;
    Context context;
    public CircularPagerAdapter(Context context, List<AppIntroduction> list_introduction) {
        this.al_IntroductionList = list_introduction;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The page count follows the list, which is held by reference, so an empty list gives no
        // pages.
        return al_IntroductionList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View inflatedLayout= inflater.inflate(R.layout.item_app_introduction, null, false);
        ImageView imageView=(ImageView)inflatedLayout.findViewById(R.id.ivImageres);
        TextView textView=(TextView)inflatedLayout.findViewById(R.id.tvDetail);
        ImageView circularImageView=(ImageView)inflatedLayout.findViewById(R.id.ivCircularImage);
        imageView.setImageResource(al_IntroductionList.get(position).getImageRes());
        // getDetail holds a string resource id, so it is resolved through the context's resources
        // before display.
        textView.setText(context.getResources().getString(al_IntroductionList.get(position).getDetail()));
       circularImageView.setImageResource(al_IntroductionList.get(position).getImageCircle());
        container.addView(inflatedLayout);
        return inflatedLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
