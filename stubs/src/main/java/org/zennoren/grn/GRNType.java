// Stand-in for the host server's GRN type: the server that loads the plug-ins is not part of this project.
package org.zennoren.grn;

/** A kind of entity that a GRN ("grn::::TYPE:ENTITY") can name. */
public record GRNType(String type) {
    public static GRNType create(String type) {
        return new GRNType(type);
    }

    public GRN toGRN(String entity) {
        return new GRN(this, entity);
    }

    public Builder newGRNBuilder() {
        return new Builder(this);
    }

    /** Builds a GRN of this type for the entity given. */
    public static final class Builder {
        private final GRNType type;
        private String entity;

        private Builder(GRNType type) {
            this.type = type;
        }

        public Builder entity(String entity) {
            this.entity = entity;
            return this;
        }

        public GRN build() {
            return type.toGRN(entity);
        }
    }
}
