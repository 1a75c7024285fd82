/*
 * Holds the settings for a CSV file lookup adapter as one immutable value: file path, separator
 * and quote character, key and value column names, a check interval, an optional type override and
 * three optional lookup flags. The JsonProperty annotations on the accessors tie each property to
 * a snake_case JSON key, such as key_column or check_interval. New instances come only from the
 * nested Builder, whose setters reject null for required strings and whose build() refuses to run
 * until every required property has been given. toBuilder() copies an existing value back into a
 * Builder so that a changed copy can be built.
 */
package org.zennoren.plugins.illuminate.lookup.adapters;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import java.util.Optional;

import javax.annotation.Nullable;

final class AutoValue_IlluminateCSVFileDataAdapter_Config extends IlluminateCSVFileDataAdapter.Config {

  private final String type;

  @NotEmpty
  private final String path;

  /**
   * The only property that may hold null; equals, hashCode and toString each handle that case.
   */
  @Nullable
  private final String overrideType;

  @Size(
    min = 1,
    max = 1
  )
  @NotEmpty
  private final String separator;

  @Size(
    min = 1,
    max = 1
  )
  @NotEmpty
  private final String quoteChar;

  @NotEmpty
  private final String keyColumn;

  @NotEmpty
  private final String valueColumn;

  /**
   * A primitive long cannot show whether it was ever set, so the Builder tracks that separately in
   * set$0.
   */
  @Min(1)
  private final long checkInterval;

  /**
   * Optional.empty() here means the flag was never given, which equals() treats as different from
   * Optional.of(false).
   */
  private final Optional<Boolean> caseInsensitiveLookup;

  private final Optional<Boolean> multiValueLookup;

  private final Optional<Boolean> cidrLookup;

  /**
   * Stores its arguments without checking them; it is private and is reached only through
   * Builder.build(), which has already done the null checks.
   */
  private AutoValue_IlluminateCSVFileDataAdapter_Config(
      String type,
      @NotEmpty String path,
      @Nullable String overrideType,
      @Size(
          min = 1,
          max = 1
      ) @NotEmpty String separator,
      @Size(
          min = 1,
          max = 1
      ) @NotEmpty String quoteChar,
      @NotEmpty String keyColumn,
      @NotEmpty String valueColumn,
      @Min(1) long checkInterval,
      Optional<Boolean> caseInsensitiveLookup,
      Optional<Boolean> multiValueLookup,
      Optional<Boolean> cidrLookup) {
    this.type = type;
    this.path = path;
    this.overrideType = overrideType;
    this.separator = separator;
    this.quoteChar = quoteChar;
    this.keyColumn = keyColumn;
    this.valueColumn = valueColumn;
    this.checkInterval = checkInterval;
    this.caseInsensitiveLookup = caseInsensitiveLookup;
    this.multiValueLookup = multiValueLookup;
    this.cidrLookup = cidrLookup;
  }

  @JsonProperty(
    value = "type"
  )
  @Override
  public String type() {
    return type;
  }

  @JsonProperty(
    value = "path"
  )
  @NotEmpty
  @Override
  public String path() {
    return path;
  }

  @JsonProperty(
    value = "override_type"
  )
  @Nullable
  @Override
  public String overrideType() {
    return overrideType;
  }

  @JsonProperty(
    value = "separator"
  )
  @Size(
    min = 1,
    max = 1
  )
  @NotEmpty
  @Override
  public String separator() {
    return separator;
  }

  @JsonProperty(
    value = "quotechar"
  )
  @Size(
    min = 1,
    max = 1
  )
  @NotEmpty
  @Override
  public String quoteChar() {
    return quoteChar;
  }

  @JsonProperty(
    value = "key_column"
  )
  @NotEmpty
  @Override
  public String keyColumn() {
    return keyColumn;
  }

  @JsonProperty(
    value = "value_column"
  )
  @NotEmpty
  @Override
  public String valueColumn() {
    return valueColumn;
  }

  @JsonProperty(
    value = "check_interval"
  )
  @Min(1)
  @Override
  public long checkInterval() {
    return checkInterval;
  }

  @JsonProperty(
    value = "case_insensitive_lookup"
  )
  @Override
  public Optional<Boolean> caseInsensitiveLookup() {
    return caseInsensitiveLookup;
  }

  @JsonProperty(
    value = "multi_value_lookup"
  )
  @Override
  public Optional<Boolean> multiValueLookup() {
    return multiValueLookup;
  }

  @JsonProperty(
    value = "cidr_lookup"
  )
  @Override
  public Optional<Boolean> cidrLookup() {
    return cidrLookup;
  }

