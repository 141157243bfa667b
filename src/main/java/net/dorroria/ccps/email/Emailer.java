package net.dorroria.ccps.email;

import net.dorroria.ccps.ScriptCallable;

/**
 * Take a list of To, CC, BCC addresses, a subject, and a message body and
 * send an email.
 * 
 */
public abstract class Emailer {
    /**
     * Must be assigned before sendEmail or isValidEmail is called, since both go through it.
     */
    public static Emailer IMPL;

    /**
     * Send the given email using the current implementation.
     * 
     * @param email
     *            the email to send
     */
    public static void sendEmail(Email email) {
    	IMPL._sendEmail(email);
    }
    
    protected abstract void _sendEmail(Email email);

    /**
     * Callable from scripts. The check itself belongs to the current implementation.
     */
    @ScriptCallable
    public static final boolean isValidEmail(CharSequence target) {
    	return IMPL._isValidEmail(target);
    }
    
    protected abstract boolean _isValidEmail(CharSequence target);
}
