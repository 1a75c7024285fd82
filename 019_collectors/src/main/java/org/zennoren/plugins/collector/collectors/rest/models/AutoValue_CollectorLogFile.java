/*
 * Describes one file entry on a collector's node: its path, modification time, size and whether it
 * is a directory, under the JSON keys path, mod_time, size and is_dir. The path and the time must
 * be non-null. The primitive size and flag cannot be null, so equals compares them with ==.
 */
package org.zennoren.plugins.collector.collectors.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

final class AutoValue_CollectorLogFile extends CollectorLogFile {

  private final String path;

  private final DateTime modTime;

  private final long size;

  private final boolean isDir;

  AutoValue_CollectorLogFile(
      String path,
      DateTime modTime,
      long size,
      boolean isDir) {
    if (path == null) {
      throw new NullPointerException("Null path");
    }
    this.path = path;
    if (modTime == null) {
      throw new NullPointerException("Null modTime");
    }
    this.modTime = modTime;
    this.size = size;
    this.isDir = isDir;
  }

  @JsonProperty(value="path")
  @Override public String path() {
    return path;
  }

  @JsonProperty(value="mod_time")
  @Override public DateTime modTime() {
    return modTime;
  }

  @JsonProperty(value="size")
  @Override public long size() {
    return size;
  }

  @JsonProperty(value="is_dir")
  @Override public boolean isDir() {
    return isDir;
  }

  @Override
  public String toString() {
    return "CollectorLogFile{"
        + "path=" + path + ", "
        + "modTime=" + modTime + ", "
        + "size=" + size + ", "
        + "isDir=" + isDir
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CollectorLogFile) {
      CollectorLogFile that = (CollectorLogFile) o;
      return this.path.equals(that.path())
           && this.modTime.equals(that.modTime())
           && this.size == that.size()
           && this.isDir == that.isDir();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= path.hashCode();
    h$ *= 1000003;
    h$ ^= modTime.hashCode();
    h$ *= 1000003;
    // Folds the 64-bit size into the int hash by XORing its high and low halves. The compound
    // assignment narrows the result to int, so, for example, size 4294967296 (2^32) contributes 1.
    h$ ^= (size >>> 32) ^ size;
    h$ *= 1000003;
    // Uses the same constants as Boolean.hashCode: 1231 for a directory and 1237 otherwise.
    h$ ^= isDir ? 1231 : 1237;
    return h$;
  }

}
