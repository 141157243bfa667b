package net.dorroria.ccps.media.v2;

/**
 * Creates the platform's CaptureMediaSession; IMPL is set at start-up.
 */
public abstract class CaptureMediaSessionFactory {

	public static CaptureMediaSessionFactory IMPL = null;

	public static CaptureMediaSession createSession() {
		return IMPL._createSession();
	}

	protected abstract CaptureMediaSession _createSession();
}
