// Stand-in for the host server's streams: the server that loads the plug-ins is not part of this project.
package org.graylog2.streams;

import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.plugin.streams.Stream;
import org.joda.time.DateTime;

/** A stream as stored in the "streams" collection, with the index set it writes to. */
public record StreamImpl(String id, String scope, String title, String description, boolean disabled, DateTime createdAt,
                         String creatorUserId, Stream.MatchingType matchingType, boolean removeMatchesFromDefaultStream,
                         String indexSetId, boolean isDefault, IndexSet indexSet, java.util.List<String> categories) implements Stream {

    public StreamImpl(String id, String scope, String title, String description, boolean disabled, DateTime createdAt,
                      String creatorUserId, Stream.MatchingType matchingType, boolean removeMatchesFromDefaultStream,
                      String indexSetId, boolean isDefault, IndexSet indexSet) {
        this(id, scope, title, description, disabled, createdAt, creatorUserId, matchingType, removeMatchesFromDefaultStream,
                indexSetId, isDefault, indexSet, null);
    }

    @Override
    public java.util.List<String> getCategories() {
        return categories;
    }

    public Builder toBuilder() {
        return builder().id(id).scope(scope).title(title).description(description).disabled(disabled).createdAt(createdAt)
                .creatorUserId(creatorUserId).matchingType(matchingType).removeMatchesFromDefaultStream(removeMatchesFromDefaultStream)
                .indexSetId(indexSetId).isDefault(isDefault).indexSet(indexSet).categories(categories);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getScope() {
        return scope;
    }

    @Override
    public String getIndexSetId() {
        return indexSetId;
    }

    @Override
    public IndexSet getIndexSet() {
        return indexSet;
    }

    public static class Builder {
        private String id;
        private String scope;
        private String title;
        private String description;
        private boolean disabled;
        private DateTime createdAt;
        private String creatorUserId;
        private Stream.MatchingType matchingType = Stream.MatchingType.DEFAULT;
        private boolean removeMatchesFromDefaultStream;
        private String indexSetId;
        private boolean isDefault;
        private IndexSet indexSet;
        private java.util.List<String> categories;

        public Builder categories(java.util.List<String> categories) {
            this.categories = categories;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder scope(String scope) {
            this.scope = scope;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public Builder createdAt(DateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder creatorUserId(String creatorUserId) {
            this.creatorUserId = creatorUserId;
            return this;
        }

        public Builder matchingType(Stream.MatchingType matchingType) {
            this.matchingType = matchingType;
            return this;
        }

        public Builder removeMatchesFromDefaultStream(boolean removeMatchesFromDefaultStream) {
            this.removeMatchesFromDefaultStream = removeMatchesFromDefaultStream;
            return this;
        }

        public Builder indexSetId(String indexSetId) {
            this.indexSetId = indexSetId;
            return this;
        }

        public Builder isDefault(boolean isDefault) {
            this.isDefault = isDefault;
            return this;
        }

        public Builder indexSet(IndexSet indexSet) {
            this.indexSet = indexSet;
            return this;
        }

        public StreamImpl build() {
            return new StreamImpl(id, scope, title, description, disabled, createdAt, creatorUserId, matchingType,
                    removeMatchesFromDefaultStream, indexSetId, isDefault, indexSet, categories);
        }
    }
}
