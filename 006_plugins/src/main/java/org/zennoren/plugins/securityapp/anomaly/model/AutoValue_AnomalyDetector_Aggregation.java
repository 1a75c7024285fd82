package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_AnomalyDetector_Aggregation extends AnomalyDetector.Aggregation {

  private final String name;
  private final String method;
  private final String field;

  private AutoValue_AnomalyDetector_Aggregation(
      String name,
      String method,
      String field) {
    this.name = name;
    this.method = method;
    this.field = field;
  }

  @JsonProperty("name")
  @Override
  public String name() {
    return name;
  }

  @JsonProperty("method")
  @Override
  public String method() {
    return method;
  }

  @JsonProperty("field")
  @Override
  public String field() {
    return field;
  }

  @Override
  public String toString() {
    return "Aggregation{"
        + "name=" + name + ", "
        + "method=" + method + ", "
        + "field=" + field
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AnomalyDetector.Aggregation) {
      AnomalyDetector.Aggregation that = (AnomalyDetector.Aggregation) o;
      return this.name.equals(that.name())
          && this.method.equals(that.method())
          && this.field.equals(that.field());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.name.hashCode();
    h$ *= 1000003;
    h$ ^= this.method.hashCode();
    h$ *= 1000003;
    h$ ^= this.field.hashCode();
    return h$;
  }

  static final class Builder extends AnomalyDetector.Aggregation.Builder {
    private String name;
    private String method;
    private String field;
    Builder() {
    }
    @Override
    public AnomalyDetector.Aggregation.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public AnomalyDetector.Aggregation.Builder method(String method) {
      if (method == null) {
        throw new NullPointerException("Null method");
      }
      this.method = method;
      return this;
    }
    @Override
    public AnomalyDetector.Aggregation.Builder field(String field) {
      if (field == null) {
        throw new NullPointerException("Null field");
      }
      this.field = field;
      return this;
    }
    @Override
    public AnomalyDetector.Aggregation build() {
      String missing = "";
      if (this.name == null) {
        missing += " name";
      }
      if (this.method == null) {
        missing += " method";
      }
      if (this.field == null) {
        missing += " field";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AnomalyDetector_Aggregation(
          this.name,
          this.method,
          this.field);
    }
  }

}
