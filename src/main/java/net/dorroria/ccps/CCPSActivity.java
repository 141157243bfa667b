/*
 * Hosts a configuration-driven app on Android: static setup installs Android implementations into
 * the shared factory IMPL slots and loads native libraries, and the first onCreate in a process
 * parses the app's XML definition on a background thread before building the screen. Lifecycle
 * callbacks run configured foreground and background scripts, suspend and resume tasks, and notify
 * registered state listeners once per start/stop pair. A FetchDescriptor drives a chain of capture
 * and pick activities: fetch launches one request, onActivityResult stores the file and calls
 * fetch again until nothing is left or the user cancels. Splash and progress dialogs, the current
 * custom fragment and the fetch flag are static, so they outlive a recreated instance.
 */
package net.dorroria.ccps;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.db.AndroidSQLiteDatabaseFactory;
import net.dorroria.ccps.db.SQLiteDatabaseFactory;
import net.dorroria.ccps.email.AndroidEmailer;
import net.dorroria.ccps.email.Emailer;
import net.dorroria.ccps.external.AndroidExternalActivitiesFactory;
import net.dorroria.ccps.external.ExternalActivitiesFactory;
import net.dorroria.ccps.fileselector.FileSelectorActivity;
import net.dorroria.ccps.geopackage.sync.AndroidSyncFactory;
import net.dorroria.ccps.geopackage.sync.SyncFactory;
import net.dorroria.ccps.gestures.AndroidGestureDetectorFactory;
import net.dorroria.ccps.gestures.GestureDetectorFactory;
import net.dorroria.ccps.graphics.AndroidBitmap;
import net.dorroria.ccps.graphics.AndroidGraphicsFactory;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.hardware.AndroidExternalStorageListener;
import net.dorroria.ccps.hardware.AudioRecorder;
import net.dorroria.ccps.hardware.Cameras;
import net.dorroria.ccps.hardware.ExternalStorageListener;
import net.dorroria.ccps.hardware.MapScreenshot;
import net.dorroria.ccps.hardware.location.AndroidLocatorFactory;
import net.dorroria.ccps.hardware.location.LocatorFactory;
import net.dorroria.ccps.hardware.network.AndroidNetworkStatusFactory;
import net.dorroria.ccps.hardware.network.NetworkStatus;
import net.dorroria.ccps.hardware.network.NetworkStatusFactory;
import net.dorroria.ccps.http.AndroidHttpClientFactory;
import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.i18n.AndroidI18NFactory;
import net.dorroria.ccps.i18n.I18NFactory;
import net.dorroria.ccps.log.AndroidLogger;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.AndroidMetadataProviderFactory;
import net.dorroria.ccps.media.Media;
import net.dorroria.ccps.media.metadata.MetadataProviderFactory;
import net.dorroria.ccps.media.selector.MediaSelectorActivity;
import net.dorroria.ccps.media.v2.AndroidCaptureMediaSessionFactory;
import net.dorroria.ccps.media.v2.CaptureMediaSessionFactory;
import net.dorroria.ccps.obj.CCPS;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.action.OnBackground;
import net.dorroria.ccps.obj.action.OnForeground;
import net.dorroria.ccps.obj.action.OnLoad;
import net.dorroria.ccps.obj.datamodel.DataModel;
import net.dorroria.ccps.obj.dialog.AndroidDialogFactory;
import net.dorroria.ccps.obj.dialog.CCPSDialogHistoryItem;
import net.dorroria.ccps.obj.dialog.DialogFactory;
import net.dorroria.ccps.obj.layout.AndroidLayoutFactory;
import net.dorroria.ccps.obj.layout.HasResourceId;
import net.dorroria.ccps.obj.layout.LayoutFactory;
import net.dorroria.ccps.obj.menu.Menu;
import net.dorroria.ccps.obj.panel.AndroidPanelFactory;
import net.dorroria.ccps.obj.panel.PanelFactory;
import net.dorroria.ccps.obj.panel.listpanel.AndroidListPanelFactory;
import net.dorroria.ccps.obj.panel.listpanel.ListBase;
import net.dorroria.ccps.obj.panel.listpanel.ListItem;
import net.dorroria.ccps.obj.panel.listpanel.ListPanelFactory;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.AndroidProjectionFactory;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.ProjectionFactory;
import net.dorroria.ccps.obj.screen.AndroidScreenRendererFactory;
import net.dorroria.ccps.obj.screen.Screen;
import net.dorroria.ccps.obj.screen.ScreenRendererFactory;
import net.dorroria.ccps.obj.screen.ScreenType;
import net.dorroria.ccps.obj.skin.AndroidSkinFactory;
import net.dorroria.ccps.obj.skin.SkinFactory;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.widget.AndroidWidgetFactory;
import net.dorroria.ccps.obj.widget.WidgetFactory;
import net.dorroria.ccps.parser.AndroidXmlPullParserFactory;
import net.dorroria.ccps.parser.CCPSParseException;
import net.dorroria.ccps.parser.CCPSParser;
import net.dorroria.ccps.parser.XmlPullParserFactory;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.AndroidDeviceCapabilities;
import net.dorroria.ccps.script.AndroidExternalCommunication;
import net.dorroria.ccps.script.AndroidVersionUtils;
import net.dorroria.ccps.script.DeviceCapabilities;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.ExternalCommunication;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.I18N;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.VersionUtils;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.loadables.AndroidCCPSLoadables;
import net.dorroria.ccps.script.loadables.CCPSLoadableFinder;
import net.dorroria.ccps.tasks.TaskBoss;
import net.dorroria.ccps.util.AndroidBase64Utils;
import net.dorroria.ccps.util.AndroidEnvironmentFactory;
import net.dorroria.ccps.util.Base64Utils;
import net.dorroria.ccps.util.EncryptionUtil;
import net.dorroria.ccps.util.EnvironmentFactory;
import net.dorroria.ccps.util.ErrorLogger;
import net.dorroria.ccps.util.HandlesBackPressed;
import net.dorroria.ccps.util.MountedDriveProvider;
import net.dorroria.ccps.util.ProcMountsDriveProvider;

import org.gdal.gdal.gdalJNI;

/**
 * Extends Activity and implements method to allow other required inheriting
 * classes to initialize the CCPSXML and start it.
 */
public abstract class CCPSActivity extends Activity {

	/**
	 * Set by fetch when a descriptor has nothing left to request; onResume consumes it by
	 * completing the pending descriptor and clearing the flag.
	 */
	private static boolean fetchJustCompleted = false;
	/**
	 * Static and insertion-ordered, so listeners hear start, stop and destroy in the order they
	 * registered, whichever instance is live; adding the same listener twice has no effect.
	 */
	private static Set<ActivityStateListener> stateListeners = new LinkedHashSet<ActivityStateListener>();
	/**
	 * Static, so an instance recreated after rotation can show it again in
	 * doStartActionsIfNotDone; it is null whenever no progress dialog is wanted.
	 */
	private static DialogWrapper progressDialog;
	/**
	 * When non-null, createScreen places this fragment over the layout container and onBackPressed
	 * gives it the back key first.
	 */
	private static Fragment customFragment = null;
	/**
	 * Holds Build.DEVICE values for which onRestart recreates the activity.
	 */
	private static final HashSet<String> DEVICES_NEED_RECREATING = new HashSet<String>();

