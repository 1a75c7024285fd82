/*
 * Immutable value holder for a watchlist error, made of a kind, a watchlist type and a message.
 * The constructor rejects a null field with a NullPointerException before storing it, so every
 * accessor returns non-null. equals and hashCode use all three fields.
 */
package org.zennoren.plugins.watchlist;

import org.jspecify.annotations.Nullable;

final class AutoValue_WatchlistResultError extends WatchlistResultError {

  private final ErrorType errorType;

  private final WatchlistType type;

  private final String message;

  AutoValue_WatchlistResultError(
      ErrorType errorType,
      WatchlistType type,
      String message) {
    if (errorType == null) {
      throw new NullPointerException("Null errorType");
    }
    this.errorType = errorType;
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    if (message == null) {
      throw new NullPointerException("Null message");
    }
    this.message = message;
  }

  @Override
  public ErrorType errorType() {
    return errorType;
  }

  @Override
  public WatchlistType type() {
    return type;
  }

  @Override
  public String message() {
    return message;
  }

  @Override
  public String toString() {
    return "WatchlistResultError{"
        + "errorType=" + errorType + ", "
        + "type=" + type + ", "
        + "message=" + message
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof WatchlistResultError) {
      WatchlistResultError that = (WatchlistResultError) o;
      // Reads the other object through its accessors rather than its fields, so it compares equal
      // to any WatchlistResultError with the same three values, not only to instances of this
      // class.
      return this.errorType.equals(that.errorType())
          && this.type.equals(that.type())
          && this.message.equals(that.message());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in turn by multiplying by 1000003 and then XORing the field's hash, so
    // swapping two field values generally changes the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= errorType.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= message.hashCode();
    return h$;
  }

}
