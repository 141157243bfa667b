/*
 * Hands an Email to another Android activity through a send intent instead of delivering it
 * itself. _sendEmail uses the activity that ActivityRegistry currently holds. The static sendEmail
 * builds the intent from the Email's fields and starts it from the activity it is given.
 */
package net.dorroria.ccps.email;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.ArrayList;

import net.dorroria.ccps.ActivityRegistry;

public final class AndroidEmailer extends Emailer {
	protected final void _sendEmail(Email email) {
		sendEmail(email, ActivityRegistry.getCurrentInstance());
	}
	
	protected final boolean _isValidEmail(CharSequence target) {
		// Null or empty input is rejected before matching, and the whole sequence must match
		// Android's email address pattern, not just a part of it.
		return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
	}
	
	public static void sendEmail(Email email, Activity activity) {
		final Intent intent;
		// More than one attachment needs ACTION_SEND_MULTIPLE so that EXTRA_STREAM can carry a
		// list; zero or one attachment uses ACTION_SEND.
		if (email.getAttachments() != null && email.getAttachments().size() > 1) {
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		} else {
			intent = new Intent(Intent.ACTION_SEND);
		}
		intent.setType("text/plain");
		
		// Each field is added only when it is non-null and not blank, so whitespace-only values
		// are left out of the intent.
		if (email.getTo() != null && !email.getTo().trim().equals("")) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email.getTo() });
		}
		
		if (email.getCc() != null && !email.getCc().trim().equals("")) {
			intent.putExtra(Intent.EXTRA_CC, new String[] { email.getCc() });
		}
		
		if (email.getBcc() != null && !email.getBcc().trim().equals("")) {
			intent.putExtra(Intent.EXTRA_BCC, new String[] { email.getBcc() });
		}
		
		if (email.getSubject() != null && !email.getSubject().trim().equals("")) {
			intent.putExtra(Intent.EXTRA_SUBJECT, email.getSubject());
		}
		
		if (email.getBody() != null && !email.getBody().trim().equals("")) {
			// The body is read as HTML and converted to styled text, so markup such as bold tags
			// becomes formatting.
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(email.getBody()));
		}
		
		if (email.getAttachments() != null && email.getAttachments().size() > 0) {
			if (email.getAttachments().size() != 1) {
				final ArrayList<Uri> uris = new ArrayList<Uri>();
				for (String s : email.getAttachments()) {
					if (!s.startsWith("file")) {
						s = "file://" + s;
					}
					uris.add(Uri.parse(s));
				}
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			} else {
				final String uri;
				if (email.getAttachments().get(0).startsWith("file")) {
					uri = email.getAttachments().get(0);
				} else {
					uri = "file://" + email.getAttachments().get(0);
				}
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
			}
		}

		activity.startActivity(intent);
	}
}
