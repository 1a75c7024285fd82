/*
 * Holds one outcome of an asset import or connection test: a success flag, a message, the assets
 * read and the error strings. It is immutable once constructed, and the constructor refuses null
 * for message, result and errors. Jackson writes it with the JSON names success, message, result
 * and errors. Equality and hashing go by all four values.
 */
package org.zennoren.plugins.securityapp.asset.sources.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.zennoren.plugins.securityapp.asset.model.AssetDto;

@SuppressWarnings("Nullness")
final class AutoValue_AssetImportResult extends AssetImportResult {

  /**
   * Sent as "success", not under the field name.
   */
  private final boolean isSuccess;

  private final String message;

  private final List<AssetDto> result;

  private final List<String> errors;

  /**
   * The null checks run in the order message, result, errors, so only the first missing one is
   * named in the exception. The lists are kept as passed, not copied.
   */
  AutoValue_AssetImportResult(
      boolean isSuccess,
      String message,
      List<AssetDto> result,
      List<String> errors) {
    this.isSuccess = isSuccess;
    if (message == null) {
      throw new NullPointerException("Null message");
    }
    this.message = message;
    if (result == null) {
      throw new NullPointerException("Null result");
    }
    this.result = result;
    if (errors == null) {
      throw new NullPointerException("Null errors");
    }
    this.errors = errors;
  }

  @JsonProperty(value = "success") @Override public boolean isSuccess() { return isSuccess; }

  @JsonProperty(value = "message") @Override public String message() { return message; }

  @JsonProperty(value = "result") @Override public List<AssetDto> result() { return result; }

  @JsonProperty(value = "errors") @Override public List<String> errors() { return errors; }

  @Override
  public String toString() {
    return "AssetImportResult{"
        + "isSuccess=" + isSuccess + ", "
        + "message=" + message + ", "
        + "result=" + result + ", "
        + "errors=" + errors
        + "}";
  }

  /**
   * Matches any AssetImportResult by its accessors, not only this class, so two implementations
   * with equal values are equal.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AssetImportResult) {
      AssetImportResult that = (AssetImportResult) o;
      return this.isSuccess == that.isSuccess()
           && this.message.equals(that.message())
           && this.result.equals(that.result())
           && this.errors.equals(that.errors());
    }
    return false;
  }

  /**
   * Mixes the four values in the same order as equals compares them, so equal results hash alike.
   * The boolean adds 1231 or 1237, the values Boolean.hashCode returns for true and false, and int
   * overflow simply wraps.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= isSuccess ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= message.hashCode();
    h$ *= 1000003;
    h$ ^= result.hashCode();
    h$ *= 1000003;
    h$ ^= errors.hashCode();
    return h$;
  }

}
