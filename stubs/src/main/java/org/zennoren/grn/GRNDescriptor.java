// Stand-in for the host server's GRN descriptor: the server that loads the plug-ins is not part of this project.
package org.zennoren.grn;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A GRN with the title that lists show for it. */
public record GRNDescriptor(@JsonProperty("grn") GRN grn, @JsonProperty("title") String title) {
    public static GRNDescriptor create(GRN grn, String title) {
        return new GRNDescriptor(grn, title);
    }
}
