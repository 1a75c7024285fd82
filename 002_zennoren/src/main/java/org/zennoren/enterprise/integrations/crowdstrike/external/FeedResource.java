/*
 * One datafeed stream's URL, session token, refresh URL and refresh interval.
 */
package org.zennoren.enterprise.integrations.crowdstrike.external;

public record FeedResource (
    String dataFeedURL,
    String sessionToken,
    String refreshUrl,
    int refreshIntervalSeconds
) {}
