/*
 * Holds nine optional strings describing location, organisation, rdns, asn, category and os. None
 * is required, so the Builder's build() always succeeds and passes the values to the private
 * constructor. The first three accessors map to JSON keys with a source_ prefix (source_country,
 * source_country_code, source_city), while the rest keep their Java names. A rename on either side
 * must keep the annotation in step. equals and hashCode cover all nine fields in one fixed order.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_Metadata extends Metadata {

  private final @Nullable String country;

  private final @Nullable String countryCode;

  private final @Nullable String city;

  private final @Nullable String region;

  private final @Nullable String organization;

  private final @Nullable String rdns;

  /**
   * Kept as a String; nothing in this class parses it or checks its form. The same holds for rdns.
   */
  private final @Nullable String asn;

  private final @Nullable String category;

  private final @Nullable String os;

  /**
   * Private, so only code inside this class, in practice Builder.build(), creates instances. Every
   * argument may be null.
   */
  private AutoValue_Metadata(
      @Nullable String country,
      @Nullable String countryCode,
      @Nullable String city,
      @Nullable String region,
      @Nullable String organization,
      @Nullable String rdns,
      @Nullable String asn,
      @Nullable String category,
      @Nullable String os) {
    this.country = country;
    this.countryCode = countryCode;
    this.city = city;
    this.region = region;
    this.organization = organization;
    this.rdns = rdns;
    this.asn = asn;
    this.category = category;
    this.os = os;
  }

  /**
   * The Java name leaves out the source_ prefix used by the JSON key. countryCode and city follow
   * the same pattern.
   */
  @JsonProperty(value = "source_country")
  @Override
  public @Nullable String country() {
    return country;
  }

  @JsonProperty(value = "source_country_code")
  @Override
  public @Nullable String countryCode() {
    return countryCode;
  }

  @JsonProperty(value = "source_city")
  @Override
  public @Nullable String city() {
    return city;
  }

  @JsonProperty(value = "region")
  @Override
  public @Nullable String region() {
    return region;
  }

  @JsonProperty(value = "organization")
  @Override
  public @Nullable String organization() {
    return organization;
  }

  @JsonProperty(value = "rdns")
  @Override
  public @Nullable String rdns() {
    return rdns;
  }

  @JsonProperty(value = "asn")
  @Override
  public @Nullable String asn() {
    return asn;
  }

  @JsonProperty(value = "category")
  @Override
  public @Nullable String category() {
    return category;
  }

  @JsonProperty(value = "os")
  @Override
  public @Nullable String os() {
    return os;
  }

  @Override
  public String toString() {
    // Prints the Java names, not the JSON keys, and shows absent fields as null.
    return "Metadata{"
        + "country=" + country + ", "
        + "countryCode=" + countryCode + ", "
        + "city=" + city + ", "
        + "region=" + region + ", "
        + "organization=" + organization + ", "
        + "rdns=" + rdns + ", "
        + "asn=" + asn + ", "
        + "category=" + category + ", "
        + "os=" + os
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Metadata) {
      Metadata that = (Metadata) o;
      // Accepts any Metadata and reads it through its accessors. A field counts as equal when both
      // sides are null, or when String.equals holds.
      return (this.country == null ? that.country() == null : this.country.equals(that.country()))
          && (this.countryCode == null ? that.countryCode() == null : this.countryCode.equals(that.countryCode()))
          && (this.city == null ? that.city() == null : this.city.equals(that.city()))
          && (this.region == null ? that.region() == null : this.region.equals(that.region()))
          && (this.organization == null ? that.organization() == null : this.organization.equals(that.organization()))
          && (this.rdns == null ? that.rdns() == null : this.rdns.equals(that.rdns()))
          && (this.asn == null ? that.asn() == null : this.asn.equals(that.asn()))
          && (this.category == null ? that.category() == null : this.category.equals(that.category()))
          && (this.os == null ? that.os() == null : this.os.equals(that.os()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1; for each field, multiplies by 1000003 and XORs the field's hash, with null
    // adding 0. An all-null Metadata therefore hashes to 1000003 raised to the ninth power,
    // wrapped to int, which is the same for every instance built from an untouched Builder.
    int h = 1;
    h *= 1000003;
    h ^= (country == null) ? 0 : this.country.hashCode();
    h *= 1000003;
    h ^= (countryCode == null) ? 0 : this.countryCode.hashCode();
    h *= 1000003;
    h ^= (city == null) ? 0 : this.city.hashCode();
    h *= 1000003;
    h ^= (region == null) ? 0 : this.region.hashCode();
    h *= 1000003;
    h ^= (organization == null) ? 0 : this.organization.hashCode();
    h *= 1000003;
    h ^= (rdns == null) ? 0 : this.rdns.hashCode();
    h *= 1000003;
    h ^= (asn == null) ? 0 : this.asn.hashCode();
    h *= 1000003;
    h ^= (category == null) ? 0 : this.category.hashCode();
    h *= 1000003;
    h ^= (os == null) ? 0 : this.os.hashCode();
    return h;
  }

  /**
   * No field is required, so there is no bit tracking of which setters were called. Any setter may
   * be skipped or given null.
   */
  static final class Builder extends Metadata.Builder {
    private String country;
    private String countryCode;
    private String city;
    private String region;
    private String organization;
    private String rdns;
    private String asn;
    private String category;
    private String os;

    @Override
    public Metadata.Builder country(String country) {
      this.country = country;
      return this;
    }
    
    @Override
    public Metadata.Builder countryCode(String countryCode) {
      this.countryCode = countryCode;
      return this;
    }

    @Override
    public Metadata.Builder city(String city) {
      this.city = city;
      return this;
    }

    @Override
    public Metadata.Builder region(String region) {
      this.region = region;
      return this;
    }

    @Override
    public Metadata.Builder organization(String organization) {
      this.organization = organization;
      return this;
    }

    @Override
    public Metadata.Builder rdns(String rdns) {
      this.rdns = rdns;
      return this;
    }

    @Override
    public Metadata.Builder asn(String asn) {
      this.asn = asn;
      return this;
    }

    @Override
    public Metadata.Builder category(String category) {
      this.category = category;
      return this;
    }

    @Override
    public Metadata.Builder os(String os) {
      this.os = os;
      return this;
    }

    /**
     * Never throws. A Builder with no setters called yields a Metadata whose nine fields are all
     * null, and that value equals every other all-null Metadata.
     */
    @Override
    public Metadata build() {
      return new AutoValue_Metadata(
          this.country,
          this.countryCode,
          this.city,
          this.region,
          this.organization,
          this.rdns,
          this.asn,
          this.category,
          this.os);
    }
  }

}
