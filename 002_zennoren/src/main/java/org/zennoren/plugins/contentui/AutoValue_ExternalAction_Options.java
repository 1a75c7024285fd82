/*
 * Immutable holder of an external action's optional url, compared and hashed by that single value.
 */
package org.zennoren.plugins.contentui;

import com.fasterxml.jackson.annotation.JsonProperty;
import javax.annotation.Nullable;

final class AutoValue_ExternalAction_Options extends ExternalAction.Options {

  private final String url;

  AutoValue_ExternalAction_Options(
      @Nullable String url) {
    this.url = url;
  }

  @JsonProperty("url")
  @Nullable
  @Override
  public String url() {
    return url;
  }

  @Override
  public String toString() {
    return "Options{"
        + "url=" + url
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any ExternalAction.Options is equal when its url is equal, or when both urls are null.
    if (o instanceof ExternalAction.Options) {
      ExternalAction.Options that = (ExternalAction.Options) o;
      return ((this.url == null) ? (that.url() == null) : this.url.equals(that.url()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Single-field fold: a null url hashes to 1 * 1000003 ^ 0 = 1000003.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (url == null) ? 0 : this.url.hashCode();
    return h$;
  }

}
