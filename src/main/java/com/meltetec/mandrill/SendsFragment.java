package com.meltetec.mandrill;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltetec.mandrill.view.animation.AnimationFactory;

/**
 * First dashboard pager page: the sending volume chart. Its spinner turns until
 * RemoteImageLoader puts the chart in its place.
 */
public class SendsFragment extends Fragment {

	protected int layoutId = R.layout.sends;
	protected int spinnerId = R.id.sendsSpinner;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(layoutId, container, false);
		view.findViewById(spinnerId).startAnimation(AnimationFactory.rotationAnimation());
		return view;
	}
}
