/*
 * Names the detector states and records whether each counts as enabled. `INIT` and `RUNNING` are
 * enabled, while `DISABLED` and the `UNKNOWN` fallback are not.
 */
package org.zennoren.plugins.securityapp.anomaly;

public enum AnomalyDetectorStatus
{
  INIT(true),
  RUNNING(true),
  DISABLED(false),
  UNKNOWN(false);

  private final boolean enabled;

  AnomalyDetectorStatus(boolean enabled)
  {
    this.enabled = enabled;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public static boolean isEnabledStatus(String name)
  {
    return getByNameOrDefault(name).isEnabled();
  }

  /**
   * Matches ignoring case, so "running" gives `RUNNING`. A null or unmatched name gives `UNKNOWN`.
   */
  public static AnomalyDetectorStatus getByNameOrDefault(String name)
  {
    for(AnomalyDetectorStatus status: AnomalyDetectorStatus.values())
    {
      if(status.name().equalsIgnoreCase(name)) return status;
    }
    return UNKNOWN;
  }
}
