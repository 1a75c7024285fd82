// Stand-in for the host server's GRN descriptor provider: the server that loads the plug-ins is not part of this project.
package org.zennoren.grn;

public interface GRNDescriptorProvider {
    GRNDescriptor get(GRN grn);
}
