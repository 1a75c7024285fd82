/*
 * Holds one asset record as an immutable value of ten fields, five of which (originalId, name,
 * revision, revisionDate, details) can never be null, and ties each accessor to a JSON/Mongo
 * property name such as "orig_id" or "rev". Values come only from the nested Builder's build(),
 * which checks the required fields, or from toBuilder(), which loads an existing value into a
 * fresh Builder so a few fields can be changed and a new value built. equals and hashCode both
 * cover all ten fields in the same order, treating two null optional fields as equal.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_AssetDto extends AssetDto {

  /**
   * May be null, as when DBAssetHistoryService clears it before storing a revision copy.
   */
  @Nullable
  private final String id;

  private final String originalId;

  private final String name;

  private final Integer revision;

  private final DateTime revisionDate;

  @Nullable
  private final String dn;

  @Nullable
  private final List<String> category;

  @Nullable
  private final Integer priority;

  @Nullable
  private final String importedFrom;

  private final AssetDetails details;

  /**
   * Makes no null checks itself; its only caller is Builder.build(), which has already rejected
   * missing required fields.
   */
  private AutoValue_AssetDto(
      @Nullable String id,
      String originalId,
      String name,
      Integer revision,
      DateTime revisionDate,
      @Nullable String dn,
      @Nullable List<String> category,
      @Nullable Integer priority,
      @Nullable String importedFrom,
      AssetDetails details) {
    this.id = id;
    this.originalId = originalId;
    this.name = name;
    this.revision = revision;
    this.revisionDate = revisionDate;
    this.dn = dn;
    this.category = category;
    this.priority = priority;
    this.importedFrom = importedFrom;
    this.details = details;
  }

  @JsonProperty("id")
  @Nullable
  @Id
  @ObjectId
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("orig_id")
  @Override
  public String originalId() {
    return originalId;
  }

  @JsonProperty("name")
  @Override
  public String name() {
    return name;
  }

  /**
   * DBAssetService.updateValuesAndPostEvent writes this as the caller's rev plus one on every
   * field update.
   */
  @JsonProperty("rev")
  @Override
  public Integer revision() {
    return revision;
  }

  @JsonProperty("rev_date")
  @Override
  public DateTime revisionDate() {
    return revisionDate;
  }

  @JsonProperty("dn")
  @Nullable
  @Override
  public String dn() {
    return dn;
  }

  @JsonProperty("category")
  @Nullable
  @Override
  public List<String> category() {
    return category;
  }

  @JsonProperty("priority")
  @Nullable
  @Override
  public Integer priority() {
    return priority;
  }

  @JsonProperty("imported_from")
  @Nullable
  @Override
  public String importedFrom() {
    return importedFrom;
  }

  @JsonProperty("details")
  @Override
  public AssetDetails details() {
    return details;
  }

  @Override
  public String toString() {
    // Prints every field, nulls as "null", with details rendered through its own toString.
    return "AssetDto{"
        + "id=" + id + ", "
        + "originalId=" + originalId + ", "
        + "name=" + name + ", "
        + "revision=" + revision + ", "
        + "revisionDate=" + revisionDate + ", "
        + "dn=" + dn + ", "
        + "category=" + category + ", "
        + "priority=" + priority + ", "
        + "importedFrom=" + importedFrom + ", "
        + "details=" + details
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any AssetDto, not just this class, and reads the other side through its accessors.
    // Required fields are compared with a plain equals because build() never lets them be null;
    // the four optional ones and id use a null-safe check.
    if (o instanceof AssetDto) {
      AssetDto that = (AssetDto) o;
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.originalId.equals(that.originalId())
          && this.name.equals(that.name())
          && this.revision.equals(that.revision())
          && this.revisionDate.equals(that.revisionDate())
          && (this.dn == null ? that.dn() == null : this.dn.equals(that.dn()))
          && (this.category == null ? that.category() == null : this.category.equals(that.category()))
          && (this.priority == null ? that.priority() == null : this.priority.equals(that.priority()))
          && (this.importedFrom == null ? that.importedFrom() == null : this.importedFrom.equals(that.importedFrom()))
          && this.details.equals(that.details());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field multiplies by 1000003 and XORs in the field's hash, in the
    // same field order as equals. A null optional contributes 0, so after the first step a null id
    // leaves h at 1000003.
    int h = 1;
    h *= 1000003;
    h ^= (id == null) ? 0 : id.hashCode();
    h *= 1000003;
    h ^= originalId.hashCode();
    h *= 1000003;
    h ^= name.hashCode();
    h *= 1000003;
    h ^= revision.hashCode();
    h *= 1000003;
    h ^= revisionDate.hashCode();
    h *= 1000003;
    h ^= (dn == null) ? 0 : dn.hashCode();
    h *= 1000003;
    h ^= (category == null) ? 0 : category.hashCode();
    h *= 1000003;
    h ^= (priority == null) ? 0 : priority.hashCode();
    h *= 1000003;
    h ^= (importedFrom == null) ? 0 : importedFrom.hashCode();
    h *= 1000003;
    h ^= details.hashCode();
    return h;
  }

  @Override
  public AssetDto.Builder toBuilder() {
    // DBAssetHistoryService relies on this to copy a live asset and clear only its id.
    return new AutoValue_AssetDto.Builder(this);
  }

  /**
   * Setters for required fields throw NullPointerException at once on null; setters for optional
   * fields accept null; build() reports required fields that were never set.
   */
  static final class Builder extends AssetDto.Builder {
    private String id;
    private String originalId;
    private String name;
    private Integer revision;
    private DateTime revisionDate;
    private String dn;
    private List<String> category;
    private Integer priority;
    private String importedFrom;
    private AssetDetails details;
    /**
     * Starts with every field null, so each of the five required setters must be called before
     * build().
     */
    Builder() {
    }
    /**
     * Loads all ten values from the source's accessors, so a following build() with no setter
     * calls gives an equal value.
     */
    private Builder(AssetDto source) {
      this.id = source.id();
      this.originalId = source.originalId();
      this.name = source.name();
      this.revision = source.revision();
      this.revisionDate = source.revisionDate();
      this.dn = source.dn();
      this.category = source.category();
      this.priority = source.priority();
      this.importedFrom = source.importedFrom();
      this.details = source.details();
    }
    @Override
    public AssetDto.Builder id(@Nullable String id) {
      this.id = id;
      return this;
    }
    /**
     * Rejects null here with NullPointerException, while a field never set is only caught by
     * build() with IllegalStateException.
     */
    @Override
    public AssetDto.Builder originalId(String originalId) {
      if (originalId == null) {
        throw new NullPointerException("Null originalId");
      }
      this.originalId = originalId;
      return this;
    }
    @Override
    public AssetDto.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public AssetDto.Builder revision(Integer revision) {
      if (revision == null) {
        throw new NullPointerException("Null revision");
      }
      this.revision = revision;
      return this;
    }
    @Override
    public AssetDto.Builder revisionDate(DateTime revisionDate) {
      if (revisionDate == null) {
        throw new NullPointerException("Null revisionDate");
      }
      this.revisionDate = revisionDate;
      return this;
    }
    @Override
    public AssetDto.Builder dn(@Nullable String dn) {
      this.dn = dn;
      return this;
    }
    @Override
    public AssetDto.Builder category(@Nullable List<String> category) {
      this.category = category;
      return this;
    }
    @Override
    public AssetDto.Builder priority(@Nullable Integer priority) {
      this.priority = priority;
      return this;
    }
    @Override
    public AssetDto.Builder importedFrom(@Nullable String importedFrom) {
      this.importedFrom = importedFrom;
      return this;
    }
    @Override
    public AssetDto.Builder details(AssetDetails details) {
      if (details == null) {
        throw new NullPointerException("Null details");
      }
      this.details = details;
      return this;
    }
    @Override
    public AssetDto build() {
      // Gathers the name of each missing required field, each preceded by a space: with name and
      // details unset the message is "Missing required properties: name details".
      if (this.originalId == null
          || this.name == null
          || this.revision == null
          || this.revisionDate == null
          || this.details == null) {
        StringBuilder missing = new StringBuilder();
        if (this.originalId == null) {
          missing.append(" originalId");
        }
        if (this.name == null) {
          missing.append(" name");
        }
        if (this.revision == null) {
          missing.append(" revision");
        }
        if (this.revisionDate == null) {
          missing.append(" revisionDate");
        }
        if (this.details == null) {
          missing.append(" details");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AssetDto(
          this.id,
          this.originalId,
          this.name,
          this.revision,
          this.revisionDate,
          this.dn,
          this.category,
          this.priority,
          this.importedFrom,
          this.details);
    }
  }

}
