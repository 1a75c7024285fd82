/*
 * Holds one immutable indicator record with fourteen values, each mapped to a snake_case JSON name
 * through Jackson annotations on its accessor. The nested Builder gathers values through chained
 * setters, and every object-valued setter except lastSeenUtc rejects null at once. build()
 * requires all values but lastSeenUtc, tracking the two primitives with bit flags, and throws
 * IllegalStateException listing each one missing. equals and hashCode cover all fourteen values,
 * and lastSeenUtc is the only one that may be null.
 */
package org.zennoren.enterprise.integrations.dataadapters.abusech.threatfox;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * Implementation for {@link ThreatFoxRecord}.
 */
final class AutoValue_ThreatFoxRecord extends ThreatFoxRecord {
  private final DateTime firstSeenUtc;
  private final String iocId;
  private final String iocValue;
  private final String iocType;
  private final String threatType;
  private final String fkMalware;
  /**
   * The list reference is stored exactly as the builder received it, so later changes to the
   * caller's list show through this record and change its equals and hashCode.
   */
  private final List<String> malwareAlias;
  private final String malwarePrintable;
  /**
   * The only value allowed to be null; equals, hashCode and toString each handle the null case.
   */
  private final @Nullable DateTime lastSeenUtc;
  private final int confidenceLevel;
  private final String reference;
  private final List<String> tags;
  private final boolean anonymous;
  private final String reporter;

  /**
   * Private, so records are created only through Builder.build(), after its required-value checks
   * have passed.
   */
  private AutoValue_ThreatFoxRecord(DateTime firstSeenUtc, String iocId, String iocValue, String iocType, String threatType, String fkMalware, List<String> malwareAlias, String malwarePrintable, @Nullable DateTime lastSeenUtc, int confidenceLevel, String reference, List<String> tags, boolean anonymous, String reporter) {
    this.firstSeenUtc = firstSeenUtc;
    this.iocId = iocId;
    this.iocValue = iocValue;
    this.iocType = iocType;
    this.threatType = threatType;
    this.fkMalware = fkMalware;
    this.malwareAlias = malwareAlias;
    this.malwarePrintable = malwarePrintable;
    this.lastSeenUtc = lastSeenUtc;
    this.confidenceLevel = confidenceLevel;
    this.reference = reference;
    this.tags = tags;
    this.anonymous = anonymous;
    this.reporter = reporter;
  }

  @JsonProperty("first_seen_utc")
  @Override
  public DateTime firstSeenUtc() {
    return firstSeenUtc;
  }

  @JsonProperty("ioc_id")
  @Override
  public String iocId() {
    return iocId;
  }

  @JsonProperty("ioc_value")
  @Override
  public String iocValue() {
    return iocValue;
  }

  @JsonProperty("ioc_type")
  @Override
  public String iocType() {
    return iocType;
  }

  @JsonProperty("threat_type")
  @Override
  public String threatType() {
    return threatType;
  }

  @JsonProperty("fk_malware")
  @Override
  public String fkMalware() {
    return fkMalware;
  }

  @JsonProperty("malware_alias")
  @Override
  public List<String> malwareAlias() {
    return malwareAlias;
  }

  @JsonProperty("malware_printable")
  @Override
  public String malwarePrintable() {
    return malwarePrintable;
  }

  @JsonProperty("last_seen_utc")
  @Override
  public @Nullable DateTime lastSeenUtc() {
    return lastSeenUtc;
  }

  @JsonProperty("confidence_level")
  @Override
  public int confidenceLevel() {
    return confidenceLevel;
  }

  @JsonProperty("reference")
  @Override
  public String reference() {
    return reference;
  }

  @JsonProperty("tags")
  @Override
  public List<String> tags() {
    return tags;
  }

  @JsonProperty("anonymous")
  @Override
  public boolean anonymous() {
    return anonymous;
  }

  @JsonProperty("reporter")
  @Override
  public String reporter() {
    return reporter;
  }

