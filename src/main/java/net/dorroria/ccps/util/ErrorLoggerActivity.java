package net.dorroria.ccps.util;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started in a new task after a crash; asks whether to email the crash report passed in the
 * "CRASH_REPORT" extra, and finishes when the user answers.
 */
public class ErrorLoggerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ErrorLogger.getInstance().showErrorAlert(this, getIntent().getStringExtra("CRASH_REPORT"), false);
	}
}
