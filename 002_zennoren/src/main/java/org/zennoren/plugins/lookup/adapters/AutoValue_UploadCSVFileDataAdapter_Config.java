/*
 * Immutable value holding a CSV-upload data adapter's configuration: the type, the uploaded file
 * id, the single-character separator and quote character, the key and value column names, and
 * three optional lookup flags. Each field is exposed under a snake_case JSON property. Bean
 * Validation annotations mark the string fields as non-empty and the separator and quote character
 * as exactly one character long. The nested Builder checks only for null and for missing values,
 * so those annotations take effect only when a validator is run on the built object.
 */
package org.zennoren.plugins.lookup.adapters;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

final class AutoValue_UploadCSVFileDataAdapter_Config extends UploadCSVFileDataAdapter.Config {
  private final String type;

  @NotEmpty
  private final String fileId;

  /**
   * With min and max both 1, a value such as "," passes and ";;" fails, but only once a validator
   * runs.
   */
  @Size(min = 1, max = 1)
  @NotEmpty
  private final String separator;

  @Size(min = 1, max = 1)
  @NotEmpty
  private final String quotechar;

  @NotEmpty
  private final String keyColumn;

  @NotEmpty
  private final String valueColumn;

  /**
   * The three flags are Optional, so "not set" stays distinct from false. Callers must pick their
   * own default when the flag is empty.
   */
  private final Optional<Boolean> caseInsensitiveLookup;

  private final Optional<Boolean> multiValueLookup;

  private final Optional<Boolean> cidrLookup;

  private AutoValue_UploadCSVFileDataAdapter_Config(
      String type,
      @NotEmpty String fileId,
      @Size(min = 1, max = 1) @NotEmpty String separator,
      @Size(min = 1, max = 1) @NotEmpty String quotechar,
      @NotEmpty String keyColumn,
      @NotEmpty String valueColumn,
      Optional<Boolean> caseInsensitiveLookup,
      Optional<Boolean> multiValueLookup,
      Optional<Boolean> cidrLookup) {
    this.type = type;
    this.fileId = fileId;
    this.separator = separator;
    this.quotechar = quotechar;
    this.keyColumn = keyColumn;
    this.valueColumn = valueColumn;
    this.caseInsensitiveLookup = caseInsensitiveLookup;
    this.multiValueLookup = multiValueLookup;
    this.cidrLookup = cidrLookup;
  }

  @JsonProperty("type")
  @Override public String type() {
    return type;
  }

  @JsonProperty("file_id")
  @NotEmpty
  @Override public String fileId() {
    return fileId;
  }

  @JsonProperty("separator")
  @Size(min = 1, max = 1)
  @NotEmpty
  @Override public String separator() {
    return separator;
  }

  @JsonProperty("quotechar")
  @Size(min = 1, max = 1)
  @NotEmpty
  @Override public String quotechar() {
    return quotechar;
  }

  @JsonProperty("key_column")
  @NotEmpty
  @Override public String keyColumn() {
    return keyColumn;
  }

  @JsonProperty("value_column")
  @NotEmpty
  @Override public String valueColumn() {
    return valueColumn;
  }

  @JsonProperty("case_insensitive_lookup")
  @Override public Optional<Boolean> caseInsensitiveLookup() {
    return caseInsensitiveLookup;
  }

  @JsonProperty("multi_value_lookup")
  @Override public Optional<Boolean> multiValueLookup() {
    return multiValueLookup;
  }

  @JsonProperty("cidr_lookup")
  @Override public Optional<Boolean> cidrLookup() {
    return cidrLookup;
  }

