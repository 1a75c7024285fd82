/*
 * A value with no properties: it equals every DevelopmentProcessingContentChangedEvent and always
 * hashes to 1, so any two instances are interchangeable, and only the event's type carries
 * meaning.
 */
package org.zennoren.plugins.illuminate.development;

final class AutoValue_DevelopmentProcessingContentChangedEvent extends DevelopmentProcessingContentChangedEvent {

  AutoValue_DevelopmentProcessingContentChangedEvent() {
  }

  @Override
  public String toString() {
    return "DevelopmentProcessingContentChangedEvent{"
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DevelopmentProcessingContentChangedEvent) {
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
