/*
 * Exposes static script-callable checks and launchers for email, SMS, phone, Skype, Twitter and
 * GTalk, each forwarding to a protected abstract hook on the instance stored in IMPL. A subclass
 * supplies the hooks and must be assigned to IMPL before any forwarding method runs, since a null
 * IMPL makes those calls throw NullPointerException. Phone number validation and the GTalk,
 * Facetime and Facebook availability checks are answered here without consulting IMPL.
 */
package net.dorroria.ccps.script;

import net.dorroria.ccps.ScriptCallable;

public abstract class ExternalCommunication {
	public enum supportedApplicationIcons {
		EMAIL, PHONE, SMS, SKYPE, TWITTER, GTALK
	}

	/**
	 * Single shared implementation that every forwarding method calls.
	 */
	public static ExternalCommunication IMPL = null;

	@ScriptCallable
	public static boolean isEmailAvailable() {
		return IMPL._isEmailAvailable();
	}

	protected abstract boolean _isEmailAvailable();

	@ScriptCallable
	public static void startEmail(String emailAddress) {
		IMPL._startEmail(emailAddress);
	}

	protected abstract void _startEmail(String emailAddress);

	@ScriptCallable
	public static void startEmailWithAttachedFile(String attachedFileURL,
			String dataType) {
		IMPL._startEmailWithAttachedFile(attachedFileURL);
	}

	protected abstract void _startEmailWithAttachedFile(String attachedFileURL);

	@ScriptCallable
	public static void startEmail(String subject, String message) {
		IMPL._startEmail(subject, message);
	}

	@ScriptCallable
	public static void startEmail(String subject, String message,
			String file, String mimeType) {
		IMPL._startEmail(subject, message, file);
	}

	protected abstract void _startEmail(String subject,
			String message);

	protected abstract void _startEmail(String subject,
			String message, String file);

	@ScriptCallable
	public static boolean isSMSAvailable() {
		return IMPL._isSMSAvailable();
	}

	protected abstract boolean _isSMSAvailable();

	@ScriptCallable
	public static void startSMS(String phoneNumber) {
		IMPL._startSMS(phoneNumber);
	}

	protected abstract void _startSMS(String phoneNumber);

	@ScriptCallable
	public static boolean isPhoneAvailable() {
		return IMPL._isPhoneAvailable();
	}

	protected abstract boolean _isPhoneAvailable();

	@ScriptCallable
	public static void startPhone(String phoneNumber) {
		IMPL._startPhone(phoneNumber);
	}

	protected abstract void _startPhone(String phoneNumber);

	@ScriptCallable
	public static boolean isPhoneNumberValid(String phoneNumber) {
		boolean valid = false;
		// Null is reported as invalid rather than throwing.
		if (phoneNumber != null) {
			// Accepts an optional three-digit area code, possibly preceded by 1, with optional
			// parentheses and a dash, dot or space separator, then seven digits split three and
			// four. Example: "1 (555) 123-4567" and "555.1234" match; "12345" does not.
			String phonePattern = "^([1]{1}[-. ]?[\\(]?[0-9]{3}[\\)]?[-. ]?|[\\(]?[0-9]{3}[\\)]?[-. ]?)?([0-9]{3})[-. ]?([0-9]{4})$";
			valid = phoneNumber.matches(phonePattern);
		}
		return valid;
	}

	@ScriptCallable
	public static boolean isGTalkAvailable() {
		// Always false; IMPL is not consulted.
		return false;
	}

	@ScriptCallable
	public static void startGTalk(String gTalkAddress) {
		IMPL._startGTalk(gTalkAddress);
	}

	protected abstract void _startGTalk(String gTalkAddress);

	@ScriptCallable
	public static boolean isFacetimeAvailable() {
		return false;
	}

	@ScriptCallable
	public static boolean isTwitterAvailable() {
		return IMPL._isTwitterAvailable();
	}

	protected abstract boolean _isTwitterAvailable();

	@ScriptCallable
	public static void startTwitter(String userToMessage) {
		IMPL._startTwitter(userToMessage);
	}

	protected abstract void _startTwitter(String userToMessage);

	@ScriptCallable
	public static boolean isFacebookAvailable() {
		return false;
	}

	@ScriptCallable
	public static boolean isSkypeAvailable() {
		return IMPL._isSkypeAvailable();
	}

	protected abstract boolean _isSkypeAvailable();

	@ScriptCallable
	public static void startSkype(String username) {
		IMPL._startSkype(username);
	}

	protected abstract void _startSkype(String username);

}
