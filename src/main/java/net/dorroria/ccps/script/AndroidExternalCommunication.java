/*
 * Opens email, SMS, dialer, instant messaging, social posting and calling apps through Android
 * intents for the ExternalCommunication base class. Each channel has one shared static Intent: the
 * availability checks ask the PackageManager whether any activity resolves it, and the start
 * methods overwrite its data or extras before launching it from the current activity. Because
 * these intents are shared, each start call replaces whatever the previous call stored on them.
 * Email with a subject, body or attachment goes through Emailer instead of an intent.
 * getApplicationIcon reuses the same intents to find the icon of the first app that would handle a
 * channel.
 */
package net.dorroria.ccps.script;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.email.Email;
import net.dorroria.ccps.email.Emailer;

public final class AndroidExternalCommunication extends ExternalCommunication {

    /**
     * These static intents are mutated by the start methods, so their starting URIs only matter
     * until the first launch.
     */
    static Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW,
        Uri.parse("mailto:emailPlaceholder@email.com"));

    static Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW,
        Uri.parse("sms:5555555555"));

    static Intent phoneIntent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:5555555555"));

    static Intent gTalkIntent = new Intent(android.content.Intent.ACTION_SENDTO,
        (new Uri.Builder()).scheme("im").authority("gtalk").appendPath("example@gmail.com").build());

    static Intent twitterIntent = new Intent(android.content.Intent.ACTION_SEND);

    /**
     * Package-name prefixes tried in this order when looking for a posting app.
     */
    static String[] commonTwitterApps = { "com.twitter.android",
        "com.twidroid",
        "com.handmark.tweetcaster",
        "com.thedeck.android",
        "com.tweetdeck" };

    static Intent skypeIntent = new Intent(android.content.Intent.ACTION_VIEW,
        Uri.parse("skype:username"));

    /**
     * With no package name, reports whether any activity resolves the intent. With a name, it
     * looks for the first resolved activity whose package starts with that prefix, and it pins the
     * intent to that package as a side effect, so a later launch of the same intent goes to that
     * app.
     */
    private static boolean isIntentAvailable(Intent intent, String packageName) {
        final List<ResolveInfo> acts = ActivityRegistry.getCurrentInstance().getPackageManager().queryIntentActivities(intent, 0);
        if (packageName != null) {
            for (ResolveInfo ri : acts) {
                String p = ri.activityInfo.packageName;
                if ((p != null) && p.startsWith(packageName)) {
                    intent.setPackage(p);
                    return true;
                }
            }
            return false;
        }
        else {
            return acts.size() > 0;
        }
    }

    @ScriptCallable
    public static Drawable getApplicationIcon(String application) {
        Drawable icon;

        PackageManager packageManager = ActivityRegistry.getCurrentInstance().getPackageManager();
        List<ResolveInfo> list;
        supportedApplicationIcons supportedApplication;
        try {
            supportedApplication = supportedApplicationIcons.valueOf(application);
        }
        catch (IllegalArgumentException unknownApplication) {
            return null;
        }
        switch (supportedApplication) {
            case EMAIL:
                list = packageManager.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
                break;
            case PHONE:
                list = packageManager.queryIntentActivities(phoneIntent, PackageManager.MATCH_DEFAULT_ONLY);
                break;
            case SMS:
                list = packageManager.queryIntentActivities(smsIntent, PackageManager.MATCH_DEFAULT_ONLY);
                break;
            case SKYPE:
                list = packageManager.queryIntentActivities(skypeIntent, PackageManager.MATCH_DEFAULT_ONLY);
                break;
            case TWITTER:
                list = packageManager.queryIntentActivities(twitterIntent, PackageManager.MATCH_DEFAULT_ONLY);
                break;
            case GTALK:
                list = packageManager.queryIntentActivities(gTalkIntent, PackageManager.MATCH_DEFAULT_ONLY);
                break;
            default:
                return null;
        }
        // No installed application handles this intent
        if (list.isEmpty()) {
            return null;
        }
        try {
            icon = packageManager.getApplicationIcon(list.get(0).activityInfo.processName);
        }
        catch (PackageManager.NameNotFoundException noNameException) {
            icon = null;
        }
        return icon;
    }

    @Override
    protected final boolean _isEmailAvailable() {
        return isIntentAvailable(emailIntent, null);
    }

    @Override
    protected final void _startEmail(String emailAddress) {
        emailIntent.setData(Uri.parse("mailto:" + emailAddress));
        ActivityRegistry.getCurrentInstance().startActivity(emailIntent);
    }

    @Override
    protected final void _startEmailWithAttachedFile(String file) {
        Email email = new Email();
        email.setAttachments(Arrays.asList(file));
        Emailer.sendEmail(email);
    }

    @Override
    protected final void _startEmail(String subject, String message) {
        Email email = new Email();
        email.setSubject(subject);
        email.setBody(message);
        Emailer.sendEmail(email);
    }

    @Override
    protected final void _startEmail(String subject, String message, String file) {
        Email email = new Email();
        email.setSubject(subject);
        email.setBody(message);
        email.setAttachments(Arrays.asList(file));
        Emailer.sendEmail(email);
    }

    @Override
    protected final boolean _isSMSAvailable(){
        return isIntentAvailable(smsIntent, null);
    }

    @Override
    protected final void _startSMS(String smsNumber) {
        smsIntent.setData(Uri.parse("sms:" + smsNumber));
        ActivityRegistry.getCurrentInstance().startActivity(smsIntent);
    }

    @Override
    protected final boolean _isPhoneAvailable() {
        return isIntentAvailable(phoneIntent, null);
    }

    @Override
    protected final void _startPhone(String phoneNumber) {
        phoneIntent.setData(Uri.parse("tel:" + phoneNumber));
        ActivityRegistry.getCurrentInstance().startActivity(phoneIntent);
    }

    @Override
    protected final void _startGTalk(String gTalkAddress) {
        Uri imUri = (new Uri.Builder()).scheme("im").authority("gtalk").appendPath(gTalkAddress).build();
        gTalkIntent.setData(imUri);
        ActivityRegistry.getCurrentInstance().startActivity(gTalkIntent);
    }

    @Override
    protected final boolean _isTwitterAvailable() {
        twitterIntent.setType("text/plain");
        boolean intentAvailable = false;
        for (String twitterAppName : commonTwitterApps) {
            if (intentAvailable || isIntentAvailable(twitterIntent, twitterAppName)) {
                intentAvailable = true;
            }
            else {
                intentAvailable = false;
            }
        }
        return intentAvailable;
    }

    @Override
    protected final void _startTwitter(String userToMessage) {
        // The old text extra is removed before the new one is added, so each launch carries only
        // the latest "@user" text.
        twitterIntent.removeExtra(Intent.EXTRA_TEXT);
        twitterIntent.putExtra(Intent.EXTRA_TEXT, "@" + userToMessage);
        ActivityRegistry.getCurrentInstance().startActivity(twitterIntent);
    }



    @Override
    protected final boolean _isSkypeAvailable() {
        return isIntentAvailable(skypeIntent, null);
    }

    @Override
    protected final void _startSkype(String username) {
        skypeIntent.setData(Uri.parse("skype:" + username));
        ActivityRegistry.getCurrentInstance().startActivity(skypeIntent);
    }
}