  /**
   * Optional fields print as Optional.empty or Optional[true], so an unset flag can be told apart
   * from one that is set.
   */
  @Override
  public String toString() {
    return "Config{"
        + "type=" + type + ", "
        + "path=" + path + ", "
        + "overrideType=" + overrideType + ", "
        + "separator=" + separator + ", "
        + "quoteChar=" + quoteChar + ", "
        + "keyColumn=" + keyColumn + ", "
        + "valueColumn=" + valueColumn + ", "
        + "checkInterval=" + checkInterval + ", "
        + "caseInsensitiveLookup=" + caseInsensitiveLookup + ", "
        + "multiValueLookup=" + multiValueLookup + ", "
        + "cidrLookup=" + cidrLookup
        + "}";
  }

  /**
   * Accepts any IlluminateCSVFileDataAdapter.Config, not only this class, and compares through the
   * other object's accessors.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof IlluminateCSVFileDataAdapter.Config) {
      IlluminateCSVFileDataAdapter.Config that = (IlluminateCSVFileDataAdapter.Config) o;
      // overrideType is compared with a null guard because it alone may be null; every other field
      // was checked for null by the Builder.
      return this.type.equals(that.type())
          && this.path.equals(that.path())
          && (this.overrideType == null ? that.overrideType() == null : this.overrideType.equals(that.overrideType()))
          && this.separator.equals(that.separator())
          && this.quoteChar.equals(that.quoteChar())
          && this.keyColumn.equals(that.keyColumn())
          && this.valueColumn.equals(that.valueColumn())
          && this.checkInterval == that.checkInterval()
          && this.caseInsensitiveLookup.equals(that.caseInsensitiveLookup())
          && this.multiValueLookup.equals(that.multiValueLookup())
          && this.cidrLookup.equals(that.cidrLookup());
    }
    return false;
  }

  /**
   * Folds all eleven properties in a fixed order by multiplying the running value by 1000003 and
   * then XOR-ing in the next property's hash, so reordering the steps changes every hash.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.path.hashCode();
    h$ *= 1000003;
    // A null overrideType adds 0, which keeps the result equal for two configs that both leave it
    // null.
    h$ ^= (overrideType == null) ? 0 : this.overrideType.hashCode();
    h$ *= 1000003;
    h$ ^= this.separator.hashCode();
    h$ *= 1000003;
    h$ ^= this.quoteChar.hashCode();
    h$ *= 1000003;
    h$ ^= this.keyColumn.hashCode();
    h$ *= 1000003;
    h$ ^= this.valueColumn.hashCode();
    h$ *= 1000003;
    // Folds the 64-bit interval into 32 bits by XOR-ing its high and low halves; for 60 the high
    // half is 0, so 60 is mixed in.
    h$ ^= (int) ((checkInterval >>> 32) ^ checkInterval);
    h$ *= 1000003;
    h$ ^= this.caseInsensitiveLookup.hashCode();
    h$ *= 1000003;
    h$ ^= this.multiValueLookup.hashCode();
    h$ *= 1000003;
    h$ ^= this.cidrLookup.hashCode();
    return h$;
  }

  @Override
  public IlluminateCSVFileDataAdapter.Config.Builder toBuilder() {
    return new AutoValue_IlluminateCSVFileDataAdapter_Config.Builder(this);
  }

  /**
   * Collects properties in any order and checks them all at once in build(); string fields stay
   * null until they are set.
   */
  static final class Builder extends IlluminateCSVFileDataAdapter.Config.Builder {
    private @org.jspecify.annotations.Nullable String type;

    @NotEmpty
    private @org.jspecify.annotations.Nullable String path;

    /**
     * Has no nullability marker because null is a legal final value for this property.
     */
    private String overrideType;

    @Size(
      min = 1,
      max = 1
    )
    @NotEmpty
    private @org.jspecify.annotations.Nullable String separator;

    @Size(
      min = 1,
      max = 1
    )
    @NotEmpty
    private @org.jspecify.annotations.Nullable String quoteChar;

    @NotEmpty
    private @org.jspecify.annotations.Nullable String keyColumn;

    @NotEmpty
    private @org.jspecify.annotations.Nullable String valueColumn;

    @Min(1)
    private long checkInterval;

    /**
     * The flags start empty, so a build that never sets them yields Optional.empty() rather than
     * false.
     */
    private Optional<Boolean> caseInsensitiveLookup = Optional.empty();

    private Optional<Boolean> multiValueLookup = Optional.empty();

    private Optional<Boolean> cidrLookup = Optional.empty();

    /**
     * Bit 1 records that checkInterval has been set, because a primitive long default of 0 cannot
     * mark absence.
     */
    private byte set$0;

    Builder() {
    }

