// Stand-in for the host server's GRN registry: the server that loads the plug-ins is not part of this project.
package org.zennoren.grn;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.graylog2.plugin.database.users.User;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** Knows the built-in GRN types and those the plug-ins register; builds and parses GRNs of them. */
@Singleton
public class GRNRegistry {
    private final Map<String, GRNType> types = new ConcurrentHashMap<>();

    @Inject
    public GRNRegistry(Set<GRNTypeProvider> providers) {
        GRNTypes.builtinTypes().forEach(this::add);
        providers.forEach(provider -> provider.getTypes().forEach(this::add));
    }

    /** The types that plug-ins register with a descriptor provider (addGRNType) are known too. */
    @com.google.inject.Inject(optional = true)
    void addDescribedTypes(Map<GRNType, com.google.inject.Provider<GRNDescriptorProvider>> described) {
        described.keySet().forEach(this::add);
    }

    private void add(GRNType type) {
        types.putIfAbsent(type.type(), type);
    }

    public GRN newGRN(GRNType type, String entity) {
        return newGRN(type.type(), entity);
    }

    public GRN newGRN(String type, String entity) {
        final GRNType grnType = types.get(type);
        if (grnType == null) {
            throw new IllegalArgumentException("Unknown GRN type <" + type + ">");
        }
        return new GRN(grnType, entity);
    }

    public GRN ofUser(User user) {
        return newGRN(GRNTypes.USER, user.getId());
    }

    /** Parses a GRN string; its type must be a known one. */
    public GRN parse(String grn) {
        final GRN parsed = GRN.parse(grn);
        return newGRN(parsed.type(), parsed.entity());
    }

    public void forEach(Consumer<GRNType> consumer) {
        types.values().forEach(consumer);
    }
}
