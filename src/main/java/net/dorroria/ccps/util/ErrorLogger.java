/*
 * Installs itself as the default handler for uncaught exceptions on every thread once the lazily
 * created singleton is first obtained, and turns any throwable into an HTML report of app,
 * configuration, device, firmware and stack details. On an uncaught exception it releases cameras,
 * logs the report, passes it to ErrorLoggerActivity as an intent extra and exits the process. For
 * non-fatal errors, logErrorShowAlert logs the error and then asks showErrorAlert, on the UI
 * thread, to prompt the user; that prompt appears only in debug mode. Each distinct report text is
 * prompted at most once, tracked in a set that both dialog buttons update.
 */
package net.dorroria.ccps.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import java.util.Date;
import java.util.HashSet;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.R;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.email.AndroidEmailer;
import net.dorroria.ccps.email.Email;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.v2.camera.Camera;
import net.dorroria.ccps.media.v2.camera.CameraFactory;
import net.dorroria.ccps.script.VersionUtils;

public class ErrorLogger implements Thread.UncaughtExceptionHandler {
    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * Only affects recoverable alerts; unrecoverable ones prompt whatever this holds.
     */
    private boolean debugMode = false;

    /**
     * Creating this instance is what registers the default handler, so nothing is caught until
     * getInstance has run once.
     */
    private static ErrorLogger instance = null;

    //Only prompt for a given crash report once.
    private HashSet<String> sentCrashReports = new HashSet<String>();

    private ErrorLogger() {
        // Replaces whatever default handler was set before, without keeping or chaining to it.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @ScriptCallable
    public static ErrorLogger getInstance() {
        if (instance == null) {
            instance = new ErrorLogger();
        }
        return instance;
    }

    /**
     * Set whether we want a prompt for every non-crash error. Default is off.
     */
    @ScriptCallable
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Runs first, and any throwable from it is swallowed so that the report is still built and
        // the activity still started.
        try {
            // Release the cameras; any failure while doing so is ignored.
            for(Camera camera : CameraFactory.getAvailableCameras()) {
                camera.destroy();
            }
        }catch(Throwable e) {
        }

        //send the crash to the crash class
        Activity curActivity = ActivityRegistry.getCurrentInstance();
        // Needs a registered current activity; getCrashReport also reads the app name string from
        // it.
        Intent errorIntent = new Intent(curActivity, ErrorLoggerActivity.class);
        // NEW_TASK starts the activity in a new task if needed; CLEAR_TOP removes activities above
        // an existing ErrorLoggerActivity instead of stacking another one.
        errorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        errorIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The fixed prefix appears as the first line of the Stack Trace section, because it is not
        // blank.
        String stackTrace = getCrashReport("uncaughtException:", ex);
        errorIntent.putExtra("CRASH_REPORT", stackTrace);
        LOG.error(ErrorLogger.class, "Crash Report:" + stackTrace, ex);
        curActivity.startActivity(errorIntent);
        //end ourselves
        System.exit(0);
    }

    /**
     * Builds an HTML body with <br/> breaks and &nbsp; indents. The exception must be non-null. A
     * null or blank errorMessage is left out. Only the direct cause is listed, not the rest of the
     * chain.
     */
    static String getCrashReport(String errorMessage, Throwable ex) {
        // Three non-breaking spaces plus a space give visible indentation, since HTML collapses
        // plain runs of whitespace.
        String tab = "&nbsp;&nbsp;&nbsp; ";

        //formulate bug report details
        StringBuilder reportBuilder = new StringBuilder();
        reportBuilder.append("<b><u>-Software Details-</u></b>");
        reportBuilder.append("<br/>");
        reportBuilder.append(
                tab + "Application Name: " + ActivityRegistry.getCurrentInstance().getString(R.string.app_name) + "<br/>");
        reportBuilder.append(tab + "Build #: " + VersionUtils.getBuildNumber() + "<br/>");
        reportBuilder.append(tab + "Build Date: " + VersionUtils.getBuildDate() + "<br/>");
        reportBuilder.append("<br/>");

        // The Configuration section appears only if at least one of the two values is non-null,
        // and each line inside it is left out on its own when its value is null.
        if (BasicCredentials.HARDCODED_HOST != null || BasicCredentials.getDeviceUsername() != null) {
            reportBuilder.append("<b><u>-Configuration Details-</u></b>");
            reportBuilder.append("<br/>");
            if (BasicCredentials.HARDCODED_HOST != null) {
                reportBuilder.append(tab + "Host: " + BasicCredentials.HARDCODED_HOST.toHostString() + "<br/>");
            }
            if (BasicCredentials.getDeviceUsername() != null) {
                reportBuilder.append(tab + "Device Username: " + BasicCredentials.getDeviceUsername() + "<br/>");
            }
            reportBuilder.append("<br/>");
        }

        reportBuilder.append("<b><u>-Device Details-</u></b>");
        reportBuilder.append("<br/>");
        reportBuilder.append(tab + "Brand: " + Build.BRAND + "<br/>");
        reportBuilder.append(tab + "Device: " + Build.DEVICE + "<br/>");
        reportBuilder.append(tab + "Manufacturer: " + Build.MANUFACTURER + "<br/>");
        reportBuilder.append(tab + "Model: " + Build.MODEL + "<br/>");
        reportBuilder.append(tab + "Id: " + Build.ID + "<br/>");
        reportBuilder.append(tab + "Product: " + Build.PRODUCT + "<br/>");
        reportBuilder.append("<br/>");

        reportBuilder.append("<b><u>-Firmware Details-</u></b>");
        reportBuilder.append("<br/>");
        reportBuilder.append(tab + "SDK: " + Build.VERSION.SDK_INT + "<br/>");
        reportBuilder.append(tab + "Release: " + Build.VERSION.RELEASE + "<br/>");
        reportBuilder.append(tab + "Incremental: " + Build.VERSION.INCREMENTAL + "<br/>");
        reportBuilder.append("<br/>");

        reportBuilder.append("<b><u>-Exception Details-</u></b>");
        reportBuilder.append("<br/>");
        // This is when the report is built, not when the throwable was raised.
        reportBuilder.append(tab + "Date: " + new Date().toString() + "<br/>");
        reportBuilder.append("<br/>");

        reportBuilder.append("<b><u>-Stack Trace-</u></b>");
        reportBuilder.append("<br/>");

        // For example, "   " trims to "" and is skipped, while "Save failed" is added above the
        // exception line.
        if (errorMessage != null && !errorMessage.trim().equals("")) {
            reportBuilder.append(errorMessage + "<br/>");
        }

        // toString gives the class name followed by the message, if there is one.
        reportBuilder.append(ex.toString() + "<br/>");
        StackTraceElement[] arr = ex.getStackTrace();
        for (int i = 0; i < arr.length; i++) {
            reportBuilder.append(tab + arr[i].toString() + "<br/>");
        }
        reportBuilder.append("<br/>");


        // The cause's frames use the same indent, but no blank line follows them, unlike the main
        // trace.
        Throwable cause = ex.getCause();
        if (cause != null) {
            reportBuilder.append("<b><u>-Cause-</u></b>");
            reportBuilder.append("<br/>");
            reportBuilder.append(cause.toString() + "<br/>");
            arr = cause.getStackTrace();
            for (int i = 0; i < arr.length; i++)
                reportBuilder.append(tab + arr[i].toString() + "<br/>");
        }

        return reportBuilder.toString();
    }

