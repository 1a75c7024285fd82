/*
 * Holds one file's validation outcome inside a zip response: its name, its error messages and the
 * temporal flag, with equality, hashing and text form over all three. The private constructor is
 * reached only through the nested Builder. Each setter for an object value rejects null
 * immediately, and build fails with one IllegalStateException naming every value never set, so a
 * finished instance never has a null field.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import java.util.List;

final class AutoValue_SigmaRuleZipValidationResponse_FileValidation extends SigmaRuleZipValidationResponse.FileValidation {

  private final String fileName;

  private final List<String> errors;

  private final boolean isTemporal;

  private AutoValue_SigmaRuleZipValidationResponse_FileValidation(
      String fileName,
      List<String> errors,
      boolean isTemporal) {
    this.fileName = fileName;
    this.errors = errors;
    this.isTemporal = isTemporal;
  }

  @Override
  public String fileName() {
    return fileName;
  }

  @Override
  public List<String> errors() {
    return errors;
  }

  @Override
  public boolean isTemporal() {
    return isTemporal;
  }

  @Override
  public String toString() {
    return "FileValidation{"
        + "fileName=" + fileName + ", "
        + "errors=" + errors + ", "
        + "isTemporal=" + isTemporal
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof SigmaRuleZipValidationResponse.FileValidation) {
      SigmaRuleZipValidationResponse.FileValidation that = (SigmaRuleZipValidationResponse.FileValidation) o;
      // Checks the name first, then the errors, then the flag. fileName and errors are
      // dereferenced without a null check because build never lets them be null.
      return this.fileName.equals(that.fileName())
          && this.errors.equals(that.errors())
          && this.isTemporal == that.isTemporal();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= fileName.hashCode();
    h$ *= 1000003;
    h$ ^= errors.hashCode();
    h$ *= 1000003;
    // The flag is mixed in last, with 1231 for true and 1237 for false, so two files that differ
    // only in the flag hash differently.
    h$ ^= isTemporal ? 1231 : 1237;
    return h$;
  }

  static final class Builder extends SigmaRuleZipValidationResponse.FileValidation.Builder {
    private String fileName;
    private List<String> errors;
    /**
     * A boxed Boolean lets build tell an unset flag (null) from false.
     */
    private Boolean isTemporal;
    Builder() {
    }
    @Override
    public SigmaRuleZipValidationResponse.FileValidation.Builder fileName(String fileName) {
      if (fileName == null) {
        throw new NullPointerException("Null fileName");
      }
      this.fileName = fileName;
      return this;
    }
    @Override
    public SigmaRuleZipValidationResponse.FileValidation.Builder errors(List<String> errors) {
      if (errors == null) {
        throw new NullPointerException("Null errors");
      }
      this.errors = errors;
      return this;
    }
    @Override
    public SigmaRuleZipValidationResponse.FileValidation.Builder isTemporal(boolean isTemporal) {
      this.isTemporal = isTemporal;
      return this;
    }
    @Override
    public SigmaRuleZipValidationResponse.FileValidation build() {
      // Names are appended in field order. A builder given only a fileName fails with "Missing
      // required properties: errors isTemporal".
      String missing = "";
      if (this.fileName == null) {
        missing += " fileName";
      }
      if (this.errors == null) {
        missing += " errors";
      }
      if (this.isTemporal == null) {
        missing += " isTemporal";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_SigmaRuleZipValidationResponse_FileValidation(
          this.fileName,
          this.errors,
          this.isTemporal);
    }
  }
}
