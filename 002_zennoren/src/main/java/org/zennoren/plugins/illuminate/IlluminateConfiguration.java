/*
 * Declares the plugin's settings as jadconfig parameters. Each string constant is a configuration
 * key, and each annotated field holds the default that a loaded configuration overrides. jadconfig
 * fills the fields and runs the validators named in each annotation. It then calls
 * validateIlluminateHubVersionCheckInterval, which enforces a rule that a single-value validator
 * cannot express. The keys are public, so the same setting names can be referenced outside this
 * class.
 */
package org.zennoren.plugins.illuminate;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.ValidationException;
import com.github.joschi.jadconfig.ValidatorMethod;
import com.github.joschi.jadconfig.documentation.Documentation;
import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.validators.PositiveDurationValidator;
import com.github.joschi.jadconfig.validators.PositiveIntegerValidator;
import com.github.joschi.jadconfig.validators.StringNotEmptyValidator;
import com.github.joschi.jadconfig.validators.URIAbsoluteValidator;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.shared.utilities.StringUtils;

public class IlluminateConfiguration implements PluginConfigBean {
    /**
     * Prepended to every key below, so DEVELOPMENT_MODE_ENABLED resolves to
     * "illuminate_development_mode_enabled".
     */
    private static final String PREFIX = "illuminate_";

    public static final String DEVELOPMENT_MODE_ENABLED = PREFIX + "development_mode_enabled";

    public static final String DEVELOPMENT_DIRECTORY_RELOAD_ENABLED = PREFIX + "development_directory_reload_enabled";

    public static final String DEVELOPMENT_DIRECTORY_CHECK_INTERVAL_MILLIS = PREFIX + "development_directory_check_interval_millis";

    public static final String PROCESSOR_ENABLED = PREFIX + "processor_enabled";
    public static final String ELASTICSEARCH_INSTALLATION_ENABLED = PREFIX + "elasticsearch_installation_enabled";


    public static final String CONFIG_DIRECTORY = PREFIX + "config_directory";

    public static final String ILLUMINATE_INSTALL_HTTP_CONNECTION_TIMEOUT = PREFIX + "install_http_connection_timeout";

    /**
     * The key strings say "install_output_buffer_drain_interval" and
     * "install_output_buffer_max_retries", which differ from the constant names' wording;
     * configuration files must use the strings.
     */
    public static final String ILLUMINATE_INSTALL_OUTPUT_BUFFER_DRAINING_INTERVAL = PREFIX + "install_output_buffer_drain_interval";
    public static final String ILLUMINATE_INSTALL_OUTPUT_BUFFER_DRAINING_MAX_RETRIES = PREFIX + "install_output_buffer_max_retries";

    public static final String ILLUMINATE_INSTALL_RESTART_INTERVAL = PREFIX + "install_illuminate_restart_interval";
    public static final String ILLUMINATE_INSTALL_RESTART_MAX_RETRIES = PREFIX + "install_illuminate_restart_max_retries";
    public static final String INSTALL_POST_STATUS_DELAY = PREFIX + "post_installation_status_delay";

    public static final String STATUS_PUBLISH_INTERVAL = PREFIX + "status_publish_interval";

    public static final String ILLUMINATE_HUB_BASE_URI = PREFIX + "hub_base_uri";

    public static final String ILLUMINATE_HUB_HTTP_CONNECTION_TIMEOUT = PREFIX + "hub_http_connect_timeout";

    public static final String ILLUMINATE_HUB_NEW_VERSION_CHECK_INTERVAL = PREFIX + "hub_new_version_check_interval";

    public static final String ILLUMINATE_HUB_INDEX_BASE = PREFIX + "hub_index_base";

    public static final String APPLY_TEMPLATE_MAPPING_FIX  = PREFIX + "apply_template_mapping_fix";

    /**
     * Lower bound for any non-zero version check interval; it equals the field default below, so
     * the default passes the validator method.
     */
    private static final Duration MIN_NEW_VERSION_CHECK_INTERVAL = Duration.hours(12);
    private static final int DEFAULT_INSTALL_RETRIES = 150;  // 5 minutes with 2 second default retry interval
    /**
     * Shared two-second default for both the draining interval and the restart interval; changing
     * it moves both, and with 150 retries the total wait becomes 150 × interval (2s gives 300s).
     */
    private static final Duration DEFAULT_INSTALL_SECONDS = Duration.seconds(2);
    /**
     * Three seconds expressed in milliseconds, used as the post-installation status delay default.
     */
    private static final Duration DEFAULT_INSTALL_POST_STATUS_DELAY = Duration.milliseconds(3000);
    /**
     * Default relative index path under the hub; the field using it must also pass
     * StringNotEmptyValidator, so an empty override is rejected.
     */
    private static final String DEFAULT_INDEX_BASE = "index/v3";

    @Documentation("tbd")
    @Parameter(DEVELOPMENT_MODE_ENABLED)
    private boolean developmentMode = false;

    @Documentation("tbd")
    @Parameter(DEVELOPMENT_DIRECTORY_RELOAD_ENABLED)
    private boolean developmentDirectoryReloadEnabled = true;

    /**
     * Held as a plain int of milliseconds, unlike the Duration-typed settings, and checked with
     * PositiveIntegerValidator rather than a duration validator.
     */
    @Documentation("tbd")
    @Parameter(value = DEVELOPMENT_DIRECTORY_CHECK_INTERVAL_MILLIS, validators = PositiveIntegerValidator.class)
    private int developmentDirectoryMonitoringIntervalMillis = 1000;