  @Override
  public String toString() {
    return "Config{"
        + "type=" + type + ", "
        + "fileId=" + fileId + ", "
        + "separator=" + separator + ", "
        + "quotechar=" + quotechar + ", "
        + "keyColumn=" + keyColumn + ", "
        + "valueColumn=" + valueColumn + ", "
        + "caseInsensitiveLookup=" + caseInsensitiveLookup + ", "
        + "multiValueLookup=" + multiValueLookup + ", "
        + "cidrLookup=" + cidrLookup
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any Config implementation and compares all nine fields through accessors. The
    // Optional flags compare by presence as well as value, so an empty flag does not equal
    // Optional.of(false).
    if (o instanceof UploadCSVFileDataAdapter.Config) {
      UploadCSVFileDataAdapter.Config that = (UploadCSVFileDataAdapter.Config) o;
      return this.type.equals(that.type())
          && this.fileId.equals(that.fileId())
          && this.separator.equals(that.separator())
          && this.quotechar.equals(that.quotechar())
          && this.keyColumn.equals(that.keyColumn())
          && this.valueColumn.equals(that.valueColumn())
          && this.caseInsensitiveLookup.equals(that.caseInsensitiveLookup())
          && this.multiValueLookup.equals(that.multiValueLookup())
          && this.cidrLookup.equals(that.cidrLookup());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds all nine field hashes in declaration order by multiplying by 1000003 and then XOR-ing,
    // so the order of fields changes the result. Overflow wraps within int.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= fileId.hashCode();
    h$ *= 1000003;
    h$ ^= separator.hashCode();
    h$ *= 1000003;
    h$ ^= quotechar.hashCode();
    h$ *= 1000003;
    h$ ^= keyColumn.hashCode();
    h$ *= 1000003;
    h$ ^= valueColumn.hashCode();
    h$ *= 1000003;
    h$ ^= caseInsensitiveLookup.hashCode();
    h$ *= 1000003;
    h$ ^= multiValueLookup.hashCode();
    h$ *= 1000003;
    h$ ^= cidrLookup.hashCode();
    return h$;
  }

  static final class Builder extends UploadCSVFileDataAdapter.Config.Builder {
    /**
     * The six required strings start null, which build uses to detect values that were never set.
     */
    private @Nullable String type;
    private @Nullable @NotEmpty String fileId;
    private @Nullable @Size(min = 1, max = 1) @NotEmpty String separator;
    private @Nullable @Size(min = 1, max = 1) @NotEmpty String quotechar;
    private @Nullable @NotEmpty String keyColumn;
    private @Nullable @NotEmpty String valueColumn;
    /**
     * The flags default to empty, so they may be left unset without failing build.
     */
    private Optional<Boolean> caseInsensitiveLookup = Optional.empty();
    private Optional<Boolean> multiValueLookup = Optional.empty();
    private Optional<Boolean> cidrLookup = Optional.empty();
    Builder() {
    }
    @Override
    public UploadCSVFileDataAdapter.Config.Builder type(String type) {
      // Setters fail fast with NullPointerException. A null therefore never reaches a field, and
      // build's null check means only "never set".
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public UploadCSVFileDataAdapter.Config.Builder fileId(String fileId) {
      if (fileId == null) {
        throw new NullPointerException("Null fileId");
      }
      this.fileId = fileId;
      return this;
    }
    @Override
    public UploadCSVFileDataAdapter.Config.Builder separator(String separator) {
      // Only null is checked here. An empty string or a value longer than one character is still
      // stored.
      if (separator == null) {
        throw new NullPointerException("Null separator");
      }
      this.separator = separator;
      return this;
    }
    @Override
    public UploadCSVFileDataAdapter.Config.Builder quotechar(String quotechar) {
      if (quotechar == null) {
        throw new NullPointerException("Null quotechar");
      }
      this.quotechar = quotechar;
      return this;
    }
    @Override
    public UploadCSVFileDataAdapter.Config.Builder keyColumn(String keyColumn) {
      if (keyColumn == null) {
        throw new NullPointerException("Null keyColumn");
      }
      this.keyColumn = keyColumn;
      return this;
    }
    @Override
    public UploadCSVFileDataAdapter.Config.Builder valueColumn(String valueColumn) {
      if (valueColumn == null) {
        throw new NullPointerException("Null valueColumn");
      }
      this.valueColumn = valueColumn;
      return this;
    }
    @Override
    public UploadCSVFileDataAdapter.Config.Builder caseInsensitiveLookup(Boolean caseInsensitiveLookup) {
      // Optional.of throws NullPointerException for a null Boolean, so the optional flags reject
      // null too, just with no message.
      this.caseInsensitiveLookup = Optional.of(caseInsensitiveLookup);
      return this;
    }
    @Override
    public UploadCSVFileDataAdapter.Config.Builder multiValueLookup(Boolean multiValueLookup) {
      this.multiValueLookup = Optional.of(multiValueLookup);
      return this;
    }
    @Override
    public UploadCSVFileDataAdapter.Config.Builder cidrLookup(Boolean cidrLookup) {
      this.cidrLookup = Optional.of(cidrLookup);
      return this;
    }
    @Override
    public UploadCSVFileDataAdapter.Config build() {
      // Lists every missing required property in one exception rather than stopping at the first.
      // For example, if only type and fileId were set, the message is "Missing required
      // properties: separator quotechar keyColumn valueColumn".
      if (this.type == null
          || this.fileId == null
          || this.separator == null
          || this.quotechar == null
          || this.keyColumn == null
          || this.valueColumn == null) {
        // Each name is appended with a leading space, which gives the separation after the colon
        // in the message.
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.fileId == null) {
          missing.append(" fileId");
        }
        if (this.separator == null) {
          missing.append(" separator");
        }
        if (this.quotechar == null) {
          missing.append(" quotechar");
        }
        if (this.keyColumn == null) {
          missing.append(" keyColumn");
        }
        if (this.valueColumn == null) {
          missing.append(" valueColumn");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The constructor gets values in declaration order. Adding a field means updating this call,
      // the constructor, equals, hashCode and toString together.
      return new AutoValue_UploadCSVFileDataAdapter_Config(
          this.type,
          this.fileId,
          this.separator,
          this.quotechar,
          this.keyColumn,
          this.valueColumn,
          this.caseInsensitiveLookup,
          this.multiValueLookup,
          this.cidrLookup);
    }
  }

}
