/*
 * Holds an immutable value with a required found flag, five optional strings, a list of Tag and a
 * list of String, three optional Boolean flags, and nested Metadata and RawData values. The
 * Builder collects values, and build() passes all thirteen to the private constructor, failing
 * only when found was never set. Accessor annotations give Jackson keys such as first_seen,
 * last_seen, vpn_service and raw_data. equals and hashCode go over all thirteen fields in one
 * fixed order, treating two nulls as equal.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

final class AutoValue_InternetScannerIntelligence extends InternetScannerIntelligence {

  private final boolean found;

  private final @Nullable String classification;

  private final @Nullable String firstSeen;

  private final @Nullable String lastSeen;

  private final @Nullable String actor;

  /**
   * The list references are kept exactly as passed to the Builder. equals and hashCode read the
   * lists' contents at the time they run, so any later change made through those references shows
   * up here.
   */
  private final @Nullable List<Tag> tags;

  /**
   * Boxed so that null can mean the value was never given. The Builder setters take a primitive,
   * so they can only store true or false; this applies to vpn and tor as well.
   */
  private final @Nullable Boolean spoofable;

  private final @Nullable List<String> cves;

  private final @Nullable Boolean vpn;

  private final @Nullable String vpnService;

  private final @Nullable Boolean tor;

  private final @Nullable Metadata metadata;

  private final @Nullable RawData rawData;

  /**
   * Private, so instances come only from code in this class, in practice Builder.build(). Every
   * field except found may be null.
   */
  private AutoValue_InternetScannerIntelligence(
      boolean found,
      @Nullable String classification,
      @Nullable String firstSeen,
      @Nullable String lastSeen,
      @Nullable String actor,
      @Nullable List<Tag> tags,
      @Nullable Boolean spoofable,
      @Nullable List<String> cves,
      @Nullable Boolean vpn,
      @Nullable String vpnService,
      @Nullable Boolean tor,
      @Nullable Metadata metadata,
      @Nullable RawData rawData) {
    this.found = found;
    this.classification = classification;
    this.firstSeen = firstSeen;
    this.lastSeen = lastSeen;
    this.actor = actor;
    this.tags = tags;
    this.spoofable = spoofable;
    this.cves = cves;
    this.vpn = vpn;
    this.vpnService = vpnService;
    this.tor = tor;
    this.metadata = metadata;
    this.rawData = rawData;
  }

  @JsonProperty(value = "found")
  @Override
  public boolean found() {
    return found;
  }

  @JsonProperty(value = "classification")
  @Override
  public @Nullable String classification() {
    return classification;
  }

  @JsonProperty(value = "first_seen")
  @Override
  public @Nullable String firstSeen() {
    return firstSeen;
  }

  @JsonProperty(value = "last_seen")
  @Override
  public @Nullable String lastSeen() {
    return lastSeen;
  }

  @JsonProperty(value = "actor")
  @Override
  public @Nullable String actor() {
    return actor;
  }

  @JsonProperty(value = "tags")
  @Override
  public @Nullable List<Tag> tags() {
    return tags;
  }

  @JsonProperty(value = "spoofable")
  @Override
  public @Nullable Boolean spoofable() {
    return spoofable;
  }

  @JsonProperty(value = "cves")
  @Override
  public @Nullable List<String> cves() {
    return cves;
  }

  @JsonProperty(value = "vpn")
  @Override
  public @Nullable Boolean vpn() {
    return vpn;
  }

  @JsonProperty(value = "vpn_service")
  @Override
  public @Nullable String vpnService() {
    return vpnService;
  }

  @JsonProperty(value = "tor")
  @Override
  public @Nullable Boolean tor() {
    return tor;
  }

  @JsonProperty(value = "metadata")
  @Override
  public @Nullable Metadata metadata() {
    return metadata;
  }

  /**
   * As with first_seen and vpn_service, this key differs from the Java name.
   */
  @JsonProperty(value = "raw_data")
  @Override
  public @Nullable RawData rawData() {
    return rawData;
  }

  @Override
  public String toString() {
    return "InternetScannerIntelligence{"
        + "found=" + found + ", "
        + "classification=" + classification + ", "
        + "firstSeen=" + firstSeen + ", "
        + "lastSeen=" + lastSeen + ", "
        + "actor=" + actor + ", "
        + "tags=" + tags + ", "
        + "spoofable=" + spoofable + ", "
        + "cves=" + cves + ", "
        + "vpn=" + vpn + ", "
        + "vpnService=" + vpnService + ", "
        + "tor=" + tor + ", "
        + "metadata=" + metadata + ", "
        + "rawData=" + rawData
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof InternetScannerIntelligence) {
      InternetScannerIntelligence that = (InternetScannerIntelligence) o;
      // Compares against any InternetScannerIntelligence through its accessors. Lists compare
      // element by element in order under List.equals, so the same tags in a different order are
      // not equal. Boolean flags compare by value, and null matches only null.
      return this.found == that.found()
          && (this.classification == null ? that.classification() == null : this.classification.equals(that.classification()))
          && (this.firstSeen == null ? that.firstSeen() == null : this.firstSeen.equals(that.firstSeen()))
          && (this.lastSeen == null ? that.lastSeen() == null : this.lastSeen.equals(that.lastSeen()))
          && (this.actor == null ? that.actor() == null : this.actor.equals(that.actor()))
          && (this.tags == null ? that.tags() == null : this.tags.equals(that.tags()))
          && (this.spoofable == null ? that.spoofable() == null : this.spoofable.equals(that.spoofable()))
          && (this.cves == null ? that.cves() == null : this.cves.equals(that.cves()))
          && (this.vpn == null ? that.vpn() == null : this.vpn.equals(that.vpn()))
          && (this.vpnService == null ? that.vpnService() == null : this.vpnService.equals(that.vpnService()))
          && (this.tor == null ? that.tor() == null : this.tor.equals(that.tor()))
          && (this.metadata == null ? that.metadata() == null : this.metadata.equals(that.metadata()))
          && (this.rawData == null ? that.rawData() == null : this.rawData.equals(that.rawData()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // h starts at 1 and, for each field in equals order, becomes h * 1000003 XOR the field's hash,
    // with int wrap-around. A null Boolean adds 0 while Boolean.FALSE adds 1237, so a flag that
    // was never set hashes differently from one set to false, as equals also requires.
    int h = 1;
    h *= 1000003;
    h ^= this.found ? 1231 : 1237;
    h *= 1000003;
    h ^= (classification == null) ? 0 : this.classification.hashCode();
    h *= 1000003;
    h ^= (firstSeen == null) ? 0 : this.firstSeen.hashCode();
    h *= 1000003;
    h ^= (lastSeen == null) ? 0 : this.lastSeen.hashCode();
    h *= 1000003;
    h ^= (actor == null) ? 0 : this.actor.hashCode();
    h *= 1000003;
    h ^= (tags == null) ? 0 : this.tags.hashCode();
    h *= 1000003;
    h ^= (spoofable == null) ? 0 : this.spoofable.hashCode();
    h *= 1000003;
    h ^= (cves == null) ? 0 : this.cves.hashCode();
    h *= 1000003;
    h ^= (vpn == null) ? 0 : this.vpn.hashCode();
    h *= 1000003;
    h ^= (vpnService == null) ? 0 : this.vpnService.hashCode();
    h *= 1000003;
    h ^= (tor == null) ? 0 : this.tor.hashCode();
    h *= 1000003;
    h ^= (metadata == null) ? 0 : this.metadata.hashCode();
    h *= 1000003;
    h ^= (rawData == null) ? 0 : this.rawData.hashCode();
    return h;
  }

  /**
   * Setters overwrite earlier values and return this for chaining. Any field except found may be
   * left unset and will be null in the built value.
   */
  static final class Builder extends InternetScannerIntelligence.Builder {
    private boolean found;
    private String classification;
    private String firstSeen;
    private String lastSeen;
    private String actor;
    private List<Tag> tags;
    private Boolean spoofable;
    private List<String> cves;
    private Boolean vpn;
    private String vpnService;
    private Boolean tor;
    private Metadata metadata;
    private RawData rawData;
    /**
     * Bit 1 is set once found(...) has been called. This is the only way build() can tell that the
     * required primitive was supplied.
     */
    private byte set$0;
    
    @Override
    public InternetScannerIntelligence.Builder found(boolean found) {
      this.found = found;
      set$0 |= 1;
      return this;
    }
    
    @Override
    public InternetScannerIntelligence.Builder classification(String classification) {
      this.classification = classification;
      return this;
    }
    
    @Override
    public InternetScannerIntelligence.Builder firstSeen(String firstSeen) {
      this.firstSeen = firstSeen;
      return this;
    }
    
    @Override
    public InternetScannerIntelligence.Builder lastSeen(String lastSeen) {
      this.lastSeen = lastSeen;
      return this;
    }
    
    @Override
    public InternetScannerIntelligence.Builder actor(String actor) {
      this.actor = actor;
      return this;
    }
    
    /**
     * Stores the caller's list reference as given, and null is accepted. The same applies to cves.
     */
    @Override
    public InternetScannerIntelligence.Builder tags(List<Tag> tags) {
      this.tags = tags;
      return this;
    }
    
    /**
     * Autoboxes the primitive, so this setter can never store null. Leaving it uncalled is the
     * only way to end up with null; vpn and tor behave the same way.
     */
    @Override
    public InternetScannerIntelligence.Builder spoofable(boolean spoofable) {
      this.spoofable = spoofable;
      return this;
    }
    
    @Override
    public InternetScannerIntelligence.Builder cves(List<String> cves) {
      this.cves = cves;
      return this;
    }
    
    @Override
    public InternetScannerIntelligence.Builder vpn(boolean vpn) {
      this.vpn = vpn;
      return this;
    }
    
    @Override
    public InternetScannerIntelligence.Builder vpnService(String vpnService) {
      this.vpnService = vpnService;
      return this;
    }
    
    @Override
    public InternetScannerIntelligence.Builder tor(boolean tor) {
      this.tor = tor;
      return this;
    }
    
    @Override
    public InternetScannerIntelligence.Builder metadata(Metadata metadata) {
      this.metadata = metadata;
      return this;
    }
    
    @Override
    public InternetScannerIntelligence.Builder rawData(RawData rawData) {
      this.rawData = rawData;
      return this;
    }

    @Override
    public InternetScannerIntelligence build() {
      // Fails only when found was never called, with the message "Missing required properties:
      // found". Every other field passes through as is, null included.
      if (set$0 != 1) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" found");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_InternetScannerIntelligence(
          this.found,
          this.classification,
          this.firstSeen,
          this.lastSeen,
          this.actor,
          this.tags,
          this.spoofable,
          this.cves,
          this.vpn,
          this.vpnService,
          this.tor,
          this.metadata,
          this.rawData);
    }
  }

}
