package com.eltelor.android.wifiband;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts ApDetailFragment, which reads its values from this activity's intent extras.
 */
public class ApDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(android.R.id.content, new ApDetailFragment()).commit();
		}
	}
}
