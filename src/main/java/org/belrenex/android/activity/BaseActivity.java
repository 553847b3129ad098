/*
 * An activity base that records the installed package's version code through AppVersion, right
 * after the superclass onCreate has run.
 */
package org.belrenex.android.activity;

import android.app.Activity;
import android.os.Bundle;

import org.belrenex.android.common.AppVersion;

public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppVersion.init(this);
	}
}
