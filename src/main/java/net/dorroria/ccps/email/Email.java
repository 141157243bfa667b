/*
 * Plain holder for one email's recipients, subject, body and attachment list, filled through
 * setters and read through getters.
 */
package net.dorroria.ccps.email;

import java.util.List;

public class Email {
	private String to;
	private String cc;
	private String bcc;
	private String subject;
	private String body;
	/**
	 * The list is stored and returned as the same reference, so changes made through either side
	 * show in both.
	 */
	private List<String> attachments;

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getCc() {
		return cc;
	}

	public String getBcc() {
		return bcc;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public List<String> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<String> attachments) {
		this.attachments = attachments;
	}
}
