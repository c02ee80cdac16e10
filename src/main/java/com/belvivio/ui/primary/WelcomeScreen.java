/*
 * Shows a three-page introductory slider and records in the default shared preferences that the
 * welcome screen no longer needs showing. setupViews builds the pager with
 * ScreenSlidePagerAdapter, links page changes to the indicator dots and the next button through
 * the shared finalPage flag, and logs a screen view. onCreate writes the preference flag and calls
 * finish straight after setupViews. The next button's final-page click writes the same flag and
 * finishes as well.
 */
package com.belvivio.ui.primary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.belvivio.ConclaveMainApp;
import com.pixplicity.sharp.Sharp;
import com.sygnul.sygnul.R;

import org.piwik.sdk.Tracker;
import org.piwik.sdk.extra.TrackHelper;

public class WelcomeScreen extends FragmentActivity {
    /**
     * Preference key that both onCreate and the final-page click set to false in the default
     * shared preferences.
     */
    public static final String KEY_WELCOME_SCREEN = "welcome_screen";

    /**
     * Page count the adapter reports; instantiateItem and onPageSelected handle only positions 0
     * to 2, so changing this means adding cases to both.
     */
    private static final int NUM_PAGES = 3;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    /**
     * Written by the page listener and read by the next button: true only while the third page is
     * selected, where a click finishes instead of advancing.
     */
    private boolean finalPage;

    private ImageView next;

    public WelcomeScreen() {
        finalPage = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_app_slider);

        setupViews();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so the flag is stored before finish is called on the next
        // line.
        editor.putBoolean(KEY_WELCOME_SCREEN, false);
        editor.commit();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so this screen cannot
        // be closed by going back to an earlier activity.
        this.moveTaskToBack(true);
    }

    private void setupViews() {

        // From Lollipop on, the layout is extended under the system bars while keeping stable
        // insets, so the slides draw full screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // The initial dot state matches page 0: the current page at full opacity, the others at
        // 0.3.
        findViewById(R.id.page_indicator_one).setAlpha(1.0f);
        findViewById(R.id.page_indicator_two).setAlpha(0.3f);
        findViewById(R.id.page_indicator_three).setAlpha(0.3f);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(this);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each selected position sets the dots the same way, and only position 2 switches
                // the arrow to a checkmark and sets finalPage.
                switch (position) {
                    case 0:
                        findViewById(R.id.page_indicator_one).setAlpha(1.0f);
                        findViewById(R.id.page_indicator_two).setAlpha(0.3f);
                        findViewById(R.id.page_indicator_three).setAlpha(0.3f);
                        next.setImageResource(R.drawable.arrow_forward);
                        finalPage = false;
                        break;
                    case 1:
                        findViewById(R.id.page_indicator_one).setAlpha(0.3f);
                        findViewById(R.id.page_indicator_two).setAlpha(1.0f);
                        findViewById(R.id.page_indicator_three).setAlpha(0.3f);
                        next.setImageResource(R.drawable.arrow_forward);
                        finalPage = false;
                        break;
                    case 2:
                        findViewById(R.id.page_indicator_one).setAlpha(0.3f);
                        findViewById(R.id.page_indicator_two).setAlpha(0.3f);
                        findViewById(R.id.page_indicator_three).setAlpha(1.0f);
                        next.setImageResource(R.drawable.checkmark);
                        finalPage = true;
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mPager.setAdapter(mPagerAdapter);

        next = (ImageView) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page the flag is written and the screen closes; otherwise the pager
                // advances one page. From page 1, setCurrentItem(2) triggers onPageSelected(2),
                // which sets finalPage, so the next click finishes.
                if (finalPage) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(KEY_WELCOME_SCREEN, false);
                    editor.commit();
                    finish();
                } else {
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                }
            }
        });

        Tracker tracker = ((ConclaveMainApp) getApplication()).getTracker();
        // Logs one screen view for the intro each time setupViews runs.
        TrackHelper.track().screen("/conclave-intro/welcome-screen/").title("Welcome Screen").with(tracker);

    }

    /**
     * Grows the image from 20% to full size while fading it in over 1000 ms; the ScaleAnimation
     * form with no pivot arguments scales from the view's top-left corner, and AnimationSet(true)
     * makes both parts share one interpolator.
     */
    private void animateImageIntoView(ImageView imageView) {
        Animation scale = new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f);// (float fromX, float toX, float fromY, float toY)
        Animation alpha = new AlphaAnimation(0.0f, 1.0f);

        scale.setDuration(1000);
        alpha.setDuration(1000);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alpha);
        animationSet.addAnimation(scale);

        imageView.startAnimation(animationSet);
    }

    /**
     * Builds each page directly as a view; the returned layout doubles as the page key, which
     * isViewFromObject and destroyItem rely on.
     */
    private class ScreenSlidePagerAdapter extends PagerAdapter {
        private Context context;

        public ScreenSlidePagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflates with attachToRoot false and adds the page to the container itself, so the
            // returned layout is the exact object the pager later hands back.
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewGroup layout = null;
            switch (position) {
                case 0:
                    layout = (ViewGroup) inflater.inflate(R.layout.about_app_page_one, container, false);
                    break;
                case 1:
                    layout = (ViewGroup) inflater.inflate(R.layout.about_app_page_two, container, false);
                    break;
                case 2:
                    layout = (ViewGroup) inflater.inflate(R.layout.about_app_page_three, container, false);
                    break;
            }
            container.addView(layout);
            switch (position) {
                case 0:
                    // The lookup searches the whole container, which can hold neighbouring pages
                    // too, so each page's image needs a distinct id; each image is filled from an
                    // SVG raw resource through Sharp.
                    ImageView background1 = (ImageView) container.findViewById(R.id.welcomeScreen1);
                    Sharp.loadResource(getResources(), R.raw.intro_slide2).into(background1);
                    break;
                case 1:
                    ImageView background2 = (ImageView) container.findViewById(R.id.welcomeScreen2);
                    Sharp.loadResource(getResources(), R.raw.intro_slide3).into(background2);
                    break;
                case 2:
                    ImageView background3 = (ImageView) container.findViewById(R.id.welcomeScreen3);
                    Sharp.loadResource(getResources(), R.raw.intro_slide4).into(background3);
                    break;

            }

            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            // Removes the same view object that instantiateItem returned as the key.
            container.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because the key object is the page view itself.
            return view == object;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }


    }
}
