package org.zennoren.plugins.illuminate.illuminatehub;

import java.io.InputStream;

import org.zennoren.plugins.illuminate.illuminatehub.model.BundleIndex;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubReleaseNotes;

/**
 * Reads the Illuminate Hub: its index of bundles, a bundle's release notes and the bundle file.
 */
public interface IlluminateHubClient {
    BundleIndex getIndex();

    HubReleaseNotes getReleaseNotes(String version);

    /**
     * The bundle ZIP file of the given version; the caller closes the stream.
     */
    InputStream getBundle(String version);
}
