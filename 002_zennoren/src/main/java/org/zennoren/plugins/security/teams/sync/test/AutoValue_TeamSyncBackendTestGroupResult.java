/*
 * Holds one group of a team sync test as an immutable value, built through a nested builder that
 * refuses nulls and reports every unset property at once. The builder collects the six values, and
 * build checks them all before calling the private constructor, so an instance never holds a null.
 * Equality, hashing and the text form all cover the same six fields in the same order.
 */
package org.zennoren.plugins.security.teams.sync.test;

import java.util.List;

import javax.annotation.Nullable;

final class AutoValue_TeamSyncBackendTestGroupResult extends TeamSyncBackendTestGroupResult {

  private final String id;

  private final String name;

  private final String title;

  private final String description;

  private final long membersTotal;

  private final List<String> membersExcerpt;

  /**
   * Private, so the builder's build is the only way in, and build has already ruled out nulls for
   * all reference fields.
   */
  private AutoValue_TeamSyncBackendTestGroupResult(
      String id,
      String name,
      String title,
      String description,
      long membersTotal,
      List<String> membersExcerpt) {
    this.id = id;
    this.name = name;
    this.title = title;
    this.description = description;
    this.membersTotal = membersTotal;
    this.membersExcerpt = membersExcerpt;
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
  public String title() {
    return title;
  }

  @Override
  public String description() {
    return description;
  }

  @Override
  public long membersTotal() {
    return membersTotal;
  }

  @Override
  public List<String> membersExcerpt() {
    return membersExcerpt;
  }

  @Override
  public String toString() {
    return "TeamSyncBackendTestGroupResult{"
        + "id=" + id + ", "
        + "name=" + name + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "membersTotal=" + membersTotal + ", "
        + "membersExcerpt=" + membersExcerpt
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any TeamSyncBackendTestGroupResult, not only this class, and reads the other side
    // through its accessors. membersTotal is compared with == as a primitive and the rest with
    // equals, so an excerpt matches another list with the same elements in the same order.
    if (o instanceof TeamSyncBackendTestGroupResult) {
      TeamSyncBackendTestGroupResult that = (TeamSyncBackendTestGroupResult) o;
      return this.id.equals(that.id())
          && this.name.equals(that.name())
          && this.title.equals(that.title())
          && this.description.equals(that.description())
          && this.membersTotal == that.membersTotal()
          && this.membersExcerpt.equals(that.membersExcerpt());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field's hash is folded in by multiplying the running value and then XOR-ing the hash
    // in, so field order changes the result; equal objects get equal hashes because the same
    // fields feed equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    h$ *= 1000003;
    // The long is folded into an int by XOR-ing its high half into its low half: for membersTotal
    // 2^32 + 5 the high half is 1, and the low 32 bits of the XOR are 5 ^ 1 = 4.
    h$ ^= (int) ((membersTotal >>> 32) ^ membersTotal);
    h$ *= 1000003;
    h$ ^= membersExcerpt.hashCode();
    return h$;
  }

  static final class Builder extends TeamSyncBackendTestGroupResult.Builder {
    private @Nullable String id;
    private @Nullable String name;
    private @Nullable String title;
    private @Nullable String description;
    private long membersTotal;
    private @Nullable List<String> membersExcerpt;
    /**
     * membersTotal is a primitive and cannot be null, so bit 1 of this byte records that its
     * setter ran; zero is a valid count and could not mark an unset value.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public TeamSyncBackendTestGroupResult.Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public TeamSyncBackendTestGroupResult.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public TeamSyncBackendTestGroupResult.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public TeamSyncBackendTestGroupResult.Builder description(String description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }
    @Override
    public TeamSyncBackendTestGroupResult.Builder membersTotal(long membersTotal) {
      this.membersTotal = membersTotal;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public TeamSyncBackendTestGroupResult.Builder membersExcerpt(List<String> membersExcerpt) {
      if (membersExcerpt == null) {
        throw new NullPointerException("Null membersExcerpt");
      }
      this.membersExcerpt = membersExcerpt;
      return this;
    }
    @Override
    public TeamSyncBackendTestGroupResult build() {
      // build fails unless every reference field is non-null and the membersTotal bit is set. The
      // message names each missing property, for example "Missing required properties: title
      // membersTotal" when only those two were left out.
      if (set$0 != 1
          || this.id == null
          || this.name == null
          || this.title == null
          || this.description == null
          || this.membersExcerpt == null) {
        StringBuilder missing = new StringBuilder();
        if (this.id == null) {
          missing.append(" id");
        }
        if (this.name == null) {
          missing.append(" name");
        }
        if (this.title == null) {
          missing.append(" title");
        }
        if (this.description == null) {
          missing.append(" description");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" membersTotal");
        }
        if (this.membersExcerpt == null) {
          missing.append(" membersExcerpt");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_TeamSyncBackendTestGroupResult(
          this.id,
          this.name,
          this.title,
          this.description,
          this.membersTotal,
          this.membersExcerpt);
    }
  }
}
