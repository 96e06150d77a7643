/*
 * Drives a two-page dashboard: the constructor registers this object with the given ViewPager as
 * both its adapter and its page-change listener, so building it is all the wiring needed. The
 * pager asks getItem for a SendsFragment at page 0 and an OpensClicksFragment at page 1, and each
 * page selection plays sound 2 and swaps the two indicator images in the host activity.
 */
package com.meltetec.mandrill.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.meltetec.mandrill.OpensClicksFragment;
import com.meltetec.mandrill.R;
import com.meltetec.mandrill.SendsFragment;
import com.meltetec.mandrill.util.SoundPlaya;

public class DashboardPagerAdapter extends FragmentPagerAdapter implements 
		ViewPager.OnPageChangeListener {
	
	private final Context context;
	private final ViewPager viewPager;

	/******* CONSTRUCTOR *********/
	public DashboardPagerAdapter(FragmentActivity activity, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		
		// Kept as a Context, but onPageSelected casts it back to Activity to find the indicator
		// views.
		context = activity;
		viewPager = pager;
		viewPager.setAdapter(this);
		viewPager.setOnPageChangeListener(this);
	}
	
	/******* OVERRIDES ********/
	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Fragment getItem(int position) {
		// Positions other than 0 or 1 give null; getCount of 2 limits the pager to those two.
		Fragment frame = null;
		if (position == 0){
			frame = new SendsFragment();
		} else if (position == 1){
			frame = new OpensClicksFragment();
		}
		return frame;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// update indicator
		ImageView page1 = (ImageView) ((Activity) context)
				.findViewById(R.id.pageOneImage);
		ImageView page2 = (ImageView) ((Activity) context)
				.findViewById(R.id.pageTwoImage);

		switch (position) {
		case 0:
			SoundPlaya.playSound(2, 1f);
			page1.setImageResource(R.drawable.indicator_on);
			page2.setImageResource(R.drawable.indicator_off);
			break;
		case 1:
			SoundPlaya.playSound(2, 1f);
			page1.setImageResource(R.drawable.indicator_off);
			page2.setImageResource(R.drawable.indicator_on);
			break;
		
		default:
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
}
