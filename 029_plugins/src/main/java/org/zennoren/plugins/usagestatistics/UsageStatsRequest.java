package org.zennoren.plugins.usagestatistics;

import com.google.auto.value.AutoValue;

import okhttp3.Headers;

/**
 * A usage statistics report ready to be sent: the HTTP headers and the encoded body.
 */
@AutoValue
public abstract class UsageStatsRequest {
    public abstract Headers headers();

    @SuppressWarnings("mutable")
    public abstract byte[] body();

    public static UsageStatsRequest create(Headers headers, byte[] body) {
        return new AutoValue_UsageStatsRequest(headers, body);
    }
}
