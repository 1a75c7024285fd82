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
}
