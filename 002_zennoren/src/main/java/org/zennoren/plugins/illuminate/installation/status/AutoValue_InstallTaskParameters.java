/*
 * Holds the nine settings of one install task as an immutable value, built through a nested
 * builder that will not produce an instance until every setting has been given. Reference settings
 * are checked for null as each setter runs. The five booleans cannot be null, so each is tracked
 * by one bit in a byte, and build() constructs the value only when all five bits and all four
 * references are present. equals and hashCode cover all nine settings, so equal instances are
 * interchangeable as map keys or set members.
 */
package org.zennoren.plugins.illuminate.installation.status;

import java.util.Set;

import org.jspecify.annotations.Nullable;

final class AutoValue_InstallTaskParameters extends InstallTaskParameters {

  private final String authorizationToken;

  private final String version;

  private final Set<String> packs;

  private final Set<String> spotlightPacks;

  private final boolean pauseProcessing;

  private final boolean activateBundle;

  private final boolean installIndices;

  private final boolean installSpotlights;

  private final boolean disablePacks;

  /**
   * Only build() in the nested Builder calls this, after checking that no reference argument is
   * null. The two sets are stored as the very objects the builder received, so a caller that later
   * changes its own set also changes what packs() or spotlightPacks() return.
   */
  private AutoValue_InstallTaskParameters(
      String authorizationToken,
      String version,
      Set<String> packs,
      Set<String> spotlightPacks,
      boolean pauseProcessing,
      boolean activateBundle,
      boolean installIndices,
      boolean installSpotlights,
      boolean disablePacks) {
    this.authorizationToken = authorizationToken;
    this.version = version;
    this.packs = packs;
    this.spotlightPacks = spotlightPacks;
    this.pauseProcessing = pauseProcessing;
    this.activateBundle = activateBundle;
    this.installIndices = installIndices;
    this.installSpotlights = installSpotlights;
    this.disablePacks = disablePacks;
  }

  @Override
  public String authorizationToken() {
    return authorizationToken;
  }

  @Override
  public String version() {
    return version;
  }

  @Override
  public Set<String> packs() {
    return packs;
  }

  @Override
  public Set<String> spotlightPacks() {
    return spotlightPacks;
  }

  @Override
  public boolean pauseProcessing() {
    return pauseProcessing;
  }

  @Override
  public boolean activateBundle() {
    return activateBundle;
  }

  @Override
  public boolean installIndices() {
    return installIndices;
  }

  @Override
  public boolean installSpotlights() {
    return installSpotlights;
  }

  @Override
  public boolean disablePacks() {
    return disablePacks;
  }

  @Override
  public String toString() {
    return "InstallTaskParameters{"
        + "authorizationToken=" + authorizationToken + ", "
        + "version=" + version + ", "
        + "packs=" + packs + ", "
        + "spotlightPacks=" + spotlightPacks + ", "
        + "pauseProcessing=" + pauseProcessing + ", "
        + "activateBundle=" + activateBundle + ", "
        + "installIndices=" + installIndices + ", "
        + "installSpotlights=" + installSpotlights + ", "
        + "disablePacks=" + disablePacks
        + "}";
  }

