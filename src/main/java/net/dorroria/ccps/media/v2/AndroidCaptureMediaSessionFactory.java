/*
 * Supplies the Android capture session to the platform-independent factory.
 */
package net.dorroria.ccps.media.v2;

public final class AndroidCaptureMediaSessionFactory extends CaptureMediaSessionFactory {

	@Override
    protected final CaptureMediaSession _createSession() {
		return new AndroidCaptureMediaSession();
	}

}
