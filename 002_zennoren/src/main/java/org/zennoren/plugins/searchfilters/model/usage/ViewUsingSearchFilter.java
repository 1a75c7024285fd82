/*
 * Immutable value for a search or dashboard using a search filter, with AutoValue storage behind
 * two static factories. Jackson deserializes through the four-argument create, marked JsonCreator,
 * which stores an empty string as capability. The five-argument overload passes capability through
 * unchanged.
 */
package org.zennoren.plugins.searchfilters.model.usage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@AutoValue
public abstract class ViewUsingSearchFilter implements SearchFilterUsage {
    @JsonProperty(ID_DOCUMENT_FIELD)
    public abstract String id();

    @JsonProperty(TYPE_FIELD)
    public abstract SearchFilterUsageType type();

    @JsonProperty(TITLE_FIELD)
    public abstract String title();

    @JsonProperty(OWNER_FIELD)
    @Nullable
    public abstract String owner();

    @JsonProperty(CAPABILITY_FIELD)
    @Nullable
    public abstract String capability();

    /**
     * owner may be null because its accessor is Nullable. AutoValue throws NullPointerException
     * for a null id, type or title.
     */
    @JsonCreator
    public static ViewUsingSearchFilter create(@JsonProperty(ID_DOCUMENT_FIELD) String id,
                                               @JsonProperty(TYPE_FIELD) SearchFilterUsageType type,
                                               @JsonProperty(TITLE_FIELD) String title,
                                               @JsonProperty(OWNER_FIELD) String owner) {
        return new AutoValue_ViewUsingSearchFilter(id, type, title, owner, "");
    }

    /**
     * Not marked JsonCreator, so Jackson never picks this overload; code that knows the capability
     * calls it directly, and null is allowed.
     */
    public static ViewUsingSearchFilter create(@JsonProperty(ID_DOCUMENT_FIELD) String id,
                                               @JsonProperty(TYPE_FIELD) SearchFilterUsageType type,
                                               @JsonProperty(TITLE_FIELD) String title,
                                               @JsonProperty(OWNER_FIELD) String owner,
                                               @JsonProperty(CAPABILITY_FIELD) String capability) {
        return new AutoValue_ViewUsingSearchFilter(id, type, title, owner, capability);
    }
}
