/*
 * Immutable JSON response for validating many Sigma rules at once, such as the entries of a zip
 * archive. It holds one FileValidation per file, each with the file's name, its errors and its
 * temporal flag.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class SigmaRuleZipValidationResponse {
  public static Builder builder() {
    return new AutoValue_SigmaRuleZipValidationResponse.Builder();
  }

  /**
   * Entries are serialized in the order of the list passed to the builder.
   */
  @JsonProperty("results")
  public abstract List<FileValidation> results();

  @AutoValue.Builder
  public abstract static class Builder {
    public abstract SigmaRuleZipValidationResponse build();

    public abstract Builder results(List<FileValidation> results);
  }

  /**
   * Validation outcome for a single file. It mirrors the fields of SigmaRuleValidationResponse and
   * adds the file name under "file_name".
   */
  @AutoValue
  public abstract static class FileValidation {
    public static Builder builder() {
      return new AutoValue_SigmaRuleZipValidationResponse_FileValidation.Builder();
    }

    @JsonProperty("file_name")
    public abstract String fileName();

    @JsonProperty("errors")
    public abstract List<String> errors();

    @JsonProperty("is_temporal")
    public abstract boolean isTemporal();

    @AutoValue.Builder
    public abstract static class Builder {
      public abstract FileValidation build();

      public abstract Builder fileName(String fileName);

      public abstract Builder errors(List<String> errors);

      public abstract Builder isTemporal(boolean isTemporal);
    }
  }
}
