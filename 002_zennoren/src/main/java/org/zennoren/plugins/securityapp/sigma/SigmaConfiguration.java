/*
 * Binds the Sigma plugin's settings from configuration keys that all start with "sigma_", with
 * defaults and validators. Each private field takes its key from one of the constants through
 * @Parameter, so renaming a constant changes the key the setting is read from.
 */
package org.zennoren.plugins.securityapp.sigma;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.documentation.Documentation;
import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.validators.PositiveDurationValidator;
import com.github.joschi.jadconfig.validators.PositiveIntegerValidator;
import com.github.joschi.jadconfig.validators.StringNotEmptyValidator;

import org.graylog2.configuration.PathConfiguration;
import org.graylog2.plugin.PluginConfigBean;

public class SigmaConfiguration extends PathConfiguration implements PluginConfigBean {
    public static final int DEFAULT_MAX_RULE_SIZE = 60000;
    /**
     * Every key constant below is PREFIX plus a suffix. For example, MAX_RULE_LENGTH resolves to
     * "sigma_max_rule_length".
     */
    public static final String PREFIX = "sigma_";
    public static final String MAX_RULE_LENGTH = PREFIX + "max_rule_length";
    public static final String STATUS_SYNC_INTERVAL = PREFIX + "status_sync_interval";
    public static final String MAX_SEARCH_INTERVAL = PREFIX + "max_search_interval";
    public static final String MIN_EXECUTION_INTERVAL = PREFIX + "min_execution_interval";
    public static final String GITHUB_IMPORT_USERNAME = PREFIX + "github_import_username";
    public static final String GITHUB_IMPORT_REPO = PREFIX + "github_import_repo";
    public static final String GITHUB_IMPORT_USER_AGENT = PREFIX + "github_import_user_agent";
    public static final String GITHUB_IMPORT_SEARCH_INTERVAL = PREFIX + "github_import_search_interval";
    public static final String GITHUB_IMPORT_EXECUTION_INTERVAL = PREFIX + "github_import_execution_interval";
    public static final String GIT_REPOSITORY_DIR = PREFIX + "git_repository_dir";

    /**
     * PositiveIntegerValidator rejects zero and negative values, so the length limit is always at
     * least 1. It defaults to DEFAULT_MAX_RULE_SIZE (60000).
     */
    @Documentation("tbd")
    @Parameter(value = MAX_RULE_LENGTH, validators = PositiveIntegerValidator.class)
    private Integer maxRuleLength = DEFAULT_MAX_RULE_SIZE;

    /**
     * StringNotEmptyValidator rejects an empty value, so username, repo and userAgent can be
     * overridden but not blanked.
     */
    @Documentation("tbd")
    @Parameter(value = GITHUB_IMPORT_USERNAME, validators = StringNotEmptyValidator.class)
    private String username = "SigmaHQ";

    /**
     * PositiveDurationValidator rejects zero or negative durations for this interval and for the
     * other Duration settings below.
     */
    @Documentation("tbd")
    @Parameter(value = STATUS_SYNC_INTERVAL, validators = PositiveDurationValidator.class)
    private Duration statusSyncInterval = Duration.minutes(15);

    @Documentation("tbd")
    @Parameter(value = MAX_SEARCH_INTERVAL, validators = PositiveDurationValidator.class)
    private Duration maxSearchInterval = Duration.days(7);

    @Documentation("tbd")
    @Parameter(value = MIN_EXECUTION_INTERVAL, validators = PositiveDurationValidator.class)
    private Duration minExecutionInterval = Duration.minutes(5);

    @Documentation("tbd")
    @Parameter(value = GITHUB_IMPORT_REPO, validators = StringNotEmptyValidator.class)
    private String repo = "sigma";

    @Documentation("tbd")
    @Parameter(value = GITHUB_IMPORT_USER_AGENT, validators = StringNotEmptyValidator.class)
    private String userAgent = "graylog-enterprise; sigma-rule-import";

    @Documentation("tbd")
    @Parameter(value = GITHUB_IMPORT_SEARCH_INTERVAL, validators = PositiveDurationValidator.class)
    private Duration searchInterval = Duration.minutes(5);

    @Documentation("tbd")
    @Parameter(value = GITHUB_IMPORT_EXECUTION_INTERVAL, validators = PositiveDurationValidator.class)
    private Duration importExecutionInterval = Duration.minutes(15);

    /**
     * This has no validator and no default, so the field stays null unless the key is set.
     */
    @Documentation("tbd")
    @Parameter(GIT_REPOSITORY_DIR)
    private String gitRepositoryDir;
}
