/*
 * Supplies the Android metadata providers by overriding the factory's two creation hooks, each
 * returning a new provider bound to the given file.
 */
package net.dorroria.ccps.media;

import net.dorroria.ccps.media.metadata.AudioMetadataProvider;
import net.dorroria.ccps.media.metadata.ImageMetadataProvider;
import net.dorroria.ccps.media.metadata.MetadataProviderFactory;

public final class AndroidMetadataProviderFactory extends MetadataProviderFactory {

    @Override
    public final AudioMetadataProvider _createAudioMetadataProvider(final java.io.File audioFile) {
        return new AndroidAudioMetadataProvider(audioFile);
    }

    @Override
    public final ImageMetadataProvider _createImageMetadataProvider(final java.io.File imageFile) {
        return new AndroidImageMetadataProvider(imageFile);
    }
}
