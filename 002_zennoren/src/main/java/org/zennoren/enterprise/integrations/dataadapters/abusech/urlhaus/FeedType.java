/*
 * Lists the three URLhaus CSV feeds an adapter can load, each pairing its download URL with
 * whether that download is zipped; the adapter passes both values to the downloader. Only FULL is
 * zipped.
 */
package org.zennoren.enterprise.integrations.dataadapters.abusech.urlhaus;

import com.google.common.base.MoreObjects;

public enum FeedType {

  FULL("https://urlhaus.abuse.ch/downloads/csv/", true),

  RECENT_ADDITIONS("https://urlhaus.abuse.ch/downloads/csv_recent/", false),

  ONLINE_ONLY("https://urlhaus.abuse.ch/downloads/csv_online/", false);

  private final String url;
  private final boolean isZipped;

  FeedType(String url, boolean isZipped) {
    this.url = url;
    this.isZipped = isZipped;
  }

  public String url() {
    return url;
  }

  public boolean isZipped() {
    return isZipped;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("url", url)
        .add("isZipped", isZipped)
        .toString();
  }
}
