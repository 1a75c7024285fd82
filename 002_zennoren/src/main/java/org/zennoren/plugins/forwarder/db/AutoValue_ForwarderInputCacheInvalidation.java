/*
 * A value type with no properties: every instance equals every other
 * ForwarderInputCacheInvalidation and all share hash code 1, so any one instance can stand for
 * another.
 */
package org.zennoren.plugins.forwarder.db;

import org.jspecify.annotations.Nullable;

final class AutoValue_ForwarderInputCacheInvalidation extends ForwarderInputCacheInvalidation {

  AutoValue_ForwarderInputCacheInvalidation() {
  }

  @Override
  public String toString() {
    return "ForwarderInputCacheInvalidation{"
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ForwarderInputCacheInvalidation) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    return h$;
  }

}
