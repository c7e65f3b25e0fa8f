/*
 * Hosts the top-level help screen: a tab bar over an eleven-page ViewPager. The even positions 0
 * to 10 are six disease categories and the odd positions are untitled placeholder pages. The
 * chosen category reaches nested fragments through the "mySavedKey" entry of the
 * "FirstLevelStepper" preferences. onCreate clears that file, onCreateView writes "gen", and both
 * the tab listener and MainPagerAdapter.getItem write the key for the category being shown. Each
 * category page is a HelpTabsFragment whose Guidelines and IEC children read the key when their
 * views are created.
 */
package app.help;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.daldanex.ncd.anm.staging.R;

import app.dialog.IdLabels;

public class HelpMainFragment extends Fragment implements IdLabels {
	/**
	 * Built on the child fragment manager, so the category pages belong to this fragment.
	 */
	private MainPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private TabLayout tabLayout;

	/**
	 * Wires the pager to the tab bar, schedules the tab-width pass and installs the selection
	 * listener; it needs the inflated view that holds the container and tabs ids.
	 */
	private void setupTabs(View view) {
		pagerAdapter = new MainPagerAdapter(this.getChildFragmentManager());
		viewPager = (ViewPager) view.findViewById(R.id.container);
		viewPager.setAdapter(this.pagerAdapter);
		tabLayout = (TabLayout) view.findViewById(R.id.tabs);
		// Creates one tab per adapter page, titled by getPageTitle, so the odd tabs start out
		// blank.
		tabLayout.setupWithViewPager(viewPager);
		// Widen the titled (even) tabs and collapse the untitled (odd) ones.
		new Handler().postDelayed(new Runnable()
		{
			// Runs on the main thread about 100 ms after setup, once the tabs exist. The code
			// treats child 0 of the TabLayout as a LinearLayout whose children are the tab views
			// in position order, so indices 0 to 10 must line up with the adapter's eleven pages;
			// with fewer tabs, getChildAt returns null.
			public void run() {
				View tabViewChild1 = ((LinearLayout) ((LinearLayout) HelpMainFragment.this.tabLayout.getChildAt(0)).getChildAt(0));
				LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams)tabViewChild1.getLayoutParams();
				// Each titled tab gets weight 0.8; with the odd tabs at zero, the six titled tabs
				// share the weighted width equally.
				layoutParams1.weight = 0.8f;
				tabViewChild1.setLayoutParams(layoutParams1);
				View tabViewChild2 = ((LinearLayout) ((LinearLayout) HelpMainFragment.this.tabLayout.getChildAt(0)).getChildAt(2));
				LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams)tabViewChild2.getLayoutParams();
				layoutParams2.weight = 0.8f;
				tabViewChild2.setLayoutParams(layoutParams2);
				View tabViewChild3 = ((LinearLayout) ((LinearLayout) HelpMainFragment.this.tabLayout.getChildAt(0)).getChildAt(4));
				LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams)tabViewChild3.getLayoutParams();
				layoutParams3.weight = 0.8f;
				tabViewChild3.setLayoutParams(layoutParams3);
				View tabViewChild4 = ((LinearLayout) ((LinearLayout) HelpMainFragment.this.tabLayout.getChildAt(0)).getChildAt(6));
				LinearLayout.LayoutParams layoutParams4 = (LinearLayout.LayoutParams)tabViewChild4.getLayoutParams();
				layoutParams4.weight = 0.8f;
				tabViewChild4.setLayoutParams(layoutParams4);

				View tabViewChild5 = ((LinearLayout) ((LinearLayout) HelpMainFragment.this.tabLayout.getChildAt(0)).getChildAt(8));
				LinearLayout.LayoutParams layoutParams5 = (LinearLayout.LayoutParams)tabViewChild5.getLayoutParams();
				layoutParams5.weight = 0.8f;
				tabViewChild5.setLayoutParams(layoutParams5);
				View tabViewChild6 = ((LinearLayout) ((LinearLayout) HelpMainFragment.this.tabLayout.getChildAt(0)).getChildAt(10));
				LinearLayout.LayoutParams layoutParams6 = (LinearLayout.LayoutParams)tabViewChild6.getLayoutParams();
				layoutParams6.weight = 0.8f;
				tabViewChild6.setLayoutParams(layoutParams6);


				View tabViewChildb1 = ((LinearLayout) ((LinearLayout) HelpMainFragment.this.tabLayout.getChildAt(0)).getChildAt(1));
				LinearLayout.LayoutParams layoutParamsb1 = (LinearLayout.LayoutParams)tabViewChildb1.getLayoutParams();
				layoutParamsb1.weight = 0.0f;
				tabViewChildb1.setLayoutParams(layoutParamsb1);
				View tabViewChildb2 = ((LinearLayout) ((LinearLayout) HelpMainFragment.this.tabLayout.getChildAt(0)).getChildAt(3));
				LinearLayout.LayoutParams layoutParamsb2 = (LinearLayout.LayoutParams)tabViewChildb2.getLayoutParams();
				layoutParamsb2.weight = 0.0f;
				tabViewChildb2.setLayoutParams(layoutParamsb2);
				View tabViewChildb3 = ((LinearLayout) ((LinearLayout) HelpMainFragment.this.tabLayout.getChildAt(0)).getChildAt(5));
				LinearLayout.LayoutParams layoutParamsb3 = (LinearLayout.LayoutParams)tabViewChildb3.getLayoutParams();
				layoutParamsb3.weight = 0.0f;
				tabViewChildb3.setLayoutParams(layoutParamsb3);
				View tabViewChildb4 = ((LinearLayout) ((LinearLayout) HelpMainFragment.this.tabLayout.getChildAt(0)).getChildAt(7));
				LinearLayout.LayoutParams layoutParamsb4 = (LinearLayout.LayoutParams)tabViewChildb4.getLayoutParams();
				layoutParamsb4.weight = 0.0f;
				tabViewChildb4.setLayoutParams(layoutParamsb4);
				View tabViewChildb5 = ((LinearLayout) ((LinearLayout) HelpMainFragment.this.tabLayout.getChildAt(0)).getChildAt(9));
				LinearLayout.LayoutParams layoutParamsb5 = (LinearLayout.LayoutParams)tabViewChildb5.getLayoutParams();
				layoutParamsb5.weight = 0.0f;
				tabViewChildb5.setLayoutParams(layoutParamsb5);
				// Requests a redraw once every weight is changed; each setLayoutParams call has
				// already requested a new layout.
				HelpMainFragment.this.tabLayout.invalidate();

			}
		}, 100L);
		// Each selection moves the pager to the tapped position without a scroll animation, and
		// writes the category key first when the position is a category.
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				int tabPosition = tab.getPosition();
				SharedPreferences sharedpreferences = HelpMainFragment.this.getActivity().getSharedPreferences("FirstLevelStepper",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedpreferences.edit();
				// The clear is written only when apply runs, so at a category position the new key
				// ends up as the only entry in the file. At an odd position apply is never called,
				// so the pending clear is dropped and the stored key stays as it was.
				editor.clear();
				if (tabPosition == 0) {
					editor.putString("mySavedKey", "gen");
					editor.apply();
					viewPager.setCurrentItem(tab.getPosition(), false);
				} else if (tabPosition == 2) {
					editor.putString("mySavedKey", "hyp");
					editor.apply();
					viewPager.setCurrentItem(tab.getPosition(), false);
				}else if (tabPosition == 4) {
					editor.putString("mySavedKey", "dia");
					editor.apply();
					viewPager.setCurrentItem(tab.getPosition(), false);
				}else if (tabPosition == 6) {
					editor.putString("mySavedKey", "oral");
					editor.apply();
					viewPager.setCurrentItem(tab.getPosition(), false);
				}else if (tabPosition == 8) {
					editor.putString("mySavedKey", "breast");
					editor.apply();
					viewPager.setCurrentItem(tab.getPosition(), false);
				}else if (tabPosition == 10) {
					editor.putString("mySavedKey", "cerv");
					editor.apply();
					viewPager.setCurrentItem(tab.getPosition(), false);
				}
				else {
					viewPager.setCurrentItem(tab.getPosition(), false);
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}
		});

	}

	/**
	 * Stores "gen" before setupTabs, so the page built for position 0 finds a key even before the
	 * pager or the listener writes one. apply updates the in-memory value at once, so reads that
	 * follow see it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(org.daldanex.ncd.anm.staging.R.layout.help_main, container, false);
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("FirstLevelStepper", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("mySavedKey", "gen");
		editor.apply();
		setupTabs(rootView);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears the whole file synchronously with commit, so no key from an earlier visit
		// survives; onCreate runs before onCreateView, which then stores "gen".
		SharedPreferences sharedpreferences = getActivity().getSharedPreferences("FirstLevelStepper", Context.MODE_PRIVATE);
		sharedpreferences.edit().clear().commit();
	}

	/**
	 * Supplies eleven pages: a HelpTabsFragment at each even position and a placeholder at each
	 * odd one. FragmentPagerAdapter calls getItem only when it holds no fragment for that position
	 * yet, so the key write inside getItem happens when a page is first built.
	 */
	public class MainPagerAdapter extends FragmentPagerAdapter {
		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Placeholder positions get a plain page and leave the stored key untouched.
			if (position != 0 && position != 2 && position != 4 && position != 6 && position != 8 && position != 10) {
				return new HelpPlaceholderFragment();
			}
			// The category page's children read the key when their views are created, so it must
			// name this position's category before the page is built.
			String[] keys = {"gen", "hyp", "dia", "oral", "breast", "cerv"};
			getActivity().getSharedPreferences("FirstLevelStepper", Context.MODE_PRIVATE).edit()
					.putString("mySavedKey", keys[position / 2]).apply();
			return new HelpTabsFragment();
		}

		@Override
		public int getCount() {
			// Six categories plus the five spacer pages between them.
			return 11;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					String general = getResources().getString(R.string.general_tab);
					return general;
				case 2:
					String hypertension = getResources().getString(R.string.hypertension);
					return hypertension;
				case 4:
					String diabetes = getResources().getString(R.string.diabeties);
					return diabetes;
				case 6:
					String oral_cancer = getResources().getString(R.string.oral_cancer_tab);
					return oral_cancer;
				case 8:
					String breast_cancer = getResources().getString(R.string.breast_cancer_tab);
					return breast_cancer;
				case 10:
					String cervical_cancer = getResources().getString(R.string.cervical_cancer_tab);
					return cervical_cancer;

			}
			// Odd positions get an empty title, which leaves their tabs blank.
			return "";
		}
	}
}
