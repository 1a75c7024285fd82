/*
 * Immutable value holding an optional id, a stream id and a set of pipeline ids, with Jackson
 * property annotations on its accessors and MongoJack id mapping on the id. Instances are created
 * only through the nested Builder, whose build method checks the required fields before calling
 * the private constructor. toBuilder copies the current values into a new Builder so that a
 * changed copy can be built. equals and hashCode cover all three fields, and a null id equals only
 * another null id.
 */
package org.zennoren.plugins.pipelineprocessor.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_PipelineConnections extends PipelineConnections {

  private final String id;
  private final String streamId;
  private final Set<String> pipelineIds;

  /**
   * Rejects a null streamId or pipelineIds with a NullPointerException; id alone may stay null.
   */
  private AutoValue_PipelineConnections(
      @Nullable String id,
      String streamId,
      Set<String> pipelineIds) {
    this.id = id;
    if (streamId == null) {
      throw new NullPointerException("Null streamId");
    }
    this.streamId = streamId;
    if (pipelineIds == null) {
      throw new NullPointerException("Null pipelineIds");
    }
    this.pipelineIds = pipelineIds;
  }

  @JsonProperty("id")
  @Nullable
  @Id
  @ObjectId
  @Override
  public String id() {
    return id;
  }

  @JsonProperty
  @Override
  public String streamId() {
    return streamId;
  }

  @JsonProperty
  @Override
  public Set<String> pipelineIds() {
    return pipelineIds;
  }

  @Override
  public String toString() {
    return "PipelineConnections{"
        + "id=" + id + ", "
        + "streamId=" + streamId + ", "
        + "pipelineIds=" + pipelineIds
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any PipelineConnections and compares through its accessors, so equality does not
    // depend on the concrete class.
    if (o instanceof PipelineConnections) {
      PipelineConnections that = (PipelineConnections) o;
      return ((this.id == null) ? (that.id() == null) : this.id.equals(that.id()))
           && this.streamId.equals(that.streamId())
           && this.pipelineIds.equals(that.pipelineIds());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 before folding in each field with XOR; a null id contributes 0, so the
    // hash stays defined when id is absent.
    int h = 1;
    h *= 1000003;
    h ^= (id == null) ? 0 : this.id.hashCode();
    h *= 1000003;
    h ^= this.streamId.hashCode();
    h *= 1000003;
    h ^= this.pipelineIds.hashCode();
    return h;
  }

  @Override
  public PipelineConnections.Builder toBuilder() {
    return new AutoValue_PipelineConnections.Builder(this);
  }

  static final class Builder extends PipelineConnections.Builder {
    private String id;
    private String streamId;
    private Set<String> pipelineIds;
    Builder() {
    }
    /**
     * Reads every accessor of the source, so the new Builder starts with all values set and can
     * build at once.
     */
    Builder(PipelineConnections source) {
      this.id = source.id();
      this.streamId = source.streamId();
      this.pipelineIds = source.pipelineIds();
    }
    @Override
    public PipelineConnections.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public PipelineConnections.Builder streamId(String streamId) {
      this.streamId = streamId;
      return this;
    }
    @Override
    public PipelineConnections.Builder pipelineIds(Set<String> pipelineIds) {
      this.pipelineIds = pipelineIds;
      return this;
    }
    @Override
    public PipelineConnections build() {
      // Collects every missing required field into one message, e.g. with neither set it throws
      // "Missing required properties: streamId pipelineIds"; id is never checked.
      String missing = "";
      if (this.streamId == null) {
        missing += " streamId";
      }
      if (this.pipelineIds == null) {
        missing += " pipelineIds";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_PipelineConnections(
          this.id,
          this.streamId,
          this.pipelineIds);
    }
  }

}
