/*
 * Immutable AutoValue holder for one install request: the authorization token for cluster control,
 * the bundle version, the requested processing and spotlight pack ids, and option flags.
 * InstallTask reads version, packs, spotlightPacks, pauseProcessing, authorizationToken and
 * disablePacks directly, and passes the whole object to createInitialStatusWithSteps.
 */
package org.zennoren.plugins.illuminate.installation.status;

import com.google.auto.value.AutoValue;

import java.util.Set;

@AutoValue
public abstract class InstallTaskParameters {
    public abstract String authorizationToken();

    public abstract String version();

    /**
     * Ids matched against the bundle's pack ids; ids with no matching pack are ignored.
     */
    public abstract Set<String> packs();

    public abstract Set<String> spotlightPacks();

    public abstract boolean pauseProcessing();

    public abstract boolean activateBundle();

    public abstract boolean installIndices();

    public abstract boolean installSpotlights();

    public abstract boolean disablePacks();

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder authorizationToken(String authorizationToken);

        public abstract Builder version(String version);

        public abstract Builder packs(Set<String> packs);

        public abstract Builder spotlightPacks(Set<String> spotlightPacks);

        public abstract Builder pauseProcessing(boolean pauseProcessing);

        public abstract Builder activateBundle(boolean activateBundle);

        public abstract Builder installIndices(boolean installIndices);

        public abstract Builder installSpotlights(boolean installSpotlights);

        public abstract Builder disablePacks(boolean disablePacks);

        public abstract InstallTaskParameters build();
    }

    /**
     * AutoValue's build() throws when a required property such as version or packs was never set.
     */
    public static Builder builder() {
        return new AutoValue_InstallTaskParameters.Builder();
    }
}
