package org.zennoren.enterprise.integrations.dataadapters.abusech.util;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;

/**
 * Makes the feed downloader of a data adapter. The setting "abusech_feed_base_url" points the
 * downloads at another feed server (a mirror); without it the feeds come from abuse.ch.
 */
@Singleton
public class AbuseChDataDownloaderFactory {
    public static final String FEED_BASE_URL_SETTING = "abusech_feed_base_url";

    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .version(HttpClient.Version.HTTP_1_1)
            .build();
    private URI feedBaseUri;

    @com.google.inject.Inject(optional = true)
    void setFeedBaseUrl(@Named(FEED_BASE_URL_SETTING) String feedBaseUrl) {
        this.feedBaseUri = feedBaseUrl == null || feedBaseUrl.isBlank() ? null : URI.create(feedBaseUrl.trim());
    }

    public AbuseChDataDownloader getDataDownloader(String adapterId) {
        return new AbuseChDataDownloader(adapterId, httpClient, feedBaseUri);
    }
}