    /**
     * Copies every property from an existing config and marks checkInterval as set, since the
     * source always carries a value for it.
     */
    Builder(IlluminateCSVFileDataAdapter.Config source) {
      this.type = source.type();
      this.path = source.path();
      this.overrideType = source.overrideType();
      this.separator = source.separator();
      this.quoteChar = source.quoteChar();
      this.keyColumn = source.keyColumn();
      this.valueColumn = source.valueColumn();
      this.checkInterval = source.checkInterval();
      this.caseInsensitiveLookup = source.caseInsensitiveLookup();
      this.multiValueLookup = source.multiValueLookup();
      this.cidrLookup = source.cidrLookup();
      set$0 = (byte) 1;
    }

    @Override
    public IlluminateCSVFileDataAdapter.Config.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }

    @Override
    public IlluminateCSVFileDataAdapter.Config.Builder path(String path) {
      if (path == null) {
        throw new NullPointerException("Null path");
      }
      this.path = path;
      return this;
    }

    /**
     * Has no null check, so passing null clears an earlier override.
     */
    @Override
    public IlluminateCSVFileDataAdapter.Config.Builder overrideType(String overrideType) {
      this.overrideType = overrideType;
      return this;
    }

    @Override
    public IlluminateCSVFileDataAdapter.Config.Builder separator(String separator) {
      if (separator == null) {
        throw new NullPointerException("Null separator");
      }
      this.separator = separator;
      return this;
    }

    @Override
    public IlluminateCSVFileDataAdapter.Config.Builder quoteChar(String quoteChar) {
      if (quoteChar == null) {
        throw new NullPointerException("Null quoteChar");
      }
      this.quoteChar = quoteChar;
      return this;
    }

    @Override
    public IlluminateCSVFileDataAdapter.Config.Builder keyColumn(String keyColumn) {
      if (keyColumn == null) {
        throw new NullPointerException("Null keyColumn");
      }
      this.keyColumn = keyColumn;
      return this;
    }

    @Override
    public IlluminateCSVFileDataAdapter.Config.Builder valueColumn(String valueColumn) {
      if (valueColumn == null) {
        throw new NullPointerException("Null valueColumn");
      }
      this.valueColumn = valueColumn;
      return this;
    }

    @Override
    public IlluminateCSVFileDataAdapter.Config.Builder checkInterval(long checkInterval) {
      this.checkInterval = checkInterval;
      // OR-ing in the bit keeps the flag set when this setter is called more than once.
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public IlluminateCSVFileDataAdapter.Config.Builder caseInsensitiveLookup(Boolean caseInsensitiveLookup) {
      // Optional.of throws NullPointerException on a null argument, so a flag cannot be put back
      // to empty through this setter.
      this.caseInsensitiveLookup = Optional.of(caseInsensitiveLookup);
      return this;
    }

    @Override
    public IlluminateCSVFileDataAdapter.Config.Builder multiValueLookup(Boolean multiValueLookup) {
      this.multiValueLookup = Optional.of(multiValueLookup);
      return this;
    }

    @Override
    public IlluminateCSVFileDataAdapter.Config.Builder cidrLookup(Boolean cidrLookup) {
      this.cidrLookup = Optional.of(cidrLookup);
      return this;
    }

    @Override
    public IlluminateCSVFileDataAdapter.Config build() {
      // A single combined test keeps the successful path short; the detailed checks below run only
      // when something is missing.
      if (set$0 != (byte) 1
          || type == null
          || path == null
          || separator == null
          || quoteChar == null
          || keyColumn == null
          || valueColumn == null) {
        // Lists every missing property in a fixed order, each with a leading space; with only path
        // and checkInterval absent the message is "Missing required properties: path
        // checkInterval".
        StringBuilder missing = new StringBuilder();
        if (type == null) {
          missing.append(" type");
        }
        if (path == null) {
          missing.append(" path");
        }
        if (separator == null) {
          missing.append(" separator");
        }
        if (quoteChar == null) {
          missing.append(" quoteChar");
        }
        if (keyColumn == null) {
          missing.append(" keyColumn");
        }
        if (valueColumn == null) {
          missing.append(" valueColumn");
        }
        if ((set$0 & (byte) 1) == 0) {
          missing.append(" checkInterval");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Only null and presence are checked before construction; empty strings or a separator
      // longer than one character still reach the new object.
      return new AutoValue_IlluminateCSVFileDataAdapter_Config(
          this.type,
          this.path,
          this.overrideType,
          this.separator,
          this.quoteChar,
          this.keyColumn,
          this.valueColumn,
          this.checkInterval,
          this.caseInsensitiveLookup,
          this.multiValueLookup,
          this.cidrLookup);
    }
  }
}
