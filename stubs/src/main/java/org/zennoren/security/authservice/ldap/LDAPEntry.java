// Stand-in for the host server's LDAP entry: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.authservice.ldap;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;
import java.util.Optional;

/** A directory entry: its DN, the Base64 of its unique id's bytes, and its attribute values (names in any case). */
public class LDAPEntry {
    private final String dn;
    private final String base64UniqueId;
    private final ImmutableMap<String, ImmutableList<String>> attributes;

    public LDAPEntry(String dn, String base64UniqueId, ImmutableMap<String, ImmutableList<String>> attributes) {
        this.dn = dn;
        this.base64UniqueId = base64UniqueId;
        this.attributes = attributes;
    }

    static String key(String attribute) {
        return attribute.toLowerCase(Locale.ROOT);
    }

    public String dn() {
        return dn;
    }

    public String base64UniqueId() {
        return base64UniqueId;
    }

    public boolean hasAttribute(String attribute) {
        return attributes.containsKey(key(attribute));
    }

    public Optional<ImmutableList<String>> allAttributeValues(String attribute) {
        return Optional.ofNullable(attributes.get(key(attribute)));
    }

    public Optional<String> firstAttributeValue(String attribute) {
        return allAttributeValues(attribute).filter(values -> !values.isEmpty()).map(values -> values.get(0));
    }

    /** The first value of the attribute; an error when it is missing or blank. */
    public String nonBlankAttribute(String attribute) {
        return firstAttributeValue(attribute).filter(value -> !value.isBlank())
                .orElseThrow(() -> new IllegalArgumentException("Attribute <" + attribute + "> of <" + dn + "> is missing or blank"));
    }

    @Override
    public String toString() {
        return "LDAPEntry{dn=" + dn + ", base64UniqueId=" + base64UniqueId + "}";
    }
}
