/*
 * Shows a five-page introduction in a ViewPager, with a continue button that moves forward one
 * page and a page indicator tied to the same pager. On the last page the button finishes the flow:
 * it records in private preferences that the help has been seen and opens MainActivity.
 * isNeedToShow lets callers decide whether to start this screen at all. It returns true only if
 * the news-as-alarm URL resource is non-empty and the seen flag has not been cleared.
 */
package de.telbevex.android.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.telbevex.android.R;
import de.telbevex.android.widget.page_indicator.PageIndicator;

public class AlarmHelperActivity extends Activity {

    /**
     * The preferences file is named after this class, so the seen flag lives apart from other app
     * settings.
     */
    public static SharedPreferences getHelperPreferences(Context context) {
        return context.getSharedPreferences(AlarmHelperActivity.class.getName(), MODE_PRIVATE);
    }

    private void onContinueClick(ViewPager pager, View v) {
        // Page index 4 is the last of getCount's five pages. Changing the page count means
        // updating this check, onPageSelected and getLayoutForPosition together.
        if (pager.getCurrentItem() >= 4) {
            finishHelperScreens();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
    }

    public static boolean isNeedToShow(Context context) {
        String url = context.getString(R.string.news_as_alarm_url).trim();
        // The flag defaults to true, so the help shows on first launch until finishHelperScreens
        // writes false.
        boolean showHelpScreen = getHelperPreferences(context).getBoolean("SHOW_ALARM_HELP_SCREEN", true);

        return !TextUtils.isEmpty(url) && showHelpScreen;
    }

    @SuppressLint("ApplySharedPref")
    public final void finishHelperScreens() {
        // commit writes synchronously, so the flag is stored before MainActivity starts. The lint
        // suppression is there because commit is used instead of apply.
        getHelperPreferences(this).edit()
                .putBoolean("SHOW_ALARM_HELP_SCREEN", false)
                .commit();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_helper);

        ViewPager pager = findViewById(R.id.helper_pager);
        TextView continueButton = findViewById(R.id.continue_btn);
        continueButton.setOnClickListener(v -> onContinueClick(pager, v));

        LayoutInflater inflater = LayoutInflater.from(this);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int position) {
                // Only the final page shows the "done" label. All other pages show the plain
                // continue text.
                continueButton.setText((position == 4) ?
                        R.string.alarm_help_screen_continue_btn_done :
                        R.string.alarm_help_screen_continue_btn);
            }
        });

        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 5;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            public final int getLayoutForPosition(int position) {
                // Each pager position 0 to 4 has a layout. Any other position throws, which cannot
                // happen while getCount returns 5.
                switch (position) {
                    case 0:
                        return R.layout.alarm_helper_screen1;
                    case 1:
                        return R.layout.alarm_helper_screen2;
                    case 2:
                        return R.layout.alarm_helper_screen3;
                    case 3:
                        return R.layout.alarm_helper_screen5;
                    case 4:
                        return R.layout.alarm_helper_screen6;
                    default:
                        throw new IllegalStateException("No Screen for position: " + position);
                }
            }

            @Override public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override public Object instantiateItem(ViewGroup container, int position) {
                // The view is inflated unattached and then added by hand. Returning it as the key
                // object is what lets isViewFromObject compare by identity and lets destroyItem
                // remove it.
                View v = inflater.inflate(getLayoutForPosition(position), container, false);
                container.addView(v);
                return v;
            }
        });

        PageIndicator indicator = findViewById(R.id.page_indicator);
        indicator.setViewPager(pager);
    }

}