	static
	{
		DEVICES_NEED_RECREATING.add("TF700T");
	}

	/**
	 * Only the first element the set's iterator yields is parsed in onCreate, so the set must hold
	 * at least one entry.
	 */
	public abstract java.util.Set<String> getCCPSXmlResources();

	public abstract Class<?> getBackgroundServiceClass();

	/**
	 * Called from checkForLaunchInstructions with a non-empty map that holds a "url" entry.
	 */
	public abstract void launchedWithInstruction(final String instruction, final HashMap<String, String> extraInfo);

	/**
	 * Non-null from the first onCreate until the splash is dismissed; while it is non-null, launch
	 * instructions are deferred to the dismiss step.
	 */
	static DialogWrapper splashScreenDialog = null;
	static OnLoad onLoadAction = null;
	static OnForeground onForegroundAction = null;
	static OnBackground onBackgroundAction = null;

	/**
	 * Runs before any instance exists, so every IMPL slot holds its Android implementation before
	 * shared code reads it. It must precede the LOG initializer below, which reads
	 * LoggerFactory.IMPL in textual order.
	 */
	static
	{
		LoggerFactory.IMPL = new AndroidLogger();
		Base64Utils.IMPL = new AndroidBase64Utils();
		CaptureMediaSessionFactory.IMPL = new AndroidCaptureMediaSessionFactory();
		DeviceCapabilities.IMPL = new AndroidDeviceCapabilities();
		DialogFactory.IMPL = new AndroidDialogFactory();
		EnvironmentFactory.IMPL = new AndroidEnvironmentFactory();
		ExternalActivitiesFactory.IMPL = new AndroidExternalActivitiesFactory();
		ExternalStorageListener.IMPL = new AndroidExternalStorageListener();
		GestureDetectorFactory.IMPL = new AndroidGestureDetectorFactory();
		GraphicsFactory.IMPL = new AndroidGraphicsFactory();
		HttpClientFactory.IMPL = new AndroidHttpClientFactory();
		I18NFactory.IMPL = new AndroidI18NFactory();
		LayoutFactory.IMPL = new AndroidLayoutFactory();
		ListPanelFactory.IMPL = new AndroidListPanelFactory();
		LocatorFactory.IMPL = new AndroidLocatorFactory();
		NetworkStatusFactory.IMPL = new AndroidNetworkStatusFactory();
		PanelFactory.IMPL = new AndroidPanelFactory();
		ProjectionFactory.IMPL = new AndroidProjectionFactory();
		ScreenRendererFactory.IMPL = new AndroidScreenRendererFactory();
		SQLiteDatabaseFactory.IMPL = new AndroidSQLiteDatabaseFactory();
		SyncFactory.IMPL = new AndroidSyncFactory();
		ThreadDispatcher.IMPL = new AndroidThreadDispatcher();
		VersionUtils.IMPL = new AndroidVersionUtils();
		WidgetFactory.IMPL = new AndroidWidgetFactory();
		XmlPullParserFactory.IMPL = new AndroidXmlPullParserFactory();
		MetadataProviderFactory.IMPL = new AndroidMetadataProviderFactory();
		ExternalCommunication.IMPL = new AndroidExternalCommunication();
		Emailer.IMPL = new AndroidEmailer();
		SkinFactory.IMPL = new AndroidSkinFactory();
		MountedDriveProvider.Factory.IMPL = ProcMountsDriveProvider.class;
		// The cipher name is handed as-is to EncryptionUtil for its own use.
		EncryptionUtil.ENCRYPTION_METHOD = "PBEWithSHA256And256BitAES-CBC-BC";

		CCPSLoadableFinder.registerCCPSLoadables(new AndroidCCPSLoadables());
	}

	final void checkForLaunchInstructions()
	{
		Intent intent = getIntent();
		if (intent != null)
		{
			Uri data = intent.getData();
			if (data != null)
			{
				HashMap<String, String> params = new HashMap<String, String>(1);
				String instruction = null;
				// The three cases are checked in order: a scheme:instruction:url form first, then
				// a "geopackage" suffix, then the certificate flag.
				String rawInstruction = data.toString();
				if (rawInstruction != null)
				{
					boolean isCertificate = false;
					if (rawInstruction.startsWith("content://"))
					{
						// Copy the shared content into the temp directory so it can be read as a file
						FileManager.getDirectory("temp");
						String file = FileManager.downloadFileToDirectory(rawInstruction, "temp");
						rawInstruction = "file://" + FileManager.absoluteFileLocation("temp", file);
						isCertificate = true;
					}
					else if (rawInstruction.endsWith(".p12.igw"))
					{
						isCertificate = true;
					}

					// Instructions have the form scheme:instruction:url; a link with a port (scheme://host:port/...)
					// also splits in three and is not one
					String[] instructionParts = rawInstruction.split(":", 3);
					if (instructionParts.length == 3 && !instructionParts[1].startsWith("//"))
					{
						instruction = instructionParts[1];
						try
						{
							// The URL constructor is used only to validate; when it throws, the
							// instruction name is kept but no "url" goes in, so the params-size
							// check below skips the launch.
							new URL(instructionParts[2]);
							params.put("url", instructionParts[2]);
						}
						catch (MalformedURLException e)
						{
							LOG.warn(CCPSActivity.class, "Instruction parameter was not a url, continuing");
						}
					}
					else if (rawInstruction.endsWith("geopackage"))
					{
						instruction = "geopackage";
						params.put("url", data.toString());
					}
					else if (isCertificate)
					{
						instruction = "pkcs12";
						params.put("url", rawInstruction);
					}
				}

				// Clearing the data afterwards stops the next doStartActionsIfNotDone or splash
				// dismissal from running the same instruction again.
				if (instruction != null && params.size() != 0)
				{
					launchedWithInstruction(instruction, params);
					intent.setData(null);
				}
			}
		}
	}