  @Override
  public String toString() {
    return "ThreatFoxRecord{"
        + "firstSeenUtc=" + firstSeenUtc + ", "
        + "iocId=" + iocId + ", "
        + "iocValue=" + iocValue + ", "
        + "iocType=" + iocType + ", "
        + "threatType=" + threatType + ", "
        + "fkMalware=" + fkMalware + ", "
        + "malwareAlias=" + malwareAlias + ", "
        + "malwarePrintable=" + malwarePrintable + ", "
        + "lastSeenUtc=" + lastSeenUtc + ", "
        + "confidenceLevel=" + confidenceLevel + ", "
        + "reference=" + reference + ", "
        + "tags=" + tags + ", "
        + "anonymous=" + anonymous + ", "
        + "reporter=" + reporter
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any ThreatFoxRecord and compares through its accessors, so equality depends on
    // values only and not on the implementing class.
    if (o instanceof ThreatFoxRecord) {
      ThreatFoxRecord that = (ThreatFoxRecord) o;
      return this.firstSeenUtc.equals(that.firstSeenUtc())
          && this.iocId.equals(that.iocId())
          && this.iocValue.equals(that.iocValue())
          && this.iocType.equals(that.iocType())
          && this.threatType.equals(that.threatType())
          && this.fkMalware.equals(that.fkMalware())
          && this.malwareAlias.equals(that.malwareAlias())
          && this.malwarePrintable.equals(that.malwarePrintable())
          && (this.lastSeenUtc == null ? that.lastSeenUtc() == null : this.lastSeenUtc.equals(that.lastSeenUtc()))
          && this.confidenceLevel == that.confidenceLevel()
          && this.reference.equals(that.reference())
          && this.tags.equals(that.tags())
          && this.anonymous == that.anonymous()
          && this.reporter.equals(that.reporter());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.firstSeenUtc.hashCode();
    h$ *= 1000003;
    h$ ^= this.iocId.hashCode();
    h$ *= 1000003;
    h$ ^= this.iocValue.hashCode();
    h$ *= 1000003;
    h$ ^= this.iocType.hashCode();
    h$ *= 1000003;
    h$ ^= this.threatType.hashCode();
    h$ *= 1000003;
    h$ ^= this.fkMalware.hashCode();
    h$ *= 1000003;
    h$ ^= this.malwareAlias.hashCode();
    h$ *= 1000003;
    h$ ^= this.malwarePrintable.hashCode();
    h$ *= 1000003;
    // A missing lastSeenUtc contributes 0, which matches the null handling in equals.
    h$ ^= (lastSeenUtc == null) ? 0 : this.lastSeenUtc.hashCode();
    h$ *= 1000003;
    // The int is mixed in directly, since it is already a 32-bit value.
    h$ ^= this.confidenceLevel;
    h$ *= 1000003;
    h$ ^= this.reference.hashCode();
    h$ *= 1000003;
    h$ ^= this.tags.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
    h$ ^= this.anonymous ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.reporter.hashCode();
    return h$;
  }

  /**
   * Each setter stores its value and returns this same builder for chaining, and build() can be
   * called more than once; every resulting record shares the builder's current list references.
   */
  static final class Builder extends ThreatFoxRecord.Builder {
    private @org.jspecify.annotations.Nullable DateTime firstSeenUtc;
    private @org.jspecify.annotations.Nullable String iocId;
    private @org.jspecify.annotations.Nullable String iocValue;
    private @org.jspecify.annotations.Nullable String iocType;
    private @org.jspecify.annotations.Nullable String threatType;
    private @org.jspecify.annotations.Nullable String fkMalware;
    private @org.jspecify.annotations.Nullable List<String> malwareAlias;
    private @org.jspecify.annotations.Nullable String malwarePrintable;
    /**
     * Starts as null and is never checked by build(), so a record built without calling
     * lastSeenUtc(...) has a null last-seen time.
     */
    private DateTime lastSeenUtc;
    private int confidenceLevel;
    private @org.jspecify.annotations.Nullable String reference;
    private @org.jspecify.annotations.Nullable List<String> tags;
    private boolean anonymous;
    private @org.jspecify.annotations.Nullable String reporter;
    /**
     * Bit 1 marks confidenceLevel as set and bit 2 marks anonymous, because primitives default to
     * 0 and false and could not otherwise be told apart from explicit values.
     */
    private byte set$0;

    @Override
    public ThreatFoxRecord.Builder firstSeenUtc(DateTime firstSeenUtc) {
      if (firstSeenUtc == null) {
        throw new NullPointerException("Null firstSeenUtc");
      }
      this.firstSeenUtc = firstSeenUtc;
      return this;
    }

    @Override
    public ThreatFoxRecord.Builder iocId(String iocId) {
      if (iocId == null) {
        throw new NullPointerException("Null iocId");
      }
      this.iocId = iocId;
      return this;
    }

    @Override
    public ThreatFoxRecord.Builder iocValue(String iocValue) {
      if (iocValue == null) {
        throw new NullPointerException("Null iocValue");
      }
      this.iocValue = iocValue;
      return this;
    }

    @Override
    public ThreatFoxRecord.Builder iocType(String iocType) {
      if (iocType == null) {
        throw new NullPointerException("Null iocType");
      }
      this.iocType = iocType;
      return this;
    }

    @Override
    public ThreatFoxRecord.Builder threatType(String threatType) {
      if (threatType == null) {
        throw new NullPointerException("Null threatType");
      }
      this.threatType = threatType;
      return this;
    }

    @Override
    public ThreatFoxRecord.Builder fkMalware(String fkMalware) {
      if (fkMalware == null) {
        throw new NullPointerException("Null fkMalware");
      }
      this.fkMalware = fkMalware;
      return this;
    }

    @Override
    public ThreatFoxRecord.Builder malwareAlias(List<String> malwareAlias) {
      if (malwareAlias == null) {
        throw new NullPointerException("Null malwareAlias");
      }
      this.malwareAlias = malwareAlias;
      return this;
    }

    @Override
    public ThreatFoxRecord.Builder malwarePrintable(String malwarePrintable) {
      if (malwarePrintable == null) {
        throw new NullPointerException("Null malwarePrintable");
      }
      this.malwarePrintable = malwarePrintable;
      return this;
    }

    @Override
    public ThreatFoxRecord.Builder lastSeenUtc(@Nullable DateTime lastSeenUtc) {
      this.lastSeenUtc = lastSeenUtc;
      return this;
    }

    @Override
    public ThreatFoxRecord.Builder confidenceLevel(int confidenceLevel) {
      this.confidenceLevel = confidenceLevel;
      // Sets bit 1 so that build() knows an explicit level was given, including an explicit 0.
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public ThreatFoxRecord.Builder reference(String reference) {
      if (reference == null) {
        throw new NullPointerException("Null reference");
      }
      this.reference = reference;
      return this;
    }

    @Override
    public ThreatFoxRecord.Builder tags(List<String> tags) {
      if (tags == null) {
        throw new NullPointerException("Null tags");
      }
      this.tags = tags;
      return this;
    }

    @Override
    public ThreatFoxRecord.Builder anonymous(boolean anonymous) {
      this.anonymous = anonymous;
      // Sets bit 2 so that an explicit false counts as supplied.
      set$0 |= (byte) 2;
      return this;
    }

    @Override
    public ThreatFoxRecord.Builder reporter(String reporter) {
      if (reporter == null) {
        throw new NullPointerException("Null reporter");
      }
      this.reporter = reporter;
      return this;
    }

    @Override
    public ThreatFoxRecord build() {
      // set$0 must equal 3, meaning both primitive flags are set, and every required object value
      // must be non-null before a record is built.
      if (set$0 != 3
          || this.firstSeenUtc == null
          || this.iocId == null
          || this.iocValue == null
          || this.iocType == null
          || this.threatType == null
          || this.fkMalware == null
          || this.malwareAlias == null
          || this.malwarePrintable == null
          || this.reference == null
          || this.tags == null
          || this.reporter == null) {
        // Collects every missing name, in declaration order, before throwing. Example: with
        // everything set except anonymous and reporter, set$0 is 1 and the message reads "Missing
        // required properties: anonymous reporter".
        StringBuilder missing = new StringBuilder();
        if (this.firstSeenUtc == null) {
          missing.append(" firstSeenUtc");
        }
        if (this.iocId == null) {
          missing.append(" iocId");
        }
        if (this.iocValue == null) {
          missing.append(" iocValue");
        }
        if (this.iocType == null) {
          missing.append(" iocType");
        }
        if (this.threatType == null) {
          missing.append(" threatType");
        }
        if (this.fkMalware == null) {
          missing.append(" fkMalware");
        }
        if (this.malwareAlias == null) {
          missing.append(" malwareAlias");
        }
        if (this.malwarePrintable == null) {
          missing.append(" malwarePrintable");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" confidenceLevel");
        }
        if (this.reference == null) {
          missing.append(" reference");
        }
        if (this.tags == null) {
          missing.append(" tags");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" anonymous");
        }
        if (this.reporter == null) {
          missing.append(" reporter");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // All checks have passed here, so only lastSeenUtc can reach the constructor as null.
      return new AutoValue_ThreatFoxRecord(
          this.firstSeenUtc,
          this.iocId,
          this.iocValue,
          this.iocType,
          this.threatType,
          this.fkMalware,
          this.malwareAlias,
          this.malwarePrintable,
          this.lastSeenUtc,
          this.confidenceLevel,
          this.reference,
          this.tags,
          this.anonymous,
          this.reporter);
    }
  }

}
