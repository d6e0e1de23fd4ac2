package de.telbevex.android.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.telbevex.android.ui.fragment.RadioFragment;
import de.telbevex.android.ui.fragment.WebsiteFragment;

/**
 * The pages of the old main screen's five tabs, in tab order: radio, traffic, speed cameras, alarm
 * clock and the website. The traffic, speed camera and alarm pages of that version are not in this
 * code; their tabs show an empty page.
 */
public class PagerAdapter extends FragmentPagerAdapter {

	private final FragmentManager fragmentManager;
	private RadioFragment radioFragment;

	public PagerAdapter(FragmentManager fm) {
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		fragmentManager = fm;
	}

	/** The radio page, the one the pager restored after a recreation or a new one. */
	public RadioFragment getRadioFragment(ViewPager viewPager) {
		if (radioFragment == null) {
			// FragmentPagerAdapter's tag for page 0
			Fragment restored = fragmentManager.findFragmentByTag("android:switcher:" + viewPager.getId() + ":0");
			radioFragment = restored instanceof RadioFragment ? (RadioFragment) restored : new RadioFragment();
		}
		return radioFragment;
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
			case 0: return radioFragment != null ? radioFragment : new RadioFragment();
			case 4: return new WebsiteFragment();
			default: return new Fragment();
		}
	}

	@Override
	public int getCount() {
		return 5;
	}
}