	/**
	 * Assigned from LoggerFactory.IMPL, which the earlier static block has already set.
	 */
	static final Logger LOG;
	static
	{
		LOG = LoggerFactory.IMPL;

		// These two loads sit outside the try, so their failure fails class initialization; the
		// GDAL group below may fail and is then skipped.
		System.loadLibrary("sqliteX");
		System.loadLibrary("proj");
		try
		{
			System.loadLibrary("gdal");
			System.loadLibrary("gdalconstjni");
			System.loadLibrary("gdaljni");
			System.loadLibrary("osrjni");
			System.loadLibrary("ogrjni");
			gdalJNI.AllRegister();
		}
		catch (final Throwable e)
		{
			// GDAL support is optional, continue without it.
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Requests a 32-bit window format before any content is set.
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// Registered first, since later steps and dialog creators reach the activity through
		// ActivityRegistry.
		ActivityRegistry.setCurrentInstance(this);
		
		ResourceFinder.registerResourcePackage(getPackageName());
		
		ErrorLogger.getInstance();
		 
		destroyCalled = false;
		
		// Runs before the first-launch branch so restored history and any pending fetch are in
		// place when createScreen runs.
		restoreInstanceState(savedInstanceState);

		// Only the first creation in a process parses the XML; a recreated instance goes straight
		// to createScreen with what AppContext already holds.
		if (!AppContext.isInitialized())
		{
			// Lock the current orientation so the following math isn't affected by rotations
			int rotationDegrees = getWindowManager().getDefaultDisplay().getRotation();
			final DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			boolean rotatedForNormalAspectRatio = (rotationDegrees == Surface.ROTATION_0 || rotationDegrees == Surface.ROTATION_180);
			boolean rotatedSideways = (rotationDegrees == Surface.ROTATION_90 || rotationDegrees == Surface.ROTATION_270);

			// True when the display's natural orientation is landscape. Example: rotation 0 at
			// 800x1280 gives height > width, so it is false; rotation 90 at 1280x800 gives
			// sideways with width > height, so it is also false.
			boolean aspectRatioNormal = !(rotatedForNormalAspectRatio && height > width) && !(rotatedSideways && width > height);

			if (aspectRatioNormal)
			{
				// The variable now changes from a Surface rotation constant to an ActivityInfo
				// orientation constant. For a landscape-natural display, rotation 0 locks
				// LANDSCAPE and rotation 90 locks PORTRAIT.
				switch (rotationDegrees)
				{
					case Surface.ROTATION_0:
						rotationDegrees = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						break;
					case Surface.ROTATION_90:
						rotationDegrees = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						break;
					case Surface.ROTATION_180:
						rotationDegrees = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
						break;
					case Surface.ROTATION_270:
						rotationDegrees = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
						break;
					default:
						LOG.error(CCPSActivity.class, "Unknown screen orientation. Defaulting to landscape.");
						rotationDegrees = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						break;
				}
			}
			else
			{
				// For a portrait-natural display the mapping shifts by a quarter turn: rotation 0
				// locks PORTRAIT and rotation 90 locks LANDSCAPE.
				switch (rotationDegrees)
				{
					case Surface.ROTATION_0:
						rotationDegrees = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						break;
					case Surface.ROTATION_90:
						rotationDegrees = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						break;
					case Surface.ROTATION_180:
						rotationDegrees = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
						break;
					case Surface.ROTATION_270:
						rotationDegrees = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
						break;
					default:
						LOG.error(CCPSActivity.class, "Unknown screen orientation. Defaulting to portrait.");
						rotationDegrees = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						break;
				}
			}

			// The lock is released with SCREEN_ORIENTATION_UNSPECIFIED when the splash is
			// dismissed below.
			setRequestedOrientation(rotationDegrees);

			splashScreenDialog = createSplashScreen();

			// createSplashScreen returns null when no splash image is found, so a plain
			// "Loading..." progress dialog stands in.
			if (splashScreenDialog == null)
			{
				splashScreenDialog = new DialogWrapper(
						new DialogCreator() {
							@Override
							public Dialog createDialogAndShow() {
								return ProgressDialog.show(ActivityRegistry.getCurrentInstance(), "", "Loading...");
							}
						});
			}

			final long startTime = System.currentTimeMillis();
			splashScreenDialog.show();

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Parsing runs off the UI thread while the splash shows; the results are
						// written into shared statics that the screens and scripts read.
						final CCPS ccps = CCPSParser.parse(getCCPSXmlResources().iterator().next());
						AppContext.setLayout(ccps.layout);
						AppContext.setScreens(ccps.screens);
						AppContext.setStyles(ccps.styles);
						AppContext.setSkins(ccps.skins);
						AppContext.setAlerts(ccps.alerts);

						Menu.menus = ccps.menus;

						Functions.setFunctions(ccps.functions);

						I18N.i18nStrings = ccps.i18nStrings;

						PropertyManager.getInstance().setValues(ccps.properties);

						onLoadAction = ccps.onLoadAction;
						onForegroundAction = ccps.onForegroundAction;
						onBackgroundAction = ccps.onBackgroundAction;

						// The data model is initialized after properties and functions are set and
						// before the on-load script runs.
						DataModel.getInstance().initialize();

						// The on-load script runs on this parser thread; its asynchronous flag is
						// passed through to ScriptRunner.
						if (onLoadAction != null)
						{
							ScriptRunner.runScript(onLoadAction.getScript(),
												   CCPSActivity.this, onLoadAction.isAsynchronous());
						}

						NetworkStatus networkStatus = NetworkStatus.getInstance();
						if (ccps.onOnlineAction != null)
						{
							networkStatus.setOnlineAction(ccps.onOnlineAction);
						}
						if (ccps.onOfflineAction != null)
						{
							networkStatus.setOfflineAction(ccps.onOfflineAction);
						}

					}
					catch (Resources.NotFoundException e)
					{
						LOG.errorShowAlert(CCPSActivity.class, "Failed to find ccps xml file: ", e);
					}
					catch (CCPSParseException e)
					{
						LOG.errorShowAlert(CCPSActivity.class, "Failed to parse ccps xml file: ", e);
					}

					// Dismissal, launch instructions and screen creation all happen on the UI
					// thread after parsing finishes.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{

							if (splashScreenDialog != null)
							{
								long elapsedTime = System.currentTimeMillis() - startTime;
								// Minimum splash time in milliseconds. Example: parsing takes 1200
								// ms, so timeRemaining is 1800 and dismissal is scheduled 1800 ms
								// later.
								final long timeTillShowSplash = 3000;
								long timeRemaining = timeTillShowSplash - elapsedTime;

								if (timeRemaining > 0)
								{
									// Keep the splash screen up for the rest of its minimum time
									timer = Executors.newScheduledThreadPool(1,
									new CCPSThreadFactory(
										"SplashScreen Dismiss Timer"));

									// The scheduled task dismisses the splash, handles launch
									// instructions, releases the orientation lock, then shuts down
									// and clears its own executor.
									timer.schedule(new TimerTask()
									{
										@Override
										public void run()
										{
											splashScreenDialog.dismiss();
											splashScreenDialog = null;
											checkForLaunchInstructions();
											setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
											timer.shutdown();
											timer = null;
										}
									}, timeRemaining, TimeUnit.MILLISECONDS);
								}
								else
								{
									splashScreenDialog.dismiss();
									splashScreenDialog = null;
									checkForLaunchInstructions();
									setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
								}
							}

							// The screen is built right away even while the splash is still up.
							createScreen();
						}
					});
				}
			}, "CCPS Parser").start();
		}
		else
		{
			createScreen();
		}
	}

	@Override
	protected void onNewIntent(final Intent intent)
	{
		super.onNewIntent(intent);
		// Replaces the stored intent so a later checkForLaunchInstructions reads the new data.
		setIntent(intent);
	}
