/*
 * Holds one immutable link from an asset to an investigation, with an optional id and an optional
 * owning event definition id, mapped to JSON and MongoDB through the accessor annotations. The
 * nested Builder requires assetId and investigationId and leaves the other two optional;
 * toBuilder() copies an instance back for edits. equals and hashCode use all four fields and
 * handle null for the two optional ones.
 */
package org.zennoren.plugins.securityapp.asset.processor.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_RiskThresholdInvestigation extends RiskThresholdInvestigation {

  /**
   * Null until the link has an id.
   */
  private final @Nullable String id;

  private final String assetId;

  private final String investigationId;

  /**
   * May be null; equals and hashCode then compare and hash it as an ordinary value.
   */
  private final @Nullable String ownerEventDefinitionId;

  private AutoValue_RiskThresholdInvestigation(
      @Nullable String id,
      String assetId,
      String investigationId,
      @Nullable String ownerEventDefinitionId) {
    this.id = id;
    this.assetId = assetId;
    this.investigationId = investigationId;
    this.ownerEventDefinitionId = ownerEventDefinitionId;
  }

  @JsonProperty("id")
  @Nullable
  @Id
  @ObjectId
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("asset_id")
  @Override
  public String assetId() {
    return assetId;
  }

  @JsonProperty("investigation_id")
  @Override
  public String investigationId() {
    return investigationId;
  }

  // Event definition owning this link; deletes only remove links with a matching owner.
  @JsonProperty("owner_event_definition_id")
  @Nullable
  @Override
  public String ownerEventDefinitionId() {
    return ownerEventDefinitionId;
  }

  @Override
  public String toString() {
    return "RiskThresholdInvestigation{"
        + "id=" + id + ", "
        + "assetId=" + assetId + ", "
        + "investigationId=" + investigationId + ", "
        + "ownerEventDefinitionId=" + ownerEventDefinitionId
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RiskThresholdInvestigation) {
      RiskThresholdInvestigation that = (RiskThresholdInvestigation) o;
      // Only id and ownerEventDefinitionId need the null-aware form, because build() guarantees
      // that assetId and investigationId are non-null.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.assetId.equals(that.assetId())
          && this.investigationId.equals(that.investigationId())
          && (this.ownerEventDefinitionId == null ? that.ownerEventDefinitionId() == null : this.ownerEventDefinitionId.equals(that.ownerEventDefinitionId()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same scheme as the other value types: multiply by 1000003, then XOR each field hash in
    // declaration order. A null id or owner contributes 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= assetId.hashCode();
    h$ *= 1000003;
    h$ ^= investigationId.hashCode();
    h$ *= 1000003;
    h$ ^= (ownerEventDefinitionId == null) ? 0 : ownerEventDefinitionId.hashCode();
    return h$;
  }

  @Override
  public RiskThresholdInvestigation.Builder toBuilder() {
    return new AutoValue_RiskThresholdInvestigation.Builder(this);
  }

  /**
   * There are no primitive fields, so null alone marks a required value as unset and no set-bit
   * mask is needed.
   */
  static final class Builder extends RiskThresholdInvestigation.Builder {
    private String id;
    private @org.jspecify.annotations.Nullable String assetId;
    private @org.jspecify.annotations.Nullable String investigationId;
    private String ownerEventDefinitionId;
    Builder() {
    }
    /**
     * The source passed build(), so assetId and investigationId are already non-null and build()
     * can succeed at once.
     */
    Builder(RiskThresholdInvestigation source) {
      this.id = source.id();
      this.assetId = source.assetId();
      this.investigationId = source.investigationId();
      this.ownerEventDefinitionId = source.ownerEventDefinitionId();
    }
    @Override
    public RiskThresholdInvestigation.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public RiskThresholdInvestigation.Builder assetId(String assetId) {
      if (assetId == null) {
        throw new NullPointerException("Null assetId");
      }
      this.assetId = assetId;
      return this;
    }
    @Override
    public RiskThresholdInvestigation.Builder investigationId(String investigationId) {
      if (investigationId == null) {
        throw new NullPointerException("Null investigationId");
      }
      this.investigationId = investigationId;
      return this;
    }
    @Override
    public RiskThresholdInvestigation.Builder ownerEventDefinitionId(@Nullable String ownerEventDefinitionId) {
      this.ownerEventDefinitionId = ownerEventDefinitionId;
      return this;
    }
    @Override
    public RiskThresholdInvestigation build() {
      // Example: a builder with assetId set but no investigationId throws "Missing required
      // properties: investigationId".
      if (this.assetId == null
          || this.investigationId == null) {
        StringBuilder missing = new StringBuilder();
        if (this.assetId == null) {
          missing.append(" assetId");
        }
        if (this.investigationId == null) {
          missing.append(" investigationId");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_RiskThresholdInvestigation(
          this.id,
          this.assetId,
          this.investigationId,
          this.ownerEventDefinitionId);
    }
  }

}
