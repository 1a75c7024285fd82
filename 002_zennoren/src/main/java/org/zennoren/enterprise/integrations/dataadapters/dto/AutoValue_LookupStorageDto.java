/*
 * Holds one stored lookup entry as an immutable value whose key, data and update time can never be
 * null. Each builder setter throws NullPointerException on null, and build refuses to run while
 * any property is still unset. Equality and hashing cover all three values.
 */
package org.zennoren.enterprise.integrations.dataadapters.dto;

import org.joda.time.DateTime;

final class AutoValue_LookupStorageDto extends LookupStorageDto {

  private final String key;

  private final Object data;

  private final DateTime updatedAt;

  private AutoValue_LookupStorageDto(
      String key,
      Object data,
      DateTime updatedAt) {
    this.key = key;
    this.data = data;
    this.updatedAt = updatedAt;
  }

  @Override
  public String key() {
    return key;
  }

  @Override
  public Object data() {
    return data;
  }

  @Override
  public DateTime updatedAt() {
    return updatedAt;
  }

  @Override
  public String toString() {
    return "LookupStorageDto{"
        + "key=" + key + ", "
        + "data=" + data + ", "
        + "updatedAt=" + updatedAt
        + "}";
  }

  /**
   * Any LookupStorageDto can be equal to this one. Whether two entries match also depends on how
   * the data object implements equals; for example, two maps with the same entries compare equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LookupStorageDto) {
      LookupStorageDto that = (LookupStorageDto) o;
      return this.key.equals(that.key())
          && this.data.equals(that.data())
          && this.updatedAt.equals(that.updatedAt());
    }
    return false;
  }

  /**
   * Folds the three hash codes by multiplying the running value by 1000003 and XOR-ing in the next
   * code. Int overflow simply wraps, and equal values still give equal results.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= key.hashCode();
    h$ *= 1000003;
    h$ ^= data.hashCode();
    h$ *= 1000003;
    h$ ^= updatedAt.hashCode();
    return h$;
  }

  static final class Builder extends LookupStorageDto.Builder {
    private String key;
    private Object data;
    private DateTime updatedAt;
    Builder() {
    }
    @Override
    public LookupStorageDto.Builder key(String key) {
      if (key == null) {
        throw new NullPointerException("Null key");
      }
      this.key = key;
      return this;
    }
    @Override
    public LookupStorageDto.Builder data(Object data) {
      if (data == null) {
        throw new NullPointerException("Null data");
      }
      this.data = data;
      return this;
    }
    @Override
    public LookupStorageDto.Builder updatedAt(DateTime updatedAt) {
      if (updatedAt == null) {
        throw new NullPointerException("Null updatedAt");
      }
      this.updatedAt = updatedAt;
      return this;
    }
    /**
     * Names every missing property in a single message, in key, data, updatedAt order: a builder
     * given only a key fails with Missing required properties: data updatedAt.
     */
    @Override
    public LookupStorageDto build() {
      if (this.key == null
          || this.data == null
          || this.updatedAt == null) {
        StringBuilder missing = new StringBuilder();
        if (this.key == null) {
          missing.append(" key");
        }
        if (this.data == null) {
          missing.append(" data");
        }
        if (this.updatedAt == null) {
          missing.append(" updatedAt");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_LookupStorageDto(
          this.key,
          this.data,
          this.updatedAt);
    }
  }

}
