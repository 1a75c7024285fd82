/*
 * Binds the plug-in's OpenSearch anomaly detection settings to fields through JadConfig
 * `@Parameter` annotations, one key constant per field. Each key is the shared prefix plus a
 * setting name. A field's initializer is its value when the key is absent from the configuration.
 * Duration settings marked with `PositiveDurationValidator` must be positive durations.
 */
package org.zennoren.plugins.securityapp.anomaly;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.validators.PositiveDurationValidator;

import javax.inject.Singleton;

import org.graylog2.plugin.PluginConfigBean;

@Singleton
public class AnomalyDetectionConfiguration implements PluginConfigBean
{
  /**
   * Every key starts with this prefix, so `RETRIEVAL_PAGE_SIZE` becomes
   * "opensearch_anomaly_retrieval_page_size".
   */
  private static final String PREFIX = "opensearch_anomaly_";

  public static final String RETRIEVAL_INTERVAL = PREFIX + "retrieval_interval";
  /**
   * Built on the retrieval interval key rather than the prefix, giving
   * "opensearch_anomaly_retrieval_interval_offset_override".
   */
  public static final String RETRIEVAL_INTERVAL_OFFSET_OVERRIDE = RETRIEVAL_INTERVAL + "_offset_override";
  public static final String RETRIEVAL_INIT_START = PREFIX + "retrieval_init_start";
  public static final String RETRIEVAL_PAGE_SIZE = PREFIX + "retrieval_page_size";
  public static final String RESET_RETRIEVAL = PREFIX + "reset_retrieval";
  public static final String STATUS_SYNC_INTERVAL = PREFIX + "status_sync_interval";
  public static final String DETECTOR_DEFAULT_INTERVAL = PREFIX + "detector_default_interval";
  public static final String DETECTOR_DEFAULT_WINDOW_DELAY = PREFIX + "detector_default_window_delay";
  public static final String DETECTOR_DEFAULT_SHINGLE_SIZE = PREFIX + "detector_default_shingle_size";
  public static final String RETRIEVE_SAMPLE_DATA = PREFIX + "retrieve_sample_anomaly_data";

  @Parameter(value = RETRIEVAL_INTERVAL, validators = PositiveDurationValidator.class, required = true)
  private Duration anomalyRetrievalInterval = Duration.minutes(5);

  /**
   * Not required and has no initializer, so it stays null when the key is not set.
   */
  @Parameter(value = RETRIEVAL_INTERVAL_OFFSET_OVERRIDE, validators = PositiveDurationValidator.class)
  private Duration retrievalPeriodOffsetOverride;

  @Parameter(value = RETRIEVAL_INIT_START, validators = PositiveDurationValidator.class, required = true)
  private Duration retrievalInitStart = Duration.days(1);

  /**
   * Page size for retrieval, 500 unless configured; no validator limits its range.
   */
  @Parameter(value = RETRIEVAL_PAGE_SIZE, required = true)
  private int retrievalPageSize = 500;

  @Parameter(value = RESET_RETRIEVAL, required = true)
  private boolean resetAnomalyRetrieval = false;

  @Parameter(value = STATUS_SYNC_INTERVAL, required = true)
  private Duration statusSyncInterval = Duration.minutes(1);

  @Parameter(value = DETECTOR_DEFAULT_INTERVAL, validators = PositiveDurationValidator.class, required = true)
  private Duration defaultInterval = Duration.minutes(5);

  @Parameter(value = DETECTOR_DEFAULT_WINDOW_DELAY, validators = PositiveDurationValidator.class, required = true)
  private Duration defaultWindowDelay = Duration.minutes(1);

  /**
   * Shingle size default for new detectors; like the page size it has no validator.
   */
  @Parameter(value = DETECTOR_DEFAULT_SHINGLE_SIZE, required = true)
  private int defaultShingleSize = 1;

  @Parameter(value = RETRIEVE_SAMPLE_DATA, required = true)
  private boolean retrieveSampleAnomalyData = false;
}