    /**
     * Logs at once on the calling thread, but builds the report and shows the alert later on the
     * UI thread, so the Date line reflects when the runnable runs. It passes recoverable as true,
     * so nothing is shown unless debugMode is on.
     */
    public final void logErrorShowAlert(Class<?> callingClass, final String message, final Throwable tr) {
        LOG.error(callingClass, message, tr);
        ThreadDispatcher.runOnUiThread(new Runnable() {
            public final void run() {
                showErrorAlert(ActivityRegistry.getCurrentInstance(), getCrashReport(message, tr), true);
            }
        });
    }


    /**
     * Returns the dialog it created, or null when the prompt is suppressed. The condition reduces
     * to "not recoverable, or debugMode": recoverable=true with debugMode=false returns null at
     * once.
     */
    public final AlertDialog showErrorAlert(final Activity activity, final String crashReport, final boolean recoverable) {
        if (!recoverable || (recoverable && debugMode)) {
            // Matching uses the whole report string, including the Date line, which has one-second
            // resolution. The same error reported a second later therefore differs and prompts
            // again.
            if (!sentCrashReports.contains(crashReport)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if(recoverable)
                    builder.setMessage(
                            "An unexpected event has occurred.\n" +
                                    "Would you like to submit a report to help debug this issue?");
                else
                    builder.setMessage(
                            "The application has encountered an unexpected error and must close.\n" +
                                    "Would you like to submit an error report?");
                // With cancel disabled, back presses and outside taps cannot close the dialog, so
                // one of the two buttons always runs and records the report.
                builder.setCancelable(false)
                        .setPositiveButton("Send", new
                                DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialog, final int id) {
                                        // The report is recorded before the send is attempted, so
                                        // it is not prompted again even if sending fails.
                                        sentCrashReports.add(crashReport);

                                        // The crash report is already HTML, so it goes into the
                                        // message body as it is.
                                        final Email htmlEmail = new Email();
                                        htmlEmail.setTo("crash-reports@support.example");
                                        htmlEmail.setSubject("Android - Automated Error Report");
                                        htmlEmail.setBody(crashReport);

                                        //send the email
                                        AndroidEmailer.sendEmail(htmlEmail, activity);

                                        dialog.dismiss();
                                        // For an unrecoverable error the given activity finishes
                                        // after the email is handed off; a recoverable one leaves
                                        // it running.
                                        if (!recoverable) {
                                            activity.finish();
                                        }
                                    }
                                }
                        )
                        .setNegativeButton(recoverable ? "Ignore" : "Quit", new
                                                   DialogInterface.OnClickListener() {
                                                       public final void onClick(DialogInterface dialog, final int id) {
                                                           // Ignoring or quitting also marks the report, so the
                                                           // same text is never offered again.
                                                           sentCrashReports.add(crashReport);

                                                           dialog.cancel();

                                                           if (!recoverable) {
                                                               activity.finish();
                                                           }
                                                       }
                                                   }
                        );
                // The dialog is built on the calling thread, but showing it is posted to the
                // activity's UI thread, so the caller may receive it before it is visible.
                final AlertDialog alertDialog = builder.create();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        alertDialog.show();
                    }
                });
                return alertDialog;
            } else {
                // Reached only when the prompt condition holds but this exact report text is
                // already in the set.
                LOG.warn(ErrorLogger.class, "Didn't bother to prompt to send crash report, it has already been sent.");
            }
        }
        return null;
    }
}
