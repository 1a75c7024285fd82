/*
 * Holds one pipeline group's id, title, description, pipeline set and optional tags in final
 * fields, and exposes them through accessors that Jackson serializes under fixed JSON keys.
 * Instances are made only through the nested Builder, which rejects null for the four required
 * properties both when each is set and again at build time, where it names every property still
 * unset. Tags alone may be null, and equals, hashCode and toString all handle that case. Equality
 * compares all five properties against any PipelineGroup, not only this class.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import javax.annotation.Nullable;

final class AutoValue_BundleProcessingContent_PipelineGroup extends BundleProcessingContent.PipelineGroup {

    private final String id;

    private final String title;

    private final String description;

    private final Set<String> pipelines;

    @Nullable
    private final Set<String> tags;

    /**
     * Private, so only Builder.build creates instances, and it has already checked the four
     * required values for null; no check is repeated here.
     */
    private AutoValue_BundleProcessingContent_PipelineGroup(
            String id,
            String title,
            String description,
            Set<String> pipelines,
            @Nullable Set<String> tags) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.pipelines = pipelines;
        this.tags = tags;
    }

    /**
     * Each accessor's JsonProperty fixes the JSON key Jackson uses, so renaming a method does not
     * change the serialized form.
     */
    @JsonProperty(value = "id")
    @Override
    public String id() {
        return id;
    }

    @JsonProperty(value = "title")
    @Override
    public String title() {
        return title;
    }

    @JsonProperty(value = "description")
    @Override
    public String description() {
        return description;
    }

    @JsonProperty(value = "pipelines")
    @Override
    public Set<String> pipelines() {
        return pipelines;
    }

    @JsonProperty(value = "tags")
    @Nullable
    @Override
    public Set<String> tags() {
        return tags;
    }

    @Override
    public String toString() {
        return "PipelineGroup{"
                + "id=" + id + ", "
                + "title=" + title + ", "
                + "description=" + description + ", "
                + "pipelines=" + pipelines + ", "
                + "tags=" + tags
                + "}";
    }

    /**
     * Reads the other object only through its accessors, so any PipelineGroup with equal values
     * matches; tags use a null-aware check so two null tag sets count as equal.
     */
    @Override
    public boolean equals(@org.jspecify.annotations.Nullable Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof BundleProcessingContent.PipelineGroup) {
            BundleProcessingContent.PipelineGroup that = (BundleProcessingContent.PipelineGroup) o;
            return id.equals(that.id())
                    && title.equals(that.title())
                    && description.equals(that.description())
                    && pipelines.equals(that.pipelines())
                    && (tags == null ? that.tags() == null : tags.equals(that.tags()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and, for each property in order, multiplies by 1000003 before XOR-ing in its
        // hash, so equal values in different fields give different results; int overflow simply
        // wraps.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= id.hashCode();
        h$ *= 1000003;
        h$ ^= title.hashCode();
        h$ *= 1000003;
        h$ ^= description.hashCode();
        h$ *= 1000003;
        h$ ^= pipelines.hashCode();
        h$ *= 1000003;
        // A null tags set adds 0, keeping hashCode consistent with equals treating two null tag
        // sets as equal.
        h$ ^= (tags == null) ? 0 : tags.hashCode();
        return h$;
    }

    /**
     * Mutable builder whose fields start null; each setter returns this for chaining, and build
     * may be called repeatedly, each call making a new instance from the current values.
     */
    static final class Builder extends BundleProcessingContent.PipelineGroup.Builder {
        private @org.jspecify.annotations.Nullable String id;
        private @org.jspecify.annotations.Nullable String title;
        private @org.jspecify.annotations.Nullable String description;
        private @org.jspecify.annotations.Nullable Set<String> pipelines;
        /**
         * Tags has no null check, so calling tags(null) or never setting it leaves a null that
         * build passes through.
         */
        private Set<String> tags;

        @Override
        public BundleProcessingContent.PipelineGroup.Builder id(String id) {
            // Rejecting null here fails at the call site rather than later at build.
            if (id == null) {
                throw new NullPointerException("Null id");
            }
            this.id = id;
            return this;
        }

        @Override
        public BundleProcessingContent.PipelineGroup.Builder title(String title) {
            if (title == null) {
                throw new NullPointerException("Null title");
            }
            this.title = title;
            return this;
        }

        @Override
        public BundleProcessingContent.PipelineGroup.Builder description(String description) {
            if (description == null) {
                throw new NullPointerException("Null description");
            }
            this.description = description;
            return this;
        }

        @Override
        public BundleProcessingContent.PipelineGroup.Builder pipelines(Set<String> pipelines) {
            if (pipelines == null) {
                throw new NullPointerException("Null pipelines");
            }
            this.pipelines = pipelines;
            return this;
        }

        @Override
        public BundleProcessingContent.PipelineGroup.Builder tags(Set<String> tags) {
            this.tags = tags;
            return this;
        }

        @Override
        public BundleProcessingContent.PipelineGroup build() {
            // Checks all four required fields before throwing so the message lists every gap; with
            // title and pipelines unset it reads "Missing required properties: title pipelines".
            if (this.id == null
                    || this.title == null
                    || this.description == null
                    || this.pipelines == null) {
                StringBuilder missing = new StringBuilder();
                if (this.id == null) {
                    missing.append(" id");
                }
                if (this.title == null) {
                    missing.append(" title");
                }
                if (this.description == null) {
                    missing.append(" description");
                }
                if (this.pipelines == null) {
                    missing.append(" pipelines");
                }
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            return new AutoValue_BundleProcessingContent_PipelineGroup(
                    this.id,
                    this.title,
                    this.description,
                    this.pipelines,
                    this.tags);
        }
    }

}
