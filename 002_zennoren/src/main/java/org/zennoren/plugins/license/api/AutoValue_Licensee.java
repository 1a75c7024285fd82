/*
 * Immutable licensee value with company, name and email, all three required. The constructor
 * throws a NullPointerException naming the first null field, which lets equals and hashCode call
 * methods on the fields without null checks.
 */
package org.zennoren.plugins.license.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_Licensee extends Licensee {

  private final String company;

  private final String name;

  private final String email;

  AutoValue_Licensee(
      String company,
      String name,
      String email) {
    if (company == null) {
      throw new NullPointerException("Null company");
    }
    this.company = company;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (email == null) {
      throw new NullPointerException("Null email");
    }
    this.email = email;
  }

  @JsonProperty(Licensee.FIELD_COMPANY)
  @Override
  public String company() {
    return company;
  }

  @JsonProperty(Licensee.FIELD_NAME)
  @Override
  public String name() {
    return name;
  }

  @JsonProperty(Licensee.FIELD_EMAIL)
  @Override
  public String email() {
    return email;
  }

  @Override
  public String toString() {
    return "Licensee{"
        + "company=" + company + ", "
        + "name=" + name + ", "
        + "email=" + email
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Matches any Licensee through its accessors, so an instance of another Licensee class with
    // the same three strings is equal.
    if (o instanceof Licensee) {
      Licensee that = (Licensee) o;
      return this.company.equals(that.company())
          && this.name.equals(that.name())
          && this.email.equals(that.email());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Combines the three string hashes in declared order, multiplying by 1000003 between them so
    // that the field order affects the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= company.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= email.hashCode();
    return h$;
  }

}
