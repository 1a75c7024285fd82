/*
 * Immutable message id made of an event timestamp, a processing timestamp, a node number and a
 * sequence number. Its equality and hash cover all four fields, and equals compares against any
 * MessageId through its accessors.
 */
package org.zennoren.plugins.archive.uid;

import org.jspecify.annotations.Nullable;

final class AutoValue_MessageId extends MessageId {

  private final long eventTs;
  private final long processTs;
  private final short node;
  private final short sequence;

  AutoValue_MessageId(
      long eventTs,
      long processTs,
      short node,
      short sequence) {
    this.eventTs = eventTs;
    this.processTs = processTs;
    this.node = node;
    this.sequence = sequence;
  }

  @Override
  public long eventTs() {
    return eventTs;
  }

  @Override
  public long processTs() {
    return processTs;
  }

  @Override
  public short node() {
    return node;
  }

  @Override
  public short sequence() {
    return sequence;
  }

  @Override
  public String toString() {
    return "MessageId{"
        + "eventTs=" + eventTs + ", "
        + "processTs=" + processTs + ", "
        + "node=" + node + ", "
        + "sequence=" + sequence
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Any MessageId implementation can be equal to this one if its four accessors return the same
    // values.
    if (o instanceof MessageId) {
      MessageId that = (MessageId) o;
      return this.eventTs == that.eventTs()
          && this.processTs == that.processTs()
          && this.node == that.node()
          && this.sequence == that.sequence();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // The high 32 bits of the long are XORed into the low bits before the int cast, so both halves
    // affect the hash; multiplying by 1000003 between fields makes the field order matter.
    h ^= (int) ((eventTs >>> 32) ^ eventTs);
    h *= 1000003;
    h ^= (int) ((processTs >>> 32) ^ processTs);
    h *= 1000003;
    h ^= node;
    h *= 1000003;
    h ^= sequence;
    return h;
  }

}