// onStart and onResume are called after onCreate if the activity isn't destroyed
	@Override
	protected void onStart()
	{
		super.onStart();
		// onStart and onResume both call this; only the first call after a stop does the work.
		doStartActionsIfNotDone();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		doStartActionsIfNotDone();
		// Set when fetch found nothing left; the descriptor is cleared before fetchComplete so the
		// completion cannot see it as still pending.
		if (fetchJustCompleted == true)
		{
			if (fetchDescriptor != null)
			{
				final FetchDescriptor completed = fetchDescriptor;
				fetchDescriptor = null;
				completed.fetchComplete();
			}
			fetchJustCompleted = false;
		}
	}

	/**
	 * startDone and stopDone alternate, so start actions and stop actions each run once per
	 * visible period, however many of the paired callbacks fire.
	 */
	private boolean startDone = false;
	private boolean stopDone = false;
	private boolean destroyCalled = false;
	
	/**
	 * Makes this the current instance, and for the task's root activity runs the foreground script
	 * and resumes tasks. It then reshows pending dialogs, handles launch instructions once no
	 * splash is up, and notifies listeners.
	 */
	private void doStartActionsIfNotDone()
	{
		// onStart and onResume both call this, so guard against running the start actions twice.
		if (!startDone)
		{
			ActivityRegistry.setCurrentInstance(this);

			// Non-root activities skip the app-wide foreground script and task resume, so these
			// run once for the whole task.
			if (isTaskRoot())
			{
				if (onForegroundAction != null)
				{
					ScriptRunner.runScript(onForegroundAction.getScript(),
										   this, onForegroundAction.isAsynchronous());
				}

				TaskBoss.getInstance().resumeTasks();
			}

			if (progressDialog != null)
			{
				// Reshows a progress dialog that onStop dismissed, for example across a rotation.
				progressDialog.show();
			}
			
			// A splash dismissed by onStop is rebuilt with the current orientation's image when
			// one exists; otherwise the old wrapper is shown again.
			if(splashScreenDialog != null && !splashScreenDialog.isShowing())
			{
				final DialogWrapper recreatedSplash = this.createSplashScreen();
				if (recreatedSplash != null)
				{
					splashScreenDialog = recreatedSplash;
				}
				splashScreenDialog.show();
			}
			
			// While the splash is up, the splash dismissal step handles launch instructions
			// instead.
			if (splashScreenDialog == null)
			{
				checkForLaunchInstructions();
			}

			// The listener set is copied first so a listener can add or remove listeners during
			// its callback.
			for (ActivityStateListener asl : new LinkedList<ActivityStateListener>(stateListeners))
			{
				if (asl != null)
				{
					asl.onStart();
				}
			}
			
			startDone = true;
			stopDone = false;
		}
	}

