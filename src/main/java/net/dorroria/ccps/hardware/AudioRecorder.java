/*
 * Records microphone audio into a temporary file while drawing a live amplitude graph and a
 * counter, then returns the file's URI to the caller. Recording starts at once from onCreate when
 * a positive duration limit is passed and manual mode is off, or from the record button in manual
 * mode. startRecording builds a prepared MediaRecorder through getRecorder and schedules a
 * background task that samples amplitude every 50 ms; stopRecording tears both down. The sampling
 * task and stopRecording both lock on the activity, so the recorder is never stopped mid-sample.
 * Screen orientation stays locked from the start of recording until the display is cleaned up with
 * unlocking.
 */
package net.dorroria.ccps.hardware;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.CCPSThreadFactory;
import net.dorroria.ccps.R;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.v2.AudioVisualizer;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.util.EnvironmentFactory;
import net.dorroria.ccps.widget.CounterTextView;

public class AudioRecorder extends Activity
{
	private static final Logger LOG = LoggerFactory.IMPL;
	private static boolean AAC_SUPPORTED = false;
	/**
	 * Computed once at class initialisation from the flag's starting value of false, so the name
	 * ends in ".3gp"; changing AAC_SUPPORTED later would switch getRecorder's format but not this
	 * file name.
	 */
	public static final String TEMP_RECORDING = "temp" + (AAC_SUPPORTED ? ".mp4" : ".3gp");

	/* Helper classes */
	private MediaRecorder mRecorder;
	/**
	 * Created lazily by getAmplitudeGraph. The sampling task reads this field directly, which
	 * works because startRecording calls cleanUpRecordingDisplay, and so creates the graph, before
	 * scheduling that task.
	 */
	private AudioVisualizer amplitudeGraph;
	private ImageButton recordButton;
	private CounterTextView counterTextView;

	/* Timer for watching the amplitude as recording progresses */
	private ScheduledExecutorService ampWatchTimer;
	/**
	 * Maximum recording length in seconds, taken from the caller's intent; it stays 0 when the
	 * extra is absent, which getRecorder treats as no limit.
	 */
	private int durationLimit;
	/**
	 * When true the record button is enabled and the user starts, stops and confirms saving; when
	 * false the button is disabled and recording runs automatically.
	 */
	private boolean manualMode;

