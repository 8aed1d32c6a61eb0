/*
 * Shows a three-page intro carousel that advances on its own and lets the user continue as guest,
 * log in or sign up. onCreate connects a ViewPager to ViewPagerAdapter over three icons. It also
 * starts a Timer whose background ticks are posted to the UI thread to move the pager, and it
 * mirrors the selected page onto three radio buttons. onClick records the chosen path in
 * AppSession or DataManager, starts the next screen and finishes this one. onDestroy cancels the
 * timer that onCreate started.
 */
package com.meldatix.Activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;

import com.google.android.gms.ads.MobileAds;
import com.meldatix.Adapters.ViewPagerAdapter;
import com.meldatix.R;
import com.meldatix.Utils.AppSession;
import com.meldatix.Utils.DataManager;

import java.util.Timer;
import java.util.TimerTask;

public class ViewPagerActivity extends Activity implements View.OnClickListener {

    /**
     * Next page the timer will show. It is read and written only inside the UI-thread runnable and
     * is not updated by manual swipes, so after a swipe the carousel resumes from its own count.
     */
    int currentPage = 0;
    Timer swipeTimer;
    /**
     * Captured once in the constructor, because SDK_INT cannot change while the process runs.
     */
    int API_LEVEL;
    private RadioButton rb_one, rb_two, rb_three;

    public ViewPagerActivity() {
        this.API_LEVEL = Build.VERSION.SDK_INT;
    }

    /**
     * Three entries, matching the three radio buttons and the wrap value 3 used by the timer.
     */
    private int[] imageArray = new int[] {R.mipmap.icon_a, R.mipmap.icon_b, R.mipmap.icon_c};

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager);

        rb_one = (RadioButton) findViewById(R.id.page1);
        rb_two = (RadioButton) findViewById(R.id.page2);
        rb_three = (RadioButton) findViewById(R.id.page3);

        // Passing zero for both animation resources suppresses the transition animation into this
        // screen.
        overridePendingTransition(0,0);

        ViewPagerAdapter mViewPagerAdapter = new ViewPagerAdapter(ViewPagerActivity.this,imageArray);
        final ViewPager myPager = (ViewPager) findViewById(R.id.threepanelpager);
        myPager.setAdapter(mViewPagerAdapter);
        myPager.setCurrentItem(0);



        // The comparison is strict, so only API 22 and above recolor the status bar.
        // setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
        // translucent status cleared.
        if(this.API_LEVEL>Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }


        /* Auto-advance the pager every 3 seconds, starting after 1 second */
        swipeTimer = new Timer();
        swipeTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Timer ticks run on the timer's own thread, but the ViewPager may only be changed
                // on the UI thread.
                runOnUiThread (new Runnable() {
                    @Override
                    public void run() {
                        /* wrap around after the last page */
                        if (currentPage == 3) {
                            currentPage = 0;
                        }

                        // Post-increment shows the current value and then advances it, so ticks
                        // show 0, 1, 2, and then the reset sends 3 back to 0.
                        myPager.setCurrentItem(currentPage++, true);
                    }
                });
            }
        }, 1000, 3000);


        myPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            @Override
            public void onPageSelected(int position) {
                // Exactly one radio button ends up checked; positions outside 0 to 2 leave all
                // three unchanged.
                switch (position) {
                    case 0:
                        rb_one.setChecked(true);
                        rb_two.setChecked(false);
                        rb_three.setChecked(false);
                        break;
                    case 1:
                        rb_one.setChecked(false);
                        rb_two.setChecked(true);
                        rb_three.setChecked(false);
                        break;
                    case 2:
                        rb_one.setChecked(false);
                        rb_two.setChecked(false);
                        rb_three.setChecked(true);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }


            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        findViewById(R.id.btnLoginAsGuest).setOnClickListener(this);
        findViewById(R.id.llLogIn).setOnClickListener(this);
        findViewById(R.id.llSignUp).setOnClickListener(this);



        // Starts the Mobile Ads SDK with the app id before any ad is requested.
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnLoginAsGuest :
                // Guest entry flags the session as guest and blanks the stored profile and
                // password before HomeActivity starts.
                AppSession.getInstance(ViewPagerActivity.this).setisGuest(true);
                Intent intent = new Intent(ViewPagerActivity.this, HomeActivity.class);
                AppSession.getInstance(ViewPagerActivity.this).setisGuest(true);

                AppSession.getInstance(ViewPagerActivity.this).setUserProfile("");
                AppSession.getInstance(ViewPagerActivity.this).setPassword("");
                startActivity(intent);
                // finish removes this screen from the back stack, so Back from the next screen
                // does not return here.
                finish();
                break;

            case R.id.llLogIn:
                // Both buttons start the same LoginActivity; the 0 or 1 stored here in DataManager
                // is the only difference between them.
                DataManager.getInstance().setSignUpselected(0);
                startActivity(new Intent(ViewPagerActivity.this, LoginActivity.class));
                finish();
                break;

            case R.id.llSignUp:
                DataManager.getInstance().setSignUpselected(1);
                startActivity(new Intent(ViewPagerActivity.this, LoginActivity.class));
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
       super.onBackPressed();
    }

    // The timer's thread would go on posting page changes to the finished screen.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        swipeTimer.cancel();
    }
}
