/*
 * Static entry points hand creation of audio and image metadata providers to one implementation
 * stored in IMPL, which has to be assigned before either file-taking create method is called.
 */
package net.dorroria.ccps.media.metadata;

import java.io.File;

public abstract class MetadataProviderFactory {
    public static MetadataProviderFactory IMPL = null;

    public static AudioMetadataProvider createAudioMetadataProvider(File file) {
        return IMPL._createAudioMetadataProvider(file);
    }

    public static ImageMetadataProvider createImageMetadataProvider(File file) {
        return IMPL._createImageMetadataProvider(file);
    }

    /**
     * The no-argument variant returns null and does not consult IMPL.
     */
    public static ImageMetadataProvider createImageMetadataProvider() {
        return null;
    }

    public abstract AudioMetadataProvider _createAudioMetadataProvider(File file);

    public abstract ImageMetadataProvider _createImageMetadataProvider(File file);

}
