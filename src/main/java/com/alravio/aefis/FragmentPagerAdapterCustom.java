/*
 * Supplies the twelve pages of the pager, builds each one through its newInstance factory with
 * section number position+1, and keeps a reference to each attached page so getFragment can reach
 * it. Because only the current page reaches the resumed state, onResume, and with it each page's
 * loadViewData, runs when a page becomes the current one.
 */
package com.alravio.aefis;

import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

class FragmentPagerAdapterCustom extends FragmentPagerAdapter {
	/**
	 * The array length sets both getCount and the modulo used to map positions to pages.
	 */
	private final Fragment[] mPageReferenceMap = new Fragment[12];

	public FragmentPagerAdapterCustom(FragmentManager fm) {
		/* Only the current fragment is in the Lifecycle.RESUMED state;
		   all other fragments are capped at Lifecycle.STARTED.
		 */
		super(fm,BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
	}

	@Override
	public Fragment getItem(int position) {
		Log.d("FragmentPageAdapter","getItem");
		Fragment fragment;
		// getCount keeps positions at 0 to 11; the last position falls to the default case and
		// builds the sensor status page with section number 12.
		int i = position % mPageReferenceMap.length;
		switch(i) {
			case 0: fragment = Fragment00FlightPlanSettings.newInstance(i+1); break;
			case 1: fragment = Fragment01FlightPlanView.newInstance(i+1); break;
			case 2: fragment = Fragment02FlightPlan.newInstance(i+1); break;
			case 3: fragment = Fragment03EFIS.newInstance(i+1); break;
			case 4: fragment = Fragment04MainMenu.newInstance(i+1); break;
			case 5: fragment = Fragment05AltimeterSettings.newInstance(i+1); break;
			case 6: fragment = Fragment06AirplaneSpecs.newInstance(i+1); break;
			case 7: fragment = Fragment07DefaultUnits.newInstance(i+1); break;
			case 8: fragment = Fragment08DefaultSources.newInstance(i+1); break;
			case 9: fragment = Fragment09Display.newInstance(i+1); break;
			case 10: fragment = Fragment10Responsiveness.newInstance(i+1); break;
			default: fragment = Fragment11SensorStatus.newInstance(i+1); break;
		}
		return fragment;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Kept so getFragment can reach the live page, whether getItem made it or it was
		// re-attached on a revisit. destroyItem clears the slot again.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		mPageReferenceMap[position % mPageReferenceMap.length] = fragment;
		return fragment;
	}

	@Override
	public void destroyItem (ViewGroup container, int position, Object object) {
		super.destroyItem(container,position,object);
		// Clearing the slot makes getFragment return null for a page that has been detached.
		mPageReferenceMap[position] = null;
	}

	/**
	 * Returns null for a page that is not attached; a key outside 0 to 11 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Fragment getFragment(int key) {
		return mPageReferenceMap[key];
	}

	@Override
	public int getCount() {
		return mPageReferenceMap.length;
	}
}
