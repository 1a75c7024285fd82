/*
 * Immutable value holding the okhttp Headers and byte body of a usage statistics request. The
 * constructor rejects null for either field, body() hands out a copy of the array, and equals and
 * hashCode treat the body by content rather than by reference.
 */
package org.zennoren.plugins.usagestatistics;

import java.util.Arrays;

import okhttp3.Headers;

final class AutoValue_UsageStatsRequest extends UsageStatsRequest {

  private final Headers headers;

  private final byte[] body;

  AutoValue_UsageStatsRequest(
      Headers headers,
      byte[] body) {
    if (headers == null) {
      throw new NullPointerException("Null headers");
    }
    this.headers = headers;
    if (body == null) {
      throw new NullPointerException("Null body");
    }
    this.body = body;
  }

  @Override
  public Headers headers() {
    return headers;
  }

  @Override
  public byte[] body() {
    return body.clone();
  }

  @Override
  public String toString() {
    return "UsageStatsRequest{"
        + "headers=" + headers + ", "
        + "body=" + Arrays.toString(body)
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof UsageStatsRequest) {
      UsageStatsRequest that = (UsageStatsRequest) o;
      // When the other object is the same class its array is read directly, skipping the copy that
      // body() would make.
      return (this.headers.equals(that.headers()))
          && (Arrays.equals(this.body, (that instanceof AutoValue_UsageStatsRequest) ? ((AutoValue_UsageStatsRequest) that).body : that.body()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    // Each field is mixed in by multiplying by 1000003 and then XOR-ing its hash, so swapping
    // headers and body changes the result.
    h$ *= 1000003;
    h$ ^= headers.hashCode();
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(body);
    return h$;
  }

}