    @Documentation("tbd")
    @Parameter(PROCESSOR_ENABLED)
    private boolean processorEnabled = true;

    @Documentation("tbd")
    @Parameter(ELASTICSEARCH_INSTALLATION_ENABLED)
    private boolean elasticSearchInstallationEnabled = true;


    /**
     * A relative path, so it resolves against the process working directory unless an absolute
     * path is configured.
     */
    @Documentation("tbd")
    @Parameter(CONFIG_DIRECTORY)
    private Path configPath = Paths.get("illuminate");

    @Documentation("tbd")
    @Parameter(value = ILLUMINATE_INSTALL_HTTP_CONNECTION_TIMEOUT, validators = PositiveDurationValidator.class)
    private Duration installHttpConnectionTimeout = Duration.seconds(10);

    @Documentation("tbd")
    @Parameter(value = ILLUMINATE_INSTALL_OUTPUT_BUFFER_DRAINING_INTERVAL, validators = PositiveDurationValidator.class)
    private Duration installOutputBufferDrainingInterval = DEFAULT_INSTALL_SECONDS;

    /**
     * Pairs with the draining interval above: the retry budget is retries × interval, by default
     * 150 × 2s.
     */
    @Documentation("tbd")
    @Parameter(value = ILLUMINATE_INSTALL_OUTPUT_BUFFER_DRAINING_MAX_RETRIES, validators = PositiveIntegerValidator.class)
    private int installOutputBufferDrainingMaxRetries = DEFAULT_INSTALL_RETRIES;

    @Documentation("tbd")
    @Parameter(value = ILLUMINATE_INSTALL_RESTART_INTERVAL, validators = PositiveDurationValidator.class)
    private Duration installIlluminateRestartInterval = DEFAULT_INSTALL_SECONDS;

    /**
     * Same pairing for restarts: the restart retry count times the restart interval gives the
     * total wait, 300s by default.
     */
    @Documentation("tbd")
    @Parameter(value = ILLUMINATE_INSTALL_RESTART_MAX_RETRIES, validators = PositiveIntegerValidator.class)
    private int installIlluminateRestartMaxRetries = DEFAULT_INSTALL_RETRIES;

    @Documentation("tbd")
    @Parameter(value = INSTALL_POST_STATUS_DELAY, validators = PositiveDurationValidator.class)
    private Duration postInstallStatusDelay = DEFAULT_INSTALL_POST_STATUS_DELAY;

    @Documentation("tbd")
    @Parameter(value = STATUS_PUBLISH_INTERVAL, validators = PositiveDurationValidator.class)
    private Duration illuminateStatusPublishInterval =  Duration.minutes(30);


    // ILLUMINATE HUB PROPERTIES
    @Documentation("tbd")
    @Parameter(value = ILLUMINATE_HUB_BASE_URI, validators = { URIAbsoluteValidator.class })
    private URI illuminateHubBaseUri = URI.create("https://contenthub.example/v1/bundles/");

    /**
     * Hub connections get a 60-second default, longer than the 10-second timeout used for
     * installation requests.
     */
    @Documentation("tbd")
    @Parameter(value = ILLUMINATE_HUB_HTTP_CONNECTION_TIMEOUT, validators = PositiveDurationValidator.class)
    private Duration illuminateHubHttpConnectTimeout =  Duration.seconds(60);

    /**
     * Default equals MIN_NEW_VERSION_CHECK_INTERVAL; 0s is the only value below it that the
     * validator method accepts.
     */
    @Documentation("tbd")
    @Parameter(value = ILLUMINATE_HUB_NEW_VERSION_CHECK_INTERVAL, validators = PositiveDurationValidator.class)
    private Duration illuminateHubNewVersionCheckInterval =  Duration.hours(12);

    @Documentation("tbd")
    @Parameter(value = ILLUMINATE_HUB_INDEX_BASE, validators = { StringNotEmptyValidator.class })
    private String illuminateHubIndexBase = DEFAULT_INDEX_BASE;

    @Documentation("tbd")
    @Parameter(APPLY_TEMPLATE_MAPPING_FIX)
    private boolean applyTemplateMappingFix = true;

    /**
     * jadconfig invokes methods annotated this way after the fields are populated, so this sees
     * the configured interval rather than only the default.
     */
    @ValidatorMethod
    public void validateIlluminateHubVersionCheckInterval() throws ValidationException {
        // Only non-zero values shorter than twelve hours fail: 0s makes the first comparison false
        // and passes, 6h is non-zero and below the minimum and throws, and 24h passes.
        if ( illuminateHubNewVersionCheckInterval.compareTo(Duration.seconds(0)) != 0 &&
                illuminateHubNewVersionCheckInterval.compareTo(MIN_NEW_VERSION_CHECK_INTERVAL) < 0 ) {
            // The message includes both the rejected value and the key name, so the operator can
            // find the offending setting.
            throw new ValidationException(StringUtils.f("[%s] is an invalid [%s] setting. This must be set equal to 0s " +
                    "(to disable Illuminate version checks), or greater or equal to than 12 hours.",
                    illuminateHubNewVersionCheckInterval, ILLUMINATE_HUB_NEW_VERSION_CHECK_INTERVAL));
        }
    }



}
