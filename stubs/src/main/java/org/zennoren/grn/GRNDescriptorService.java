// Stand-in for the host server's GRN descriptors: the server that loads the plug-ins is not part of this project.
package org.zennoren.grn;

import jakarta.inject.Inject;

import java.util.Map;

/** The descriptor of a GRN from the provider registered for its type; the entity id as title when there is none. */
public class GRNDescriptorService {
    private final Map<GRNType, GRNDescriptorProvider> providers;

    @Inject
    public GRNDescriptorService(Map<GRNType, GRNDescriptorProvider> providers) {
        this.providers = providers;
    }

    public GRNDescriptor getDescriptor(GRN grn) {
        final GRNDescriptorProvider provider = providers.get(grn.grnType());
        return provider == null ? GRNDescriptor.create(grn, grn.entity()) : provider.get(grn);
    }
}
