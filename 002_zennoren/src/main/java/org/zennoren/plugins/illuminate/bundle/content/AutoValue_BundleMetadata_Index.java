/*
 * Immutable value implementation of BundleMetadata.Index holding settings for an index set plus
 * optional stream details. Five fields are required: id and the four index set fields.
 * indexUpdateFile and the three stream fields may be null. Each accessor carries a snake_case
 * Jackson name such as index_set_prefix. The nested Builder refuses null for required fields when
 * they are set, and build() reports every unset required field at once before calling the private
 * constructor; equals and hashCode handle the four optional fields null-safely.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

final class AutoValue_BundleMetadata_Index extends BundleMetadata.Index {

  private final String id;

  private final String indexSetTitle;

  private final String indexSetDescription;

  private final String indexSetPrefix;

  private final String indexSetTemplateFile;

  /**
   * From here down every field is optional and may be null; the five fields above are non-null in
   * any instance made by Builder.
   */
  @Nullable
  private final String indexUpdateFile;

  @Nullable
  private final String streamTitle;

  @Nullable
  private final String streamDescription;

  @Nullable
  private final List<String> streamCategories;

  /**
   * Private, so instances come only from Builder.build(), which has already checked the required
   * fields.
   */
  private AutoValue_BundleMetadata_Index(
      String id,
      String indexSetTitle,
      String indexSetDescription,
      String indexSetPrefix,
      String indexSetTemplateFile,
      @Nullable String indexUpdateFile,
      @Nullable String streamTitle,
      @Nullable String streamDescription,
      @Nullable List<String> streamCategories) {
    this.id = id;
    this.indexSetTitle = indexSetTitle;
    this.indexSetDescription = indexSetDescription;
    this.indexSetPrefix = indexSetPrefix;
    this.indexSetTemplateFile = indexSetTemplateFile;
    this.indexUpdateFile = indexUpdateFile;
    this.streamTitle = streamTitle;
    this.streamDescription = streamDescription;
    this.streamCategories = streamCategories;
  }

  /**
   * Each JSON name is the snake_case form of its field; for example, indexSetTemplateFile maps to
   * index_set_template_file.
   */
  @JsonProperty(value = "id")
  @Override
  public String id() {
    return id;
  }

  @JsonProperty(value = "index_set_title")
  @Override
  public String indexSetTitle() {
    return indexSetTitle;
  }

  @JsonProperty(value = "index_set_description")
  @Override
  public String indexSetDescription() {
    return indexSetDescription;
  }

  @JsonProperty(value = "index_set_prefix")
  @Override
  public String indexSetPrefix() {
    return indexSetPrefix;
  }

  @JsonProperty(value = "index_set_template_file")
  @Override
  public String indexSetTemplateFile() {
    return indexSetTemplateFile;
  }

  /**
   * Nullable both in the stored value and on the accessor, so callers must check the result before
   * using it.
   */
  @JsonProperty(value = "index_update_file")
  @Nullable
  @Override
  public String indexUpdateFile() {
    return indexUpdateFile;
  }

  @JsonProperty(value = "stream_title")
  @Nullable
  @Override
  public String streamTitle() {
    return streamTitle;
  }

  @JsonProperty(value = "stream_description")
  @Nullable
  @Override
  public String streamDescription() {
    return streamDescription;
  }

  @JsonProperty(value = "stream_categories")
  @Nullable
  @Override
  public List<String> streamCategories() {
    return streamCategories;
  }

  /**
   * Null optional fields print as the word null, for example streamTitle=null.
   */
  @Override
  public String toString() {
    return "Index{"
        + "id=" + id + ", "
        + "indexSetTitle=" + indexSetTitle + ", "
        + "indexSetDescription=" + indexSetDescription + ", "
        + "indexSetPrefix=" + indexSetPrefix + ", "
        + "indexSetTemplateFile=" + indexSetTemplateFile + ", "
        + "indexUpdateFile=" + indexUpdateFile + ", "
        + "streamTitle=" + streamTitle + ", "
        + "streamDescription=" + streamDescription + ", "
        + "streamCategories=" + streamCategories
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any BundleMetadata.Index and reads it through its accessors, so equality holds
    // across implementations that hold the same values.
    if (o instanceof BundleMetadata.Index) {
      BundleMetadata.Index that = (BundleMetadata.Index) o;
      // Required fields use plain equals because they are never null here. Each optional field
      // first checks for null on this side, and if it is null, the other side must be null too.
      return id.equals(that.id())
          && indexSetTitle.equals(that.indexSetTitle())
          && indexSetDescription.equals(that.indexSetDescription())
          && indexSetPrefix.equals(that.indexSetPrefix())
          && indexSetTemplateFile.equals(that.indexSetTemplateFile())
          && (indexUpdateFile == null ? that.indexUpdateFile() == null : indexUpdateFile.equals(that.indexUpdateFile()))
          && (streamTitle == null ? that.streamTitle() == null : streamTitle.equals(that.streamTitle()))
          && (streamDescription == null ? that.streamDescription() == null : streamDescription.equals(that.streamDescription()))
          && (streamCategories == null ? that.streamCategories() == null : streamCategories.equals(that.streamCategories()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and then XORs in each field's hash, counting nulls as 0, with int
    // overflow wrapping. Two Index values that are equal under equals therefore produce the same
    // number.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= indexSetTitle.hashCode();
    h$ *= 1000003;
    h$ ^= indexSetDescription.hashCode();
    h$ *= 1000003;
    h$ ^= indexSetPrefix.hashCode();
    h$ *= 1000003;
    h$ ^= indexSetTemplateFile.hashCode();
    h$ *= 1000003;
    h$ ^= (indexUpdateFile == null) ? 0 : indexUpdateFile.hashCode();
    h$ *= 1000003;
    h$ ^= (streamTitle == null) ? 0 : streamTitle.hashCode();
    h$ *= 1000003;
    h$ ^= (streamDescription == null) ? 0 : streamDescription.hashCode();
    h$ *= 1000003;
    h$ ^= (streamCategories == null) ? 0 : streamCategories.hashCode();
    return h$;
  }

  /**
   * Holds values until build(); setters return this for chaining, and the last call for a field
   * wins.
   */
  static final class Builder extends BundleMetadata.Index.Builder {
    private @org.jspecify.annotations.Nullable String id;
    private @org.jspecify.annotations.Nullable String indexSetTitle;
    private @org.jspecify.annotations.Nullable String indexSetDescription;
    private @org.jspecify.annotations.Nullable String indexSetPrefix;
    private @org.jspecify.annotations.Nullable String indexSetTemplateFile;
    /**
     * The optional fields start as null and keep that value unless set; build() never checks them.
     */
    private String indexUpdateFile;
    private String streamTitle;
    private String streamDescription;
    private List<String> streamCategories;
    Builder() {
    }
    @Override
    public BundleMetadata.Index.Builder id(String id) {
      // Required setters throw NullPointerException at once, naming the field, instead of leaving
      // the error to build().
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public BundleMetadata.Index.Builder indexSetTitle(String indexSetTitle) {
      if (indexSetTitle == null) {
        throw new NullPointerException("Null indexSetTitle");
      }
      this.indexSetTitle = indexSetTitle;
      return this;
    }
    @Override
    public BundleMetadata.Index.Builder indexSetDescription(String indexSetDescription) {
      if (indexSetDescription == null) {
        throw new NullPointerException("Null indexSetDescription");
      }
      this.indexSetDescription = indexSetDescription;
      return this;
    }
    @Override
    public BundleMetadata.Index.Builder indexSetPrefix(String indexSetPrefix) {
      if (indexSetPrefix == null) {
        throw new NullPointerException("Null indexSetPrefix");
      }
      this.indexSetPrefix = indexSetPrefix;
      return this;
    }
    @Override
    public BundleMetadata.Index.Builder indexSetTemplateFile(String indexSetTemplateFile) {
      if (indexSetTemplateFile == null) {
        throw new NullPointerException("Null indexSetTemplateFile");
      }
      this.indexSetTemplateFile = indexSetTemplateFile;
      return this;
    }
    @Override
    public BundleMetadata.Index.Builder indexUpdateFile(String indexUpdateFile) {
      // Optional setters store null as given, which clears any earlier value.
      this.indexUpdateFile = indexUpdateFile;
      return this;
    }
    @Override
    public BundleMetadata.Index.Builder streamTitle(String streamTitle) {
      this.streamTitle = streamTitle;
      return this;
    }
    @Override
    public BundleMetadata.Index.Builder streamDescription(String streamDescription) {
      this.streamDescription = streamDescription;
      return this;
    }
    @Override
    public BundleMetadata.Index.Builder streamCategories(List<String> streamCategories) {
      // The list is stored by reference, not copied.
      this.streamCategories = streamCategories;
      return this;
    }
    @Override
    public BundleMetadata.Index build() {
      // When any of the five required fields is unset, each missing name is appended with a
      // leading space in declaration order; for example, unset id and indexSetPrefix give "Missing
      // required properties: id indexSetPrefix".
      if (id == null
          || indexSetTitle == null
          || indexSetDescription == null
          || indexSetPrefix == null
          || indexSetTemplateFile == null) {
        StringBuilder missing = new StringBuilder();
        if (id == null) {
          missing.append(" id");
        }
        if (indexSetTitle == null) {
          missing.append(" indexSetTitle");
        }
        if (indexSetDescription == null) {
          missing.append(" indexSetDescription");
        }
        if (indexSetPrefix == null) {
          missing.append(" indexSetPrefix");
        }
        if (indexSetTemplateFile == null) {
          missing.append(" indexSetTemplateFile");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Arguments must follow the constructor's parameter order exactly; most fields are
      // positional Strings, so swapping two of them would still compile.
      return new AutoValue_BundleMetadata_Index(
          id,
          indexSetTitle,
          indexSetDescription,
          indexSetPrefix,
          indexSetTemplateFile,
          indexUpdateFile,
          streamTitle,
          streamDescription,
          streamCategories);
    }
  }

}
