package com.meltetec.mandrill;

/**
 * Second dashboard pager page: the opens and clicks chart.
 */
public class OpensClicksFragment extends SendsFragment {

	public OpensClicksFragment() {
		layoutId = R.layout.opensclicks;
		spinnerId = R.id.opensClicksSpinner;
	}
}
