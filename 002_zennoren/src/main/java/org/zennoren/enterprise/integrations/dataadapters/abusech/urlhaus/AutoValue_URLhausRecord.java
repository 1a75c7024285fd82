/*
 * Holds one parsed URLhaus feed row as an immutable value. The adapter's parseLine fills it
 * through the Builder, whose setters reject null immediately and whose build() lists every unset
 * property before throwing, so a built record always has all six values. The @JsonProperty names
 * give the snake_case keys (date_added, url_status and so on). The adapter uses these keys when it
 * converts stored data back into a record, and again into a map for lookup results. equals and
 * hashCode cover all six properties in declaration order.
 */
package org.zennoren.enterprise.integrations.dataadapters.abusech.urlhaus;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.joda.time.DateTime;
import org.jspecify.annotations.Nullable;

final class AutoValue_URLhausRecord extends URLhausRecord {

  private final DateTime dateAdded;

  private final String urlStatus;

  private final String threatType;

  /**
   * Stored by reference exactly as given to the builder; no copy is made here.
   */
  private final List<String> tags;

  private final String url;

  private final String urlhausLink;

  private AutoValue_URLhausRecord(
      DateTime dateAdded,
      String urlStatus,
      String threatType,
      List<String> tags,
      String url,
      String urlhausLink) {
    this.dateAdded = dateAdded;
    this.urlStatus = urlStatus;
    this.threatType = threatType;
    this.tags = tags;
    this.url = url;
    this.urlhausLink = urlhausLink;
  }

  @JsonProperty("date_added")
  @Override
  public DateTime dateAdded() {
    return dateAdded;
  }

  @JsonProperty("url_status")
  @Override
  public String urlStatus() {
    return urlStatus;
  }

  @JsonProperty("threat_type")
  @Override
  public String threatType() {
    return threatType;
  }

  @JsonProperty("tags")
  @Override
  public List<String> tags() {
    return tags;
  }

  @JsonProperty("url")
  @Override
  public String url() {
    return url;
  }

  @JsonProperty("urlhaus_link")
  @Override
  public String urlhausLink() {
    return urlhausLink;
  }

  @Override
  public String toString() {
    return "URLhausRecord{"
        + "dateAdded=" + dateAdded + ", "
        + "urlStatus=" + urlStatus + ", "
        + "threatType=" + threatType + ", "
        + "tags=" + tags + ", "
        + "url=" + url + ", "
        + "urlhausLink=" + urlhausLink
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares against any URLhausRecord through its accessors, so another implementation holding
    // equal values counts as equal.
    if (o instanceof URLhausRecord) {
      URLhausRecord that = (URLhausRecord) o;
      // Joda DateTime equality also compares chronology and zone, so the same instant in two zones
      // is unequal; parseLine puts every timestamp in UTC, which keeps parsed records comparable.
      return this.dateAdded.equals(that.dateAdded())
          && this.urlStatus.equals(that.urlStatus())
          && this.threatType.equals(that.threatType())
          && this.tags.equals(that.tags())
          && this.url.equals(that.url())
          && this.urlhausLink.equals(that.urlhausLink());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and then XORs each property hash in declaration order, so swapping two
    // values between properties changes the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= dateAdded.hashCode();
    h$ *= 1000003;
    h$ ^= urlStatus.hashCode();
    h$ *= 1000003;
    h$ ^= threatType.hashCode();
    h$ *= 1000003;
    h$ ^= tags.hashCode();
    h$ *= 1000003;
    h$ ^= url.hashCode();
    h$ *= 1000003;
    h$ ^= urlhausLink.hashCode();
    return h$;
  }

  /**
   * Fields stay null until their setter runs, and build() relies on this to detect what is
   * missing; no setter can store null because each one throws NullPointerException first.
   */
  static final class Builder extends URLhausRecord.Builder {
    private @Nullable DateTime dateAdded;
    private @Nullable String urlStatus;
    private @Nullable String threatType;
    private @Nullable List<String> tags;
    private @Nullable String url;
    private @Nullable String urlhausLink;
    @Override
    public URLhausRecord.Builder dateAdded(DateTime dateAdded) {
      if (dateAdded == null) {
        throw new NullPointerException("Null dateAdded");
      }
      this.dateAdded = dateAdded;
      return this;
    }
    @Override
    public URLhausRecord.Builder urlStatus(String urlStatus) {
      if (urlStatus == null) {
        throw new NullPointerException("Null urlStatus");
      }
      this.urlStatus = urlStatus;
      return this;
    }
    @Override
    public URLhausRecord.Builder threatType(String threatType) {
      if (threatType == null) {
        throw new NullPointerException("Null threatType");
      }
      this.threatType = threatType;
      return this;
    }
    @Override
    public URLhausRecord.Builder tags(List<String> tags) {
      if (tags == null) {
        throw new NullPointerException("Null tags");
      }
      this.tags = tags;
      return this;
    }
    @Override
    public URLhausRecord.Builder url(String url) {
      if (url == null) {
        throw new NullPointerException("Null url");
      }
      this.url = url;
      return this;
    }
    @Override
    public URLhausRecord.Builder urlhausLink(String urlhausLink) {
      if (urlhausLink == null) {
        throw new NullPointerException("Null urlhausLink");
      }
      this.urlhausLink = urlhausLink;
      return this;
    }
    @Override
    public URLhausRecord build() {
      // Example: a builder given everything except tags and urlhausLink throws
      // IllegalStateException with "Missing required properties: tags urlhausLink", listing the
      // gaps in declaration order.
      if (dateAdded == null
          || urlStatus == null
          || threatType == null
          || tags == null
          || url == null
          || urlhausLink == null) {
        StringBuilder missing = new StringBuilder();
        if (dateAdded == null) {
          missing.append(" dateAdded");
        }
        if (urlStatus == null) {
          missing.append(" urlStatus");
        }
        if (threatType == null) {
          missing.append(" threatType");
        }
        if (tags == null) {
          missing.append(" tags");
        }
        if (url == null) {
          missing.append(" url");
        }
        if (urlhausLink == null) {
          missing.append(" urlhausLink");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_URLhausRecord(
          this.dateAdded,
          this.urlStatus,
          this.threatType,
          this.tags,
          this.url,
          this.urlhausLink);
    }
  }

}
