/*
 * Immutable value for one LDAP group: an id, a name, a description, the list of member values and
 * the entry it came from. Instances exist only through the nested Builder, whose build() rejects a
 * missing property. Setters reject nulls, and members is copied into an ImmutableList. equals and
 * hashCode cover all five properties, the source entry included.
 */
package org.zennoren.plugins.security.teams.sync.ldap;

import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.security.authservice.ldap.LDAPEntry;

final class AutoValue_LDAPGroup extends LDAPGroup {
  /**
   * All five fields are final and non-null once build() succeeds.
   */
  private final String id;

  private final String name;

  private final String description;

  /**
   * Holds the list as the builder stored it; callers cannot add to or remove from it.
   */
  private final ImmutableList<String> members;

  private final LDAPEntry entry;

  /**
   * Private; Builder.build() is the only caller, after its completeness check.
   */
  private AutoValue_LDAPGroup(
      String id,
      String name,
      String description,
      ImmutableList<String> members,
      LDAPEntry entry) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.members = members;
    this.entry = entry;
  }

  @Override
  public String id() {
    return id;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String description() {
    return description;
  }

  @Override
  public ImmutableList<String> members() {
    return members;
  }

  @Override
  public LDAPEntry entry() {
    return entry;
  }

  /**
   * Includes the whole members list and the entry, so output grows with the size of the group.
   */
  @Override
  public String toString() {
    return "LDAPGroup{"
        + "id=" + id + ", "
        + "name=" + name + ", "
        + "description=" + description + ", "
        + "members=" + members + ", "
        + "entry=" + entry
        + "}";
  }

  /**
   * Two groups are equal only if all five properties match, so the same id with a different member
   * list counts as a different group.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any LDAPGroup can match, and its properties are read through accessors; null fails
    // instanceof and yields false.
    if (o instanceof LDAPGroup) {
      LDAPGroup that = (LDAPGroup) o;
      // members is compared as a list, so order and repeats matter: [a, b] and [b, a] differ.
      return this.id.equals(that.id())
          && this.name.equals(that.name())
          && this.description.equals(that.description())
          && this.members.equals(that.members())
          && this.entry.equals(that.entry());
    }
    return false;
  }

  /**
   * Mixes the same five properties as equals, each multiplied by 1000003 and XORed in, in
   * declaration order.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    h$ *= 1000003;
    h$ ^= members.hashCode();
    h$ *= 1000003;
    h$ ^= entry.hashCode();
    return h$;
  }

  /**
   * Mutable and single-use per thread; setters return this builder for chaining.
   */
  static final class Builder extends LDAPGroup.Builder {
    private @Nullable String id;
    private @Nullable String name;
    private @Nullable String description;
    /**
     * Stays null until members() is called, so an empty list must still be set explicitly.
     */
    private @Nullable ImmutableList<String> members;
    private @Nullable LDAPEntry entry;
    Builder() {
    }
    /**
     * Null arguments throw NullPointerException here, naming the property, for example "Null id".
     */
    @Override
    public LDAPGroup.Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public LDAPGroup.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public LDAPGroup.Builder description(String description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }
    /**
     * Has no explicit null check; Guava's ImmutableList.copyOf throws NullPointerException for a
     * null list or a null element instead.
     */
    @Override
    public LDAPGroup.Builder members(List<String> members) {
      // Held as an ImmutableList, so later changes to the caller's list do not reach the group.
      this.members = ImmutableList.copyOf(members);
      return this;
    }
    @Override
    public LDAPGroup.Builder entry(LDAPEntry entry) {
      if (entry == null) {
        throw new NullPointerException("Null entry");
      }
      this.entry = entry;
      return this;
    }
    /**
     * Checks that all five properties are set before creating the group.
     */
    @Override
    public LDAPGroup build() {
      // Any one missing property sends control into the error branch.
      if (this.id == null
          || this.name == null
          || this.description == null
          || this.members == null
          || this.entry == null) {
        StringBuilder missing = new StringBuilder();
        if (this.id == null) {
          missing.append(" id");
        }
        if (this.name == null) {
          missing.append(" name");
        }
        if (this.description == null) {
          missing.append(" description");
        }
        if (this.members == null) {
          missing.append(" members");
        }
        if (this.entry == null) {
          missing.append(" entry");
        }
        // Lists every missing property at once, for example "Missing required properties:
        // description entry".
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Arguments follow the constructor's order of id, name, description, members and entry.
      return new AutoValue_LDAPGroup(
          this.id,
          this.name,
          this.description,
          this.members,
          this.entry);
    }
  }
}