  /**
   * Accepts any InstallTaskParameters, not just this class, and compares through its accessors, so
   * an instance can equal another implementation holding the same values. The reference fields are
   * dereferenced without null checks because build() never lets them be null.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof InstallTaskParameters) {
      InstallTaskParameters that = (InstallTaskParameters) o;
      return this.authorizationToken.equals(that.authorizationToken())
          && this.version.equals(that.version())
          && this.packs.equals(that.packs())
          && this.spotlightPacks.equals(that.spotlightPacks())
          && this.pauseProcessing == that.pauseProcessing()
          && this.activateBundle == that.activateBundle()
          && this.installIndices == that.installIndices()
          && this.installSpotlights == that.installSpotlights()
          && this.disablePacks == that.disablePacks();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying the running value by the same constant and then
    // xoring in that field's hash, so field order matters. Booleans contribute 1231 for true and
    // 1237 for false, the same values Boolean.hashCode uses. The int arithmetic wraps on overflow,
    // which does not matter for a hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= authorizationToken.hashCode();
    h$ *= 1000003;
    h$ ^= version.hashCode();
    h$ *= 1000003;
    h$ ^= packs.hashCode();
    h$ *= 1000003;
    h$ ^= spotlightPacks.hashCode();
    h$ *= 1000003;
    h$ ^= pauseProcessing ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= activateBundle ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= installIndices ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= installSpotlights ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= disablePacks ? 1231 : 1237;
    return h$;
  }

  static final class Builder extends InstallTaskParameters.Builder {
    private @Nullable String authorizationToken;
    private @Nullable String version;
    private @Nullable Set<String> packs;
    private @Nullable Set<String> spotlightPacks;
    private boolean pauseProcessing;
    private boolean activateBundle;
    private boolean installIndices;
    private boolean installSpotlights;
    private boolean disablePacks;
    /**
     * One bit per boolean setting: pauseProcessing 1, activateBundle 2, installIndices 4,
     * installSpotlights 8 and disablePacks 16, so all five set gives 31. A boolean field alone
     * cannot show whether its setter ran, since false is both its default and a legal value.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public InstallTaskParameters.Builder authorizationToken(String authorizationToken) {
        // Null is rejected at once rather than in build(), so the exception points at the faulty
        // call, and a null field in build() can only mean this setter never ran.
        if (authorizationToken == null) {
            throw new NullPointerException("Null authorizationToken");
        }
        this.authorizationToken = authorizationToken;
        return this;
    }
    @Override
    public InstallTaskParameters.Builder version(String version) {
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.version = version;
        return this;
    }
    @Override
    public InstallTaskParameters.Builder packs(Set<String> packs) {
        if (packs == null) {
            throw new NullPointerException("Null packs");
        }
        this.packs = packs;
        return this;
    }
    @Override
    public InstallTaskParameters.Builder spotlightPacks(Set<String> spotlightPacks) {
        if (spotlightPacks == null) {
            throw new NullPointerException("Null spotlightPacks");
        }
        this.spotlightPacks = spotlightPacks;
        return this;
    }
    @Override
    public InstallTaskParameters.Builder pauseProcessing(boolean pauseProcessing) {
        this.pauseProcessing = pauseProcessing;
        // OR keeps the bits from earlier calls, and calling the same setter twice leaves the mask
        // unchanged while the last value wins.
        set$0 |= (byte) 1;
        return this;
    }
    @Override
    public InstallTaskParameters.Builder activateBundle(boolean activateBundle) {
        this.activateBundle = activateBundle;
        set$0 |= (byte) 2;
        return this;
    }
    @Override
    public InstallTaskParameters.Builder installIndices(boolean installIndices) {
        this.installIndices = installIndices;
        set$0 |= (byte) 4;
        return this;
    }
    @Override
    public InstallTaskParameters.Builder installSpotlights(boolean installSpotlights) {
        this.installSpotlights = installSpotlights;
        set$0 |= (byte) 8;
        return this;
    }
    @Override
    public InstallTaskParameters.Builder disablePacks(boolean disablePacks) {
        this.disablePacks = disablePacks;
        set$0 |= (byte) 16;
        return this;
    }
    @Override
    public InstallTaskParameters build() {
        if (set$0 == 31
                && authorizationToken != null
                && version != null
                && packs != null
                && spotlightPacks != null) {
            return new AutoValue_InstallTaskParameters(
                this.authorizationToken,
                this.version,
                this.packs,
                this.spotlightPacks,
                this.pauseProcessing,
                this.activateBundle,
                this.installIndices,
                this.installSpotlights,
                this.disablePacks);
        }
        // Collects every missing setting, references first and then booleans, so one exception
        // names them all. Example: with all four references set but only pauseProcessing and
        // disablePacks, set$0 is 1 + 16 = 17 and the message reads "Missing required properties:
        // activateBundle installIndices installSpotlights".
        StringBuilder missing = new StringBuilder();
        if (authorizationToken == null) {
            missing.append(" authorizationToken");
        }
        if (version == null) {
            missing.append(" version");
        }
        if (packs == null) {
            missing.append(" packs");
        }
        if (spotlightPacks == null) {
            missing.append(" spotlightPacks");
        }
        if ((set$0 & 1) == 0) {
            missing.append(" pauseProcessing");
        }
        if ((set$0 & 2) == 0) {
            missing.append(" activateBundle");
        }
        if ((set$0 & 4) == 0) {
            missing.append(" installIndices");
        }
        if ((set$0 & 8) == 0) {
            missing.append(" installSpotlights");
        }
        if ((set$0 & 16) == 0) {
            missing.append(" disablePacks");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
