/*
 * Builds the intro carousel by pairing the three resource arrays index by index into
 * AppIntroduction items, then hands that list to a CircularPagerAdapter on an infinite-cycle
 * pager. While the user swipes, the pager's real item index decides which of the three bullet
 * images is shown as active.
 */
package com.meldatix.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;
import com.meldatix.Adapters.CircularPagerAdapter;
import com.meldatix.Pojo.AppIntroduction;
import com.meldatix.R;

import java.util.ArrayList;

/**
 * Three-page intro carousel with bullet indicators; Skip opens LoginActivity and closes this
 * screen.
 */
public class AppIntroductionActivity extends Activity implements View.OnClickListener {

    HorizontalInfiniteCycleViewPager horizontalInfiniteCycleViewPager;
    CircularPagerAdapter circularPagerAdapter;

    /**
     * Filled by addData; the null check in init keeps an existing list rather than replacing it.
     */
    ArrayList<AppIntroduction> al_IntroductionList;
    Context context;

    TextView tvSkip;
    ImageView ivBullet1,ivBullet2,ivBullet3;



    /**
     * The three arrays are parallel: addData walks slider_images by index and reads circle_images
     * and details at the same index, so both must be at least as long as slider_images.
     */
    int[] slider_images = {
            R.mipmap.blue_box,R.mipmap.blue_box,R.mipmap.blue_box
    };

    int[] circle_images = {
            R.mipmap.icon_a,
            R.mipmap.icon_b,
            R.mipmap.icon_c
    };

    int[] details = {
            R.string.map_location,
            R.string.map_icon,
            R.string.near_place
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_introduction);
        context=this;
        init();

    }

    private void init() {

        if(al_IntroductionList==null){

            al_IntroductionList=new ArrayList<>();
        }

        horizontalInfiniteCycleViewPager= (HorizontalInfiniteCycleViewPager) findViewById(R.id.hicvp);

        horizontalInfiniteCycleViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Runs on every scroll callback and passes the pager's getRealItem instead of the
                // callback's position, so the bullets follow the item index in the adapter's list;
                // for example, real item 1 lights the second bullet.
                setBullets(horizontalInfiniteCycleViewPager.getRealItem());

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        ivBullet1= (ImageView) findViewById(R.id.ivBullet1);
        ivBullet2= (ImageView) findViewById(R.id.ivBullet2);
        ivBullet3= (ImageView) findViewById(R.id.ivBullet3);

        tvSkip= (TextView) findViewById(R.id.tvSkip);
        tvSkip.setOnClickListener(this);


        addData();



    }

    private void addData() {

        for(int i=0;i<slider_images.length;i++){

            AppIntroduction introduction=new AppIntroduction();
            introduction.setImageRes(slider_images[i]);
            introduction.setImageCircle(circle_images[i]);
            introduction.setDetail(details[i]);

            al_IntroductionList.add(introduction);

        }

        // The adapter is created only after the loop, so it receives the fully built list of three
        // items.
        circularPagerAdapter =new CircularPagerAdapter(AppIntroductionActivity.this,al_IntroductionList);
        horizontalInfiniteCycleViewPager.setAdapter(circularPagerAdapter);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.tvSkip:
                // Skip goes straight to login and finishes, so Back from login does not reopen the
                // intro.
                startActivity(new Intent(AppIntroductionActivity.this,LoginActivity.class));
                finish();
                break;
        }

    }

    /**
     * Lights exactly one bullet for indices 0 to 2; any other index leaves the bullets as they
     * were.
     */
    private void setBullets(int i)
    {
        switch (i)
        {
            case 0:
              ivBullet1.setImageResource(R.mipmap.bullet_active);
              ivBullet2.setImageResource(R.mipmap.bullet);
              ivBullet3.setImageResource(R.mipmap.bullet);
                break;

            case 1:
                ivBullet1.setImageResource(R.mipmap.bullet);
                ivBullet2.setImageResource(R.mipmap.bullet_active);
                ivBullet3.setImageResource(R.mipmap.bullet);

                break;

            case 2:
                ivBullet1.setImageResource(R.mipmap.bullet);
                ivBullet2.setImageResource(R.mipmap.bullet);
                ivBullet3.setImageResource(R.mipmap.bullet_active);

                break;
        }

    }
}
