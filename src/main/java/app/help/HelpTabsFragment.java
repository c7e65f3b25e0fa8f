/*
 * Shows one disease category's help content as three tabbed pages: Guidelines, IEC material and
 * application help. It keeps no category state of its own; the Guidelines and IEC pages take the
 * category from the preferences key that HelpMainFragment writes before it builds this page.
 */
package app.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.daldanex.ncd.anm.staging.R;

import app.dialog.IdLabels;

public class HelpTabsFragment extends Fragment implements IdLabels {
	private HelpTabsFragment.HelpTabsAdapter adapter;
	private ViewPager viewPager;
	private TabLayout tabLayout;

	private void initViews(View view) {
		// Uses the child fragment manager, so the three pages belong to this fragment and each
		// hosting category page gets its own set.
		adapter = new HelpTabsAdapter(getChildFragmentManager());
		viewPager = (ViewPager) view.findViewById(R.id.dummy_container);
		viewPager.setAdapter(adapter);
		tabLayout = (TabLayout) view.findViewById(R.id.dummy_tabs);
		tabLayout.setupWithViewPager(viewPager);
		// Moves the pager straight to the tapped tab without a scroll animation.
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				int tabPosition= tab.getPosition();
				viewPager.setCurrentItem(tabPosition,false);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.help_dummy, container, false);
		initViews(rootView);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	private class HelpTabsAdapter extends FragmentPagerAdapter {

		public HelpTabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions 0 to 2 each get their page; any other position falls through to a
			// placeholder.
			Object fragment=null;
			switch (position)
			{
				case 0:
					fragment = new GuidelinesFragment();
					return (Fragment)fragment;
				case 1:
					fragment = new IecFragment();
					return (Fragment)fragment;
				case 2:
					fragment = new AppHelpFragment();
					return (Fragment)fragment;
			}
			return new HelpPlaceholderFragment();
		}

		@Override
		public int getCount() {
			// Matches the three cases in getItem and getPageTitle.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles come from string resources; any position outside 0 to 2 gets an empty title.
			Object title = null;
			switch (position) {
				case 0:
					String exit = getResources().getString(R.string.guidelines_tab);
					return exit;
				case 1:
					title = getResources().getString(R.string.iec_tab);
					return (CharSequence) title;
				case 2:
					String data_collection = getResources().getString(R.string.application_help_tab);
					return (CharSequence) data_collection;
			}
			return "";
		}
	}
}
