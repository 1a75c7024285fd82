/*
 * Immutable value holder for one PDF bucket: a group key, the start time of its time bucket and
 * its document count, built through PDFRetrievalES7.PDFBucket.create. The constructor rejects any
 * null argument. equals and hashCode compare all three fields against any PDFBucket, so two
 * buckets with the same values are interchangeable.
 */
package org.zennoren.plugins.enterprise.es7.outliers;

import org.joda.time.DateTime;

final class AutoValue_PDFRetrievalES7_PDFBucket extends PDFRetrievalES7.PDFBucket {

  private final Object key;
  private final DateTime timestamp;
  private final Long count;

  AutoValue_PDFRetrievalES7_PDFBucket(
      Object key,
      DateTime timestamp,
      Long count) {
    // Each null check throws before its field is set, so a constructed instance never holds a
    // null, and the accessors, equals and hashCode need no null handling.
    if (key == null) {
      throw new NullPointerException("Null key");
    }
    this.key = key;
    if (timestamp == null) {
      throw new NullPointerException("Null timestamp");
    }
    this.timestamp = timestamp;
    if (count == null) {
      throw new NullPointerException("Null count");
    }
    this.count = count;
  }

  @Override
  public Object key() {
    return key;
  }

  @Override
  public DateTime timestamp() {
    return timestamp;
  }

  @Override
  public Long count() {
    return count;
  }

  @Override
  public String toString() {
    return "PDFBucket{"
        + "key=" + key + ", "
        + "timestamp=" + timestamp + ", "
        + "count=" + count
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof PDFRetrievalES7.PDFBucket) {
      PDFRetrievalES7.PDFBucket that = (PDFRetrievalES7.PDFBucket) o;
      return this.key.equals(that.key())
          && this.timestamp.equals(that.timestamp())
          && this.count.equals(that.count());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= key.hashCode();
    h$ *= 1000003;
    h$ ^= timestamp.hashCode();
    h$ *= 1000003;
    h$ ^= count.hashCode();
    return h$;
  }

}