// onPause may be the last thing called before an app's process is destroyed
	@Override
	protected void onPause()
	{
		super.onPause();
		// onPause and onStop both call this; the stopDone flag keeps the stop actions to one run
		// per stop.
		doStopActionsIfNotDone();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Dialogs are dismissed but their wrappers are kept, so doStartActionsIfNotDone can show
		// them again.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}

		if(splashScreenDialog != null)
		{
			splashScreenDialog.dismiss();
		}

		doStopActionsIfNotDone();
	}

	/**
	 * Mirror of doStartActionsIfNotDone: the root activity runs the background script and suspends
	 * tasks, and listeners hear onStop; then the flags flip so the next start runs again.
	 */
	private void doStopActionsIfNotDone()
	{
		// onPause and onStop both call this, so guard against running the stop actions twice.
		if (!stopDone)
		{
			if (this.isTaskRoot())
			{
				if (onBackgroundAction != null)
				{
					ScriptRunner.runScript(onBackgroundAction.getScript(),
										   this, onBackgroundAction.isAsynchronous());
				}

				TaskBoss.getInstance().finishAndSuspendTasks();
			}

			for (ActivityStateListener asl : new LinkedList<ActivityStateListener>(stateListeners))
			{
				if (asl != null)
				{
					asl.onStop();
				}
			}
			
			startDone = false;
			stopDone = true;
		}
	}

	@Override
	protected void onRestart()
	{
		// recreate() runs before super.onRestart for devices listed in DEVICES_NEED_RECREATING.
		if (Build.DEVICE != null && DEVICES_NEED_RECREATING.contains(Build.DEVICE))
		{
			recreate();
		}
		super.onRestart();
	}
	
	@Override
	protected void onDestroy()
	{
		// Set before the rest of teardown so getDestoryCalled reports true from here on.
		destroyCalled = true;
		super.onDestroy();
		Display.destroyDialogs();
		Display.setShowingContext(false);
		
		// Listeners are not removed here; they stay in the static set for later instances.
		for (ActivityStateListener asl : new LinkedList<ActivityStateListener>(stateListeners))
		{
			asl.onDestroy();
		}
	}

	/**
	 * The fetch in progress, or null; it is saved with instance state so a result delivered to a
	 * recreated instance still finds it.
	 */
	private FetchDescriptor fetchDescriptor;
	
	/**
	 * These flags make restoreInstanceState read each saved entry once, though both onCreate and
	 * onRestoreInstanceState call it.
	 */
	private boolean fetchDescriptorReloaded = false;
	private static final String FETCH_DESCRIPTOR_KEY = "FetchDescriptor";
	private boolean navigationHandlerReloaded = false;
	private static final String HISTORY_STACK_KEY = "HISTORY_STACK"; 
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Saving clears the matching reloaded flag so the next restore reads the fresh value.
		if(fetchDescriptor != null)
		{
			outState.putSerializable(FETCH_DESCRIPTOR_KEY, fetchDescriptor);
			fetchDescriptorReloaded = false;
		}
		outState.putSerializable(HISTORY_STACK_KEY, NavigationHandler.getInstance().savetHistoryItems());
		navigationHandlerReloaded = false;
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		restoreInstanceState(savedInstanceState);
	}

	/**
	 * Called from onCreate and again from onRestoreInstanceState; the reloaded flags make the
	 * second call a no-op for entries already read.
	 */
	private void restoreInstanceState(final Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			// Fetch descriptor
			if (!fetchDescriptorReloaded)
			{
				fetchDescriptor = (FetchDescriptor) savedInstanceState.get(FETCH_DESCRIPTOR_KEY);
				fetchDescriptorReloaded = true;
			}
			
			// Navigation
			if (!navigationHandlerReloaded)
			{
				// If it's not the correct type, it's probably null.
				Serializable serializedHistoryItems = savedInstanceState.getSerializable(HISTORY_STACK_KEY);
				// When the saved value is missing or of another type, an empty array is restored,
				// so the history ends up empty rather than null.
				HistoryItem[] restoredHistoryItems = new HistoryItem[0];
				if (serializedHistoryItems instanceof HistoryItem[])
				{
					restoredHistoryItems = (HistoryItem[]) serializedHistoryItems;
				}
				NavigationHandler.getInstance().restoreHistoryItems(restoredHistoryItems);
				
				navigationHandlerReloaded = true;
			}
			
		}
	}
	
	public final boolean getDestoryCalled()
	{
		return destroyCalled;
	}

	public void hideOnScreenKeyboard(View v)
	{
		// Uses the current registered instance's input service and the given view's window token;
		// with no service, nothing happens.
		InputMethodManager imm = (InputMethodManager) ActivityRegistry.getCurrentInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null)
		{
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	public static void addActivityStateListener(ActivityStateListener activityStateListener)
	{
		stateListeners.add(activityStateListener);
	}

	public static void removeActivityStateListener(ActivityStateListener activityStateListener)
	{
		stateListeners.remove(activityStateListener);
	}
	
	/**
	 * Picks one of four splash images by device class (tablet or phone) and orientation. Returns
	 * null when the chosen image cannot be found.
	 */
	private DialogWrapper createSplashScreen()
	{
		Drawable background = null;
		if (AndroidDeviceCapabilities.isTablet())
		{
			if (Display.isOrientationLandscape())
			{
				background = ResourceFinder.getDrawableFromResource(null, new Resource("splash_tablet_landscape.png"), false);
			}
			else
			{
				background = ResourceFinder.getDrawableFromResource(null, new Resource("splash_tablet_portrait.png"), false);
			}
		}
		else //Phone
		{
			if (Display.isOrientationLandscape())
			{
				background = ResourceFinder.getDrawableFromResource(null, new Resource("splash_phone_landscape.png"), false);
			}
			else
			{
				background = ResourceFinder.getDrawableFromResource(null, new Resource("splash_phone_portrait.png"), false);
			}
		}

		if (background != null)
		{
			final Drawable backgroundDrawable = background;
			// The wrapper holds a creator rather than a dialog; the creator builds a full-screen,
			// non-cancelable dialog showing the image, shows it and returns it.
			return new DialogWrapper(
				new DialogCreator() {
					@Override
					public Dialog createDialogAndShow() {
						Dialog splashDialog = new Dialog(CCPSActivity.this, android.R.style.Theme_NoTitleBar);
						ImageView splashView = new ImageView(CCPSActivity.this);
						AndroidVersionHelper.setBackgroundDrawable(splashView, backgroundDrawable);
						splashDialog.setContentView(splashView);
						splashDialog.setCancelable(false);
						splashDialog.getWindow().setWindowAnimations(android.R.anim.accelerate_decelerate_interpolator);
						splashDialog.show();
						return splashDialog;
					}
				});
		}
		return null;
	}
	
	private Toast exitToast;
	/**
	 * Executor for the splash dismissal; it shuts itself down and clears this field after it runs.
	 */
	ScheduledExecutorService timer;
	
	/**
	 * Replaces any stored progress dialog with a new wrapper and shows it; the stored wrapper is
	 * what doStartActionsIfNotDone reshows after a stop.
	 */
	public final void showProgressDialog(final String progressText)
	{
		progressDialog = new DialogWrapper(
			new DialogCreator() {
				@Override
				public Dialog createDialogAndShow() {
					// The callback field is read each time the creator runs, so a dialog built
					// after allowCancel gets the cancel callback.
					ProgressDialog pd = CustomProgressDialog.createAndShow(ActivityRegistry.getCurrentInstance(), progressText, callback);
					Style s = AppContext.getCurrentSkin().getStyle(SkinStyles.LOADING);
					// Styling applies only when the skin's LOADING style sets a background or text
					// color.
					if(s != null && (s.backgroundColor != null || s.textColor != null))
					{
						ProgressBar pb = (ProgressBar) pd.findViewById(android.R.id.progress);
						
						if(s.textColor != null)
						{
							if(pd.findViewById(android.R.id.message) != null && pd.findViewById(android.R.id.message) instanceof TextView)
							{	
								((TextView)pd.findViewById(android.R.id.message)).setTextColor(Color.parseColor(s.textColor));
							}
							
							if(pd.findViewById(android.R.id.summary) != null && pd.findViewById(android.R.id.summary) instanceof TextView)
							{	
								((TextView)pd.findViewById(android.R.id.summary)).setTextColor(Color.parseColor(s.textColor));
							}
						}
						
						// The spinner is tinted with the secondary text color, or the text color
						// when that is missing, using MULTIPLY.
						if((s.secondaryTextColor != null || s.textColor != null) && pb.getIndeterminateDrawable() != null)
						{
							pb.getIndeterminateDrawable().setColorFilter(Color.parseColor(s.secondaryTextColor != null ? s.secondaryTextColor : s.textColor), PorterDuff.Mode.MULTIPLY);
						}
						
						// Walks up from the progress bar to the first ancestor with a background
						// and recolors that background with SRC_IN.
						if(s.backgroundColor != null && pb.getParent() != null && pb.getParent() instanceof View)
						{
							View parent = (View)pb.getParent();
							while(parent != null && parent.getBackground() == null && parent.getParent() instanceof View)
							{
								parent = (View)parent.getParent();
							}
							
							if(parent != null && parent.getBackground() != null)
							{
								parent.getBackground().setColorFilter(Color.parseColor(s.backgroundColor), PorterDuff.Mode.SRC_IN);
							}
						}
					}
					
					return pd;
				}
			});

		progressDialog.show();
	}

	/**
	 * Changes the main message of any ProgressDialog; it does nothing when no dialog is built yet.
	 */
	public static void updateProgressDialogText(final String progressText)
	{
		if (progressDialog != null && progressDialog.dialog != null)
		{
			if (progressDialog.dialog instanceof ProgressDialog)
			{
				((ProgressDialog) progressDialog.dialog).setMessage(progressText);
			}
		}
	}

	/**
	 * Changes only the secondary progress line, which only CustomProgressDialog has.
	 */
	public static void updateProgressDialogProgressText(final String progressText)
	{
		if (progressDialog != null && progressDialog.dialog != null)
		{
			if (progressDialog.dialog instanceof CustomProgressDialog)
			{
				((CustomProgressDialog) progressDialog.dialog).setProgressMessage(progressText);
			}
		}
	}

	private Display.Callback callback = null;
	/**
	 * Takes effect only when a CustomProgressDialog is already built; the callback is kept so a
	 * rebuilt dialog stays cancelable.
	 */
	public final void allowCancel(final Display.Callback c)
	{
		if (progressDialog != null && progressDialog.dialog != null && progressDialog.dialog instanceof CustomProgressDialog)
		{
			callback = c;
			((CustomProgressDialog) progressDialog.dialog).setCancelable(true, c);
		}
	}

	public final void disallowCancel()
	{
		if (progressDialog != null && progressDialog.dialog != null && progressDialog.dialog instanceof CustomProgressDialog)
		{
			callback = null;
			((CustomProgressDialog) progressDialog.dialog).setCancelable(false, null);
		}
	}

	/**
	 * Clears the wrapper and callback even when the dialog was not showing, so onStart will not
	 * show it again.
	 */
	public final void hideProgressDialog()
	{
		if (progressDialog != null)
		{
			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			progressDialog = null;
			callback = null;
		}
	}


	/**
	 * Linear search by id; when no menu matches or none are loaded, the associated menu becomes
	 * null and the options menu will be empty.
	 */
	public final void setAssociatedMenu(final String menuId)
	{
		Menu menu = null;
		if (Menu.menus != null)
		{
			for (final Menu m : Menu.menus)
			{
				if (m.id.equals(menuId))
				{
					menu = m;
					break;
				}
			}
		}
		associatedMenu = menu;
	}

	private Menu associatedMenu = null;
	private Menu curMenu = null;

	@Override
	public boolean onPrepareOptionsMenu(final android.view.Menu menu)
	{
		// The menu is rebuilt on every preparation. curMenu, when set, wins for this one
		// preparation and is then cleared, so later ones fall back to associatedMenu.
		menu.clear();
		final Menu m = (curMenu != null) ? curMenu : associatedMenu;
		curMenu = null;
		// The items of m, each running its OnPress when chosen, as in Display:popupMenu.
		if (m != null)
		{
			for (final ListBase item : m.getListItems())
			{
				// An item's press handling reads its menu as the parent, as a rendered menu sets it.
				item.setParent(m);
				// Each item's handler return value becomes the click result that Android receives.
				menu.add(((ListItem) item).getNameString()).setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(final android.view.MenuItem menuItem)
					{
						return ((ListItem) item).handleOnPressAction((ListItem) item);
					}
				});
			}
		}

		// Returning true lets the options menu show even when no items were added.
		return true;
	}

	/**
	 * Inflates the layout, renders it, then after rendering reopens dialogs recorded in navigation
	 * history. A custom fragment, if set, takes the layout container instead.
	 */
	final void createScreen()
	{
		setContentView(((HasResourceId) AppContext.getLayout()).getLayoutResourceId());
		AppContext.getLayout().render();
		AppContext.getLayout().doAfterRender(
			new Runnable()
			{
				@Override
				public void run()
				{
					// History dialogs are restored only when no custom fragment will cover the
					// layout.
					if (customFragment == null){
						if (NavigationHandler.getInstance().hasHistory()){
							//Show the modal history item
							HistoryItem histoyItem;
							int historySize = NavigationHandler.getInstance().getHistorySize();
							// Every modal entry is reshown with RenderState.BACK, going from index
							// historySize - 1 down to 0.
							for (int i = historySize - 1; i >= 0; i--)
							{
								histoyItem = NavigationHandler.getInstance().peekAt(i);
								if (histoyItem.getHistoryLocation().equals(HistoryItem.HistoryLocation.modal))
								{
									CCPSDialogHistoryItem modalHistoryItem = (CCPSDialogHistoryItem) histoyItem;
									Display.showModalScreen(histoyItem.getScreenId(), RenderState.BACK, modalHistoryItem.isCancelOnTouchOutside());
								}
							}
							// Only the entry at the top of the history is checked for a popup.
							HistoryItem histoyItemRemaining = NavigationHandler.getInstance().peekHistory();
							if (histoyItemRemaining.getHistoryLocation().equals(HistoryItem.HistoryLocation.popup)){
								CCPSDialogHistoryItem modalHistoryItem = (CCPSDialogHistoryItem) histoyItemRemaining;
								Display.popupScreenX(histoyItemRemaining.getScreenId(), RenderState.BACK, modalHistoryItem.isCancelOnTouchOutside());
							}
						}
					}
				}
		});
		//IF CUSTOM FRAGMENT WANTS TO RENDER
		if (customFragment != null){
			FragmentTransaction ft = ActivityRegistry.getCurrentInstance().getFragmentManager().beginTransaction();
			ft.replace(((HasResourceId)AppContext.getLayout()).getLayoutId(), customFragment,customFragment.getTag());
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// commitAllowingStateLoss lets this run even after instance state is saved, at the
			// cost of the transaction possibly being lost.
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Request codes matched in onActivityResult; each capture or pick kind has its own.
	 */
	private static final int FILE_RECEIVED_SELECTOR = 6384;
	private static final int MEDIA_RECEIVED = 6431;
	private static final int FILE_FETCHED = 1337;
	private static final int VIDEO_CAPTURED = 1338;
	private static final int AUDIO_RECORDED = 1339;
	private static final int MAP_SCREENSHOT_CAPTURED = 1340;
	private static final int GET_FILES_INTENT_RESULT = 1341;

	/**
	 * Continues a fetch; it is called again from onActivityResult until nothing is left to fetch.
	 */
	public final void fetch(final FetchDescriptor fd)
	{
		// Stored even when null, which ends the chain: fetch(null) launches nothing.
		this.fetchDescriptor = fd;
		if (fd != null)
		{
			// Images are taken first, then videos, audio, the map screenshot, the file selector
			// and the media pickers. Each call starts at most one activity and decrements or
			// resets that kind, so the next call goes to the next pending kind.
			if (fd.getImagesToFetch() > 0)
			{
				// Example: with 2 images and auto capture, this call sends IMAGES_REMAINING 1 and
				// the next call sends 0; the one after that moves on to videos.
				fd.setImagesToFetch(fd.getImagesToFetch() - 1);
				Intent takePictureIntent;
				if (!fd.isAutoCaptureImages())
				{
					takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				}
				else
				{
					takePictureIntent = new Intent(this, Cameras.class);
					takePictureIntent.putExtra("IMAGE_DELAY", fd.getImageDelay());
					// The count was already decremented, so this is the number still to take after the current one.
					takePictureIntent.putExtra("IMAGES_REMAINING", (fd.getImagesToFetch()));
					if (fd.isPhotoUsingFrontFacingCamera())
					{
						takePictureIntent.putExtra("CAMERA", 1);
					}
					else
					{
						takePictureIntent.putExtra("CAMERA", 0);
					}
				}
				takePictureIntent.putExtra("REQUEST_TYPE", FILE_FETCHED);
				// Each photo is written to the fixed file "temp.jpg"; onActivityResult renames it
				// before the next capture reuses the name.
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(FileManager.getFile("temp.jpg")));
				startActivityForResult(takePictureIntent, FILE_FETCHED);
			}
			else if (fd.getVideosToFetch() > 0)
			{
				fd.setVideosToFetch(fd.getVideosToFetch() - 1);
				Intent takeVideoIntent;
				boolean autoCapture = fd.isAutoCaptureVideo();
				Integer maxVideoLength = fd.getMaxVideoLength();
				boolean frontFacing = fd.isVideoUsingFrontFacingCamera();
				if (!autoCapture)
				{
					takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				}
				else
				{
					takeVideoIntent = new Intent(this, Cameras.class);
					if (frontFacing)
					{
						takeVideoIntent.putExtra("CAMERA", 1);
					}
					else
					{
						takeVideoIntent.putExtra("CAMERA", 0);
					}
				}
				takeVideoIntent.putExtra("REQUEST_TYPE", VIDEO_CAPTURED);
				takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(FileManager.getFile("video_capture.3gp")));
				// A duration limit is set only for a positive length; null or zero means no limit.
				if (maxVideoLength != null && maxVideoLength > 0)
				{
					takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,
					(int) maxVideoLength);
				}
				startActivityForResult(takeVideoIntent, VIDEO_CAPTURED);
			}
			else if (fd.getAudiosToFetch() > 0)
			{
				fd.setAudiosToFetch(fd.getAudiosToFetch() - 1);
				boolean autoCapture = fd.isAutoCaptureAudio();
				Integer maxAudioLength = fd.getMaxAudioLength();
				Intent recordAudioIntent = new Intent(this, AudioRecorder.class);
				if (!autoCapture)
				{
					recordAudioIntent.putExtra("MANUAL_MODE", true);
				}
				if (maxAudioLength != null && maxAudioLength > 0)
				{
					recordAudioIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,
					(int) maxAudioLength);
				}
				// The recorder writes to AudioRecorder.TEMP_RECORDING, which onActivityResult
				// renames.
				startActivityForResult(recordAudioIntent, AUDIO_RECORDED);
			}
			else if (fd.isMapScreenshotRequired())
			{
				// Reset before launching so the next fetch call does not request another
				// screenshot.
				fd.resetMapScreenshotRequired();
				Intent getMapScreenshotIntent = new Intent(this, MapScreenshot.class);
				startActivityForResult(getMapScreenshotIntent,
				MAP_SCREENSHOT_CAPTURED);
			}
			else if (fd.isFileSelector())
			{
				fd.resetFileSelector();
				
				final String filterString = fd.getFileFilterAcceptRegex();
				final String folderString = fd.getFolderFilterAcceptRegex();
				final String lastFolderString = fd.getLastOpenedDirectory();
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("* / *");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				
				// Send the request to the built-in file selector
				intent.setClass(ActivityRegistry.getCurrentInstance(),
				FileSelectorActivity.class);
				if (filterString != null)
				{
					intent.putExtra("FileFAR", filterString);
				}
				if(folderString != null)
				{
						intent.putExtra("FolderFAR", folderString);
				}
				if(lastFolderString != null)
				{
					intent.putExtra("LastOpenedDirectory", lastFolderString); 
				}
				// Started through the current registered instance; if the selector cannot start,
				// an alert is shown and the chain waits for a result that may not come.
				try
				{
					ActivityRegistry.getCurrentInstance()
							.startActivityForResult(intent, FILE_RECEIVED_SELECTOR);
				}
				catch (ActivityNotFoundException e)
				{
					LOG.errorShowAlert(this.getClass(),
					"Unable to open a file browser", e);
				}
			}
			else if (fd.isPickImage() || fd.isPickVideo())
			{
				// One combined picker is opened only when both kinds are wanted with the same
				// multi-select setting. Example: multiple images but single video opens a
				// multi-select image picker now and a single video picker on the next call.
				if (fd.isPickImage() && fd.isPickVideo() &&
				((fd.isPickMultipleImages() && fd.isPickMultipleVideos()) ||
						(!fd.isPickMultipleImages() && !fd.isPickMultipleVideos())))
				{
					fd.resetPickImage();
					fd.resetPickVideo();
					pickMedia(true, true, fd.isPickMultipleImages());
				}
				else if (fd.isPickImage())
				{
					fd.resetPickImage();
					pickMedia(true, false, fd.isPickMultipleImages());
				}
				else
				{
					fd.resetPickVideo();
					pickMedia(false, true, fd.isPickMultipleVideos());
				}
			}
			else
			{
				// Completion is deferred to onResume, which runs after the result callback
				// returns.
				fetchJustCompleted = true;
			}
		}
	}

	/**
	 * Always starts the built-in media selector via the current registered instance; the result
	 * arrives as MEDIA_RECEIVED.
	 */
	private static void pickMedia(final boolean pickImages, final boolean pickVideos, final boolean multiSelect)
	{
		Intent pickImage = new Intent();
		pickImage.setAction(Intent.ACTION_GET_CONTENT);
		pickImage.setType("* / *");

		// Send the request to the built-in media selector
		pickImage.setClass(ActivityRegistry.getCurrentInstance(), MediaSelectorActivity.class);
		pickImage.putExtra("SHOW_IMAGES", pickImages);
		pickImage.putExtra("SHOW_VIDEOS", pickVideos);
		pickImage.putExtra("MULTI_SELECT_MODE", multiSelect);
		ActivityRegistry.getCurrentInstance().startActivityForResult(pickImage, MEDIA_RECEIVED);
	}
	
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Each branch stores what the finished activity produced; the shared step at the end
		// either completes the fetch or asks fetch for the next request.
		if (requestCode == FILE_FETCHED)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				if (fetchDescriptor != null)
				{
					// The temp photo gets a generated unique name before it is recorded, and a
					// 512x384 thumbnail is written beside it through Media.getThumbnailFile.
					String newname = FileManager.generateNewFileName("temp.jpg");
					String uri = FileManager.renameFile("temp.jpg", newname);
					fetchDescriptor.addFetchedFile(uri, newname,"photo");
					
					File file = new File(uri);
					Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
					Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bmp, 512, 384);
					FileManager.writeFile(Media.getThumbnailFile(file), new AndroidBitmap(thumbnail));
				}
			}			
		}
		else if (requestCode == VIDEO_CAPTURED)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				if (fetchDescriptor != null)
				{
					String newname = FileManager.generateNewFileName("video_capture.3gp");
					String uri = null;
					// A URI returned by the camera app is preferred; otherwise the fixed capture
					// file is renamed and used.
					if (data != null && data.getData() != null)
					{
						uri = data.getData().toString();
					}
					else
					{
						uri = FileManager.renameFile("video_capture.3gp", newname);
					}

					File file = new File(uri.replace("file://", ""));
					Bitmap frame = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
					FileManager.writeFile(Media.getThumbnailFile(file), new AndroidBitmap(frame));
					fetchDescriptor.addFetchedFile(uri, newname,"video");
				}
			}

		}
		else if (requestCode == AUDIO_RECORDED)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				if (fetchDescriptor != null)
				{
					String newname = FileManager.generateNewFileName(AudioRecorder.TEMP_RECORDING);
					String uri = FileManager.renameFile(AudioRecorder.TEMP_RECORDING, newname);
					fetchDescriptor.addFetchedFile(uri, newname, "audio");
				}
			}
		}
		else if (requestCode == MAP_SCREENSHOT_CAPTURED)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				if (fetchDescriptor != null)
				{
					String newname = FileManager.generateNewFileName("map_screenshot.jpg");
					String uri = FileManager.renameFile("map_screenshot.jpg", newname);
					fetchDescriptor.addFetchedFile(uri, newname,"map");
				}
			}
			else
			{
				// Only a non-OK screenshot result shows this toast; a canceled result then also
				// ends the fetch below.
				Toast.makeText(this, "Failed to get Map Screenshot", Toast.LENGTH_LONG).show();
			}

		}
		else if (requestCode == FILE_RECEIVED_SELECTOR)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (fetchDescriptor != null && data != null && data.getData() != null)
				{
					// Only the URI's path is recorded, with no name or type.
					fetchDescriptor.addFetchedFile(data.getData().getPath());
				}
			}
		}
		else if (requestCode == MEDIA_RECEIVED)
		{
			if (resultCode == Activity.RESULT_OK && data != null && fetchDescriptor != null)
			{
				File file;
				String[] images = data.getStringArrayExtra("SELECTED_IMAGES");
				if (images != null)
				{
					// Each chosen image is recorded by absolute path and gets a 512x384 thumbnail,
					// as in the camera case.
					for (String filePath : images)
					{
						file = new File(filePath);
						fetchDescriptor.addFetchedFile(file.getAbsolutePath(), file.getName(), "photo");

						file = new File(filePath);
						Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
						Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bmp, 512, 384);
						FileManager.writeFile(Media.getThumbnailFile(file), new AndroidBitmap(thumbnail));
					}
				}
				
				String[] videos = data.getStringArrayExtra("SELECTED_VIDEOS");
				if (videos != null)
				{
					for (String filePath : videos)
					{
						file = new File(filePath);
						fetchDescriptor.addFetchedFile(Uri.fromFile(file).toString(), file.getName(), "video");

						file = new File(filePath.replace("file://", ""));
						Bitmap frame = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
						FileManager.writeFile(Media.getThumbnailFile(file), new AndroidBitmap(frame));
					}
				}
			}

		}
		else if ( requestCode == GET_FILES_INTENT_RESULT )
		{
			// Delete the previous files with this prefix from the external storage directory
			FileManager.deleteFilesFromExternalDirectory("gomobile-rfd-");
		}
		
		// Cancelling any request completes the fetch with what was gathered so far. Any other
		// result code continues the chain, and with no fetch pending fetch(null) does nothing.
		if (resultCode == Activity.RESULT_CANCELED)
		{
			if (fetchDescriptor != null)
			{
				final FetchDescriptor completed = fetchDescriptor;
				fetchDescriptor = null;
				completed.fetchComplete();
			}
		}
		else
		{
			fetch(fetchDescriptor);
		}
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event)
	{
		boolean handled=false;
		// The menu key is consumed here: on phones it toggles the current screen's button bar, and
		// the method returns false without calling super.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			final ScreenType s = AppContext.getScreen(AppContext.getLayout().getLastRenderedScreenId());
			if(s instanceof Screen && AndroidDeviceCapabilities.isPhone())
			{	
				((Screen) s).toggleButtonBar();
			}
		}
		else
		{
			handled = super.onKeyUp(keyCode, event);
		}	
		return handled;
	}

	private ScheduledExecutorService exitTimer = null;

	@Override
	public void onBackPressed()
	{
		// A custom fragment gets the back key first: one that handles it itself is told, and any
		// other is detached and the layout is rendered again.
		if (customFragment != null)
		{
			if (customFragment instanceof HandlesBackPressed)
			{
				((HandlesBackPressed) customFragment).onBackPressed();
			}
			else
			{
				FragmentTransaction ft = ActivityRegistry.getCurrentInstance().getFragmentManager().beginTransaction();
				ft.detach(customFragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
				ft.commitAllowingStateLoss();
				customFragment = null;
				AppContext.getLayout().render();
			}
		}
		else
		{
			// Attempt to dismiss alert
			final boolean shouldDismiss = AppContext.getLayout().shouldDismiss();
			final ScreenType currenScreen = AppContext.getScreen(AppContext.getLayout().getLastRenderedScreenId());
			// A screen's back override takes priority over dismissal and history.
			if (currenScreen.hasBackButtonOverride()) 
			{
				currenScreen.callBackButtonOverride();
			}
			else if (shouldDismiss)
			{
				// Back pops one history entry; the screen changes only when the popped entry's
				// location is main.
				if (NavigationHandler.getInstance().hasHistory()){
					HistoryItem histoyItem;
					histoyItem = NavigationHandler.getInstance().popHistory();
					if (histoyItem.getHistoryLocation().equals(HistoryItem.HistoryLocation.main)){
						AppContext.getLayout().changeScreen(histoyItem.getScreenId(), RenderState.BACK, true);
					}
				}
				else
				{
					// With no history, the first press shows a toast and arms a 3500 ms window; a
					// second press inside that window finishes the activity. After it the timer
					// clears itself and the next press starts over.
					if (exitTimer == null)
					{
						exitToast = Toast.makeText(this, "Press back again to exit",
						Toast.LENGTH_LONG);
						exitToast.show();
						exitTimer = Executors.newScheduledThreadPool(1,
						new CCPSThreadFactory(
							"Exit Allowed Timer"));

						exitTimer.schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								cancelExitTimer();
							}
						}, 3500, TimeUnit.MILLISECONDS);
					}
					else
					{
						cancelExitTimer();
						finish();
					}
				}
			}
		}
	}

	@Override
	public boolean onSearchRequested()
	{
		// A script function named "SearchPressed", when defined, replaces the system search.
		if (Functions.hasFunction("SearchPressed"))
		{
			Functions.callFunction("SearchPressed");
			return true;
		}
		else
		{
			return super.onSearchRequested();
		}
	}

	/**
	 * Called from the exit timer's own thread when the window ends, and from onBackPressed on the
	 * second press; either way the next back press starts a new window.
	 */
	final void cancelExitTimer()
	{
		if (exitToast != null)
		{
			exitToast.cancel();
		}
		if (exitTimer != null)
		{
			exitTimer.shutdown();
			exitTimer = null;
		}
	}

	/**
	 * Static and read by createScreen, so the fragment appears the next time the screen is built;
	 * onBackPressed resets it to null.
	 */
	public static void setCustomFragment(Fragment f){
		customFragment = f;
	}
}
