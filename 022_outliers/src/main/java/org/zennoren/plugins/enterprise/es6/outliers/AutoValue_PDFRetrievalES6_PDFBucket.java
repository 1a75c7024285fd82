/*
 * Immutable value for one PDF bucket, holding a group key, a timestamp and a document count. The
 * constructor rejects any null component with a NullPointerException naming it, so equals,
 * hashCode and toString can use all three fields without null checks. equals accepts any
 * PDFRetrievalES6.PDFBucket and compares the three components through that object's accessors.
 */
package org.zennoren.plugins.enterprise.es6.outliers;

import org.joda.time.DateTime;

final class AutoValue_PDFRetrievalES6_PDFBucket extends PDFRetrievalES6.PDFBucket {

  private final Object key;

  private final DateTime timestamp;

  private final Long count;

  AutoValue_PDFRetrievalES6_PDFBucket(
      Object key,
      DateTime timestamp,
      Long count) {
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
    if (o instanceof PDFRetrievalES6.PDFBucket) {
      PDFRetrievalES6.PDFBucket that = (PDFRetrievalES6.PDFBucket) o;
      // Each component is compared with its own equals, so two buckets are equal only when the
      // key, the DateTime and the boxed count all match.
      return (this.key.equals(that.key()))
           && (this.timestamp.equals(that.timestamp()))
           && (this.count.equals(that.count()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in after a multiply by 1000003, and int overflow wraps, so field order
    // matters; e.g. h goes 1, then 1000003, then 1000003 XOR the key's hash, and so on.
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