	public AudioRecorder()
	{
		mRecorder = null;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		/* Register as the current activity. */
		ActivityRegistry.setCurrentInstance(this);

		manualMode = getIntent().getBooleanExtra("MANUAL_MODE", false);
		getRecordButton().setEnabled(manualMode);
		if(getIntent().getExtras() != null && getIntent().getExtras().containsKey(MediaStore.EXTRA_DURATION_LIMIT))
		{
			durationLimit = getIntent().getExtras().getInt(MediaStore.EXTRA_DURATION_LIMIT);
			// Recording can start here before any view is attached; the lazy getters create the
			// button, counter and graph that the layout code below then adds.
			if(durationLimit > 0 && !manualMode)
				startRecording(durationLimit);
		}

		/* Build the view controls */
		// Take care of the vertical panel
		LinearLayout vertPanel = new LinearLayout(this);
		vertPanel.setOrientation(LinearLayout.VERTICAL);
		vertPanel.addView(getCounterTextView(), new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT , LayoutParams.WRAP_CONTENT, 0 ));
		vertPanel.addView(getAmplitudeGraph(), new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT , LayoutParams.FILL_PARENT, 1 ));

		// Handle the base of the vertical panel
		LinearLayout buttonPanel = new LinearLayout(this);
		buttonPanel.setGravity(Gravity.CENTER);
		buttonPanel.addView(getRecordButton(), new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT, 0 ));
		vertPanel.addView(buttonPanel, new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT , LayoutParams.WRAP_CONTENT, 0 ));

		setContentView(vertPanel);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		/* Pausing the activity is the same as hitting Stop */
		stopRecording(true);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// onPause has already stopped with cleanup, so this call normally finds mRecorder null and
		// does nothing.
		stopRecording(true);
	}

	@Override
	public void onBackPressed()
	{
		stopRecording(true);
		// Back discards the recording: the caller gets RESULT_CANCELED with the original intent,
		// even if a recording was just stopped.
		setResult(Activity.RESULT_CANCELED, getIntent());
		finish();
	}

	/**
	 * Returns the temporary recording as a file URI with RESULT_OK. Both callers, the info
	 * listener and the Save button, stop the recorder first, so the file is closed when handed
	 * back.
	 */
	public final void finishActivity()
	{
		// Set the output to this activity
		getIntent().setData(Uri.fromFile(FileManager.getFile(TEMP_RECORDING)));
		setResult(Activity.RESULT_OK, getIntent());
		finish();
	}

	// Kick off an async recording
	private void startRecording(int durationLimit)
	{
		// Ignored while a recording is active, so repeated calls cannot create a second recorder.
		if (mRecorder == null)
		{
			EnvironmentFactory.lockScreenOrientation();

			getRecordButton().setBackgroundResource(R.drawable.record_button_on_selector);
			mRecorder = getRecorder(FileManager.getFile(TEMP_RECORDING), AAC_SUPPORTED, durationLimit);
			// getRecorder returns null when prepare fails; the button image and orientation lock
			// are rolled back and nothing else starts.
			if (mRecorder == null)
			{
				getRecordButton().setBackgroundResource(R.drawable.record_button_off_selector);
				EnvironmentFactory.unlockScreenOrientation();
				return;
			}
			mRecorder.start();
			getCounterTextView().setDurationLimit(durationLimit);
			getCounterTextView().start();

			/* Clear the previous recordings display */
			cleanUpRecordingDisplay(false);

			/* Start up the timer, amplitude reads every 50ms */
			final ScheduledExecutorService timer = Executors.newScheduledThreadPool(1, new CCPSThreadFactory("Amplitude Watcher"));
			ampWatchTimer = timer;
			ampWatchTimer.scheduleWithFixedDelay(new Runnable() {

				public final void run() {
					/*
					 * Synchronized prevents the possibility of recording
					 * stopping while the amplitude graph is trying to be drawn
					 */
					synchronized(AudioRecorder.this) {
						if (mRecorder != null)
						{
							// getMaxAmplitude gives the peak since its previous call, so each 50
							// ms tick adds one point to the graph.
							int curAmp = mRecorder.getMaxAmplitude();
							amplitudeGraph.addAmplitude(curAmp);
							// The sampling task runs on the executor's thread, so only the redraw
							// is posted to the UI thread.
							runOnUiThread(new Runnable() {
								public final void run() {
									getAmplitudeGraph().invalidate();
								}
							});
						} else
						{
							timer.shutdown();
							// Clearing the field only when it still holds this task's executor
							// keeps a timer created by a later startRecording from being lost.
							if (ampWatchTimer == timer)
								ampWatchTimer = null;
						}
					}
				}
			}, 0, 50, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Builds and prepares a recorder that writes to the given file: MPEG-4 with AAC when
	 * aacSupported, otherwise 3GPP with AMR-NB. Output format is set before output file and
	 * encoder, the order MediaRecorder requires. When prepare throws IOException the recorder is
	 * released and null is returned.
	 */
	private MediaRecorder getRecorder(File filenameAndPath, boolean aacSupported, int durationLimit)
	{
		MediaRecorder recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		if(aacSupported)
		{
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setOutputFile(filenameAndPath.getAbsolutePath());
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		} else
		{
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setOutputFile(filenameAndPath.getAbsolutePath());
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		}
		if(durationLimit > 0)
		{
			// Converts seconds to milliseconds, e.g. a 30 second limit becomes 30000.
			recorder.setMaxDuration(durationLimit * 1000);
			recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				public final void onInfo(MediaRecorder mr, int what, int extra)
				{
					if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
					{
						// In automatic mode the recording is handed straight back; in manual mode
						// the activity stays open with a cleared display.
						stopRecording(true);
						if(!manualMode)
							finishActivity();
					}
				}
			});
		}
		try
		{
			recorder.prepare();

		} catch(IOException e)
		{
			LOG.error(AudioRecorder.class, "prepare() failed: ", e);
			recorder.release();
			return null;
		}
		return recorder;
	}

	/**
	 * Stops an active recording session.
	 * 
	 * @return True indicates the recording was successfully saved.
	 */
	private boolean stopRecording(boolean cleanupDisplay)
	{
		// Starts true, so a call with no active recording reports success.
		boolean success = true;

		if (mRecorder != null)
		{
			/* Stop updating the amplitude graph */
			ampWatchTimer.shutdown();
			// The executor is shut down before taking the lock; a tick already waiting for the
			// lock then sees mRecorder null and only shuts its own executor again.
			ampWatchTimer = null;

			/*
			 * Synchronized prevents the possibility of stopping while the
			 * amplitude graph is trying to be drawn
			 */
			synchronized (this)
			{
				try
				{
					mRecorder.stop();
				} catch (Exception e)
				{
					LOG.warn(AudioRecorder.class, "Exception was thrown. No data was captured:", e);
					// stop throws when no valid data was captured, for example when stopped right
					// after starting; the recorder is still reset and released afterwards.
					success = false;
				}
				mRecorder.reset();
				mRecorder.release();
				mRecorder = null;

				/*
				 * Need to reset and un-animate the record button and stop the
				 * timer
				 */
				getCounterTextView().stop();
				getRecordButton().setBackgroundResource(R.drawable.record_button_off_selector);

				// When false, the graph, the counter and the orientation lock are kept, so the
				// record button can show the result while it asks whether to save.
				if(cleanupDisplay)
					cleanUpRecordingDisplay(true);
			}
		}
		return success;
	}

	private ImageButton getRecordButton()
	{
		if (recordButton == null)
		{
			recordButton = new ImageButton(this);

			recordButton.setBackgroundResource(R.drawable.record_button_off_selector);
			recordButton.setOnClickListener(new View.OnClickListener() {

				// Toggles recording. With no recorder it starts one using the intent's duration
				// limit; otherwise it stops without clearing the display and then either reports
				// failure or asks whether to save.
				public final void onClick(View v) {
					// Start recording
					if (mRecorder == null)
					{
						startRecording(durationLimit);
					} else
					// Stop recording and offer the user to save the recording
					{
						if (!stopRecording(false))
						{
							/*
							 * An error occured. Notify the user and reset the
							 * view.
							 */
							new AlertDialog.Builder(AudioRecorder.this)
									.setMessage(
											"Failed to save recoding!")
									.show();
							cleanUpRecordingDisplay(true);
						} else
						// Ask the user whether to keep the recording
						{
							// Save returns the recording through finishActivity; Discard or
							// dismissing the dialog clears the display and unlocks the
							// orientation.
							new AlertDialog.Builder(AudioRecorder.this)
									.setMessage(
											"Do you want to save the recording?")
									.setPositiveButton("Save",
											new DialogInterface.OnClickListener() {
												public final void onClick(DialogInterface dialog,
														int whichButton) {
													finishActivity();
												}
											})
									.setNegativeButton("Discard",
											new DialogInterface.OnClickListener() {
												public final void onClick(DialogInterface dialog,
														int whichButton) {
													cleanUpRecordingDisplay(true);
												}
											}).setOnCancelListener(new DialogInterface.OnCancelListener() {
												public final void onCancel(DialogInterface dialog) {
													cleanUpRecordingDisplay(true);
												}
											}).show();

						}
					}
				}
			});
		}
		return recordButton;
	}

	private CounterTextView getCounterTextView()
	{
		if(counterTextView == null)
		{
			counterTextView = new CounterTextView();
			counterTextView.setGravity(Gravity.CENTER);
			counterTextView.setTextSize(60F);
		}
		return counterTextView;
	}

	/**
	 * unlockScreen is false when called from startRecording, which keeps the lock taken there, and
	 * true elsewhere to release it. The graph is cleared and the counter reset on the caller's
	 * thread; only the redraw is posted to the UI thread.
	 */
	private void cleanUpRecordingDisplay(boolean unlockScreen)
	{
		// Recording may start before the layout has created the graph
		getAmplitudeGraph();
		amplitudeGraph.clear();
		getCounterTextView().reset();
		runOnUiThread(new Runnable() {
			public final void run() {
				getAmplitudeGraph().invalidate();
			}
		});
		if(unlockScreen)
			EnvironmentFactory.unlockScreenOrientation();
	}

	private View getAmplitudeGraph()
	{
		if (amplitudeGraph == null)
		{
			amplitudeGraph = new AudioVisualizer(this);
		}
		return amplitudeGraph;
	}
}
