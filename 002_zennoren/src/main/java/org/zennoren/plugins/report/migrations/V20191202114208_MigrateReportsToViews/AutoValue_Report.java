/*
 * Holds one report as an immutable value of nine fields fixed at construction. Instances come only
 * through the nested Builder: Report.builder() or toBuilder() creates one, the setters fill it,
 * and build() checks the six required fields before calling the private constructor. The accessors
 * repeat Report's JSON names, so Jackson writes the keys that Report.create reads back. equals and
 * hashCode take in every field, and only subtitle, logo and description may be null.
 */
package org.zennoren.plugins.report.migrations.V20191202114208_MigrateReportsToViews;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_Report extends Report {

  /**
   * Never null in a built instance, like title, widgets, positions, scheduling and
   * parameterValues: the Builder rejects null for each, and equals and hashCode call methods on
   * them without a null check.
   */
  private final String id;

  private final String title;

  private final String subtitle;

  private final String logo;

  private final String description;

  /**
   * Held by reference: neither the Builder nor the constructor copies the list, so widgets()
   * returns the very list passed in.
   */
  private final List<ReportWidget> widgets;

  private final List<ReportWidgetPosition> positions;

  private final Map<String, Object> scheduling;

  private final Map<String, Object> parameterValues;

  /**
   * Private and unchecked, so the Builder is the only way in and build() must have rejected any
   * missing required value.
   */
  private AutoValue_Report(
      String id,
      String title,
      @Nullable String subtitle,
      @Nullable String logo,
      @Nullable String description,
      List<ReportWidget> widgets,
      List<ReportWidgetPosition> positions,
      Map<String, Object> scheduling,
      Map<String, Object> parameterValues) {
    this.id = id;
    this.title = title;
    this.subtitle = subtitle;
    this.logo = logo;
    this.description = description;
    this.widgets = widgets;
    this.positions = positions;
    this.scheduling = scheduling;
    this.parameterValues = parameterValues;
  }

  @JsonProperty("id")
  @Id
  @ObjectId
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("title")
  @Override
  public String title() {
    return title;
  }

  @JsonProperty("subtitle")
  @Nullable
  @Override
  public String subtitle() {
    return subtitle;
  }

  @JsonProperty("logo")
  @Nullable
  @Override
  public String logo() {
    return logo;
  }

  @JsonProperty("description")
  @Nullable
  @Override
  public String description() {
    return description;
  }

  @JsonProperty("widgets")
  @Override
  public List<ReportWidget> widgets() {
    return widgets;
  }

  @JsonProperty("positions")
  @Override
  public List<ReportWidgetPosition> positions() {
    return positions;
  }

  @JsonProperty("scheduling")
  @Override
  public Map<String, Object> scheduling() {
    return scheduling;
  }

  @JsonProperty("parameter_values")
  @Override
  public Map<String, Object> parameterValues() {
    return parameterValues;
  }

  @Override
  public String toString() {
    return "Report{"
        + "id=" + id + ", "
        + "title=" + title + ", "
        + "subtitle=" + subtitle + ", "
        + "logo=" + logo + ", "
        + "description=" + description + ", "
        + "widgets=" + widgets + ", "
        + "positions=" + positions + ", "
        + "scheduling=" + scheduling + ", "
        + "parameterValues=" + parameterValues
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Report) {
      Report that = (Report) o;
      // Each optional field counts as equal only when both sides are null or both hold equal
      // strings. List equality goes element by element in order, so the same widgets in another
      // order make two reports unequal.
      return this.id.equals(that.id())
          && this.title.equals(that.title())
          && (this.subtitle == null ? that.subtitle() == null : this.subtitle.equals(that.subtitle()))
          && (this.logo == null ? that.logo() == null : this.logo.equals(that.logo()))
          && (this.description == null ? that.description() == null : this.description.equals(that.description()))
          && this.widgets.equals(that.widgets())
          && this.positions.equals(that.positions())
          && this.scheduling.equals(that.scheduling())
          && this.parameterValues.equals(that.parameterValues());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For each field in declaration order, multiply by 1000003 and XOR in that field's hash,
    // letting int overflow wrap; a null optional field XORs in 0. The same fields feed equals, so
    // equal reports hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= (subtitle == null) ? 0 : subtitle.hashCode();
    h$ *= 1000003;
    h$ ^= (logo == null) ? 0 : logo.hashCode();
    h$ *= 1000003;
    h$ ^= (description == null) ? 0 : description.hashCode();
    h$ *= 1000003;
    h$ ^= widgets.hashCode();
    h$ *= 1000003;
    h$ ^= positions.hashCode();
    h$ *= 1000003;
    h$ ^= scheduling.hashCode();
    h$ *= 1000003;
    h$ ^= parameterValues.hashCode();
    return h$;
  }

  /**
   * Pre-fills a Builder from this report, so changing one field and calling build() yields a new
   * report and leaves this one unchanged; build() cannot fail here, since every required field is
   * already set.
   */
  @Override
  public Report.Builder toBuilder() {
    return new AutoValue_Report.Builder(this);
  }

  static final class Builder extends Report.Builder {
    private String id;
    private String title;
    private String subtitle;
    private String logo;
    private String description;
    private List<ReportWidget> widgets;
    private List<ReportWidgetPosition> positions;
    private Map<String, Object> scheduling;
    private Map<String, Object> parameterValues;
    Builder() {
    }
    /**
     * Copies values straight from source's accessors without the setters' null checks.
     */
    private Builder(Report source) {
      this.id = source.id();
      this.title = source.title();
      this.subtitle = source.subtitle();
      this.logo = source.logo();
      this.description = source.description();
      this.widgets = source.widgets();
      this.positions = source.positions();
      this.scheduling = source.scheduling();
      this.parameterValues = source.parameterValues();
    }
    /**
     * Each required field's setter throws NullPointerException naming the field, so a null never
     * reaches build() that way.
     */
    @Override
    public Report.Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public Report.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    /**
     * Optional fields accept null, which also clears a value copied in by toBuilder().
     */
    @Override
    public Report.Builder subtitle(String subtitle) {
      this.subtitle = subtitle;
      return this;
    }
    @Override
    public Report.Builder logo(String logo) {
      this.logo = logo;
      return this;
    }
    @Override
    public Report.Builder description(String description) {
      this.description = description;
      return this;
    }
    @Override
    public Report.Builder widgets(List<ReportWidget> widgets) {
      if (widgets == null) {
        throw new NullPointerException("Null widgets");
      }
      this.widgets = widgets;
      return this;
    }
    @Override
    public Report.Builder positions(List<ReportWidgetPosition> positions) {
      if (positions == null) {
        throw new NullPointerException("Null positions");
      }
      this.positions = positions;
      return this;
    }
    @Override
    public Report.Builder scheduling(Map<String, Object> scheduling) {
      if (scheduling == null) {
        throw new NullPointerException("Null scheduling");
      }
      this.scheduling = scheduling;
      return this;
    }
    @Override
    public Report.Builder parameterValues(Map<String, Object> parameterValues) {
      if (parameterValues == null) {
        throw new NullPointerException("Null parameterValues");
      }
      this.parameterValues = parameterValues;
      return this;
    }
    /**
     * Collects every unset required field before failing, so one exception names them all.
     * Example: with only title, widgets, positions and scheduling set, missing ends as " id
     * parameterValues" and the message reads Missing required properties: id parameterValues.
     */
    @Override
    public Report build() {
      String missing = "";
      if (this.id == null) {
        missing += " id";
      }
      if (this.title == null) {
        missing += " title";
      }
      if (this.widgets == null) {
        missing += " widgets";
      }
      if (this.positions == null) {
        missing += " positions";
      }
      if (this.scheduling == null) {
        missing += " scheduling";
      }
      if (this.parameterValues == null) {
        missing += " parameterValues";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_Report(
          this.id,
          this.title,
          this.subtitle,
          this.logo,
          this.description,
          this.widgets,
          this.positions,
          this.scheduling,
          this.parameterValues);
    }
  }

}
