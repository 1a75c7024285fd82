/*
 * Holds the license reporter settings (server URL, start delay and repeat interval) with their
 * defaults, and rejects a delay or interval larger than its default when the configuration is
 * validated.
 */
package org.zennoren.plugins.license;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.ValidationException;
import com.github.joschi.jadconfig.ValidatorMethod;
import com.github.joschi.jadconfig.documentation.Documentation;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.graylog2.plugin.PluginConfigBean;
import org.joda.time.Duration;
import org.joda.time.Period;

public class LicenseReportConfig implements PluginConfigBean {

    static final URL DEFAULT_URL;

    static {
    	URL url = null;
		try {
		    // (not so) simple way to avoid "unreported exception MalformedURLException"
			url = URI.create("https://license-reports.example/report").toURL();
		} catch (MalformedURLException e) { /* can never happen */ }
		DEFAULT_URL = url;
	}

    static final Duration DEFAULT_DELAY = Duration.standardMinutes(5);
    static final Period DEFAULT_INTERVAL = Period.hours(1);

    private static final String PREFIX = "license_reporter_";
    static final String URL = PREFIX+"url";
    static final String DELAY = PREFIX+"delay";
    static final String INTERVAL = PREFIX+"interval";

    @Documentation("tbd")
    @Parameter(value = URL, required = true)
    private URL reporterUrl = DEFAULT_URL;

    @Documentation("tbd")
    @Parameter(value = DELAY)
    private Duration delay = DEFAULT_DELAY;

    @Documentation("tbd")
    @Parameter(value = INTERVAL)
    private Period interval = DEFAULT_INTERVAL;

    @ValidatorMethod
    public void validate() throws ValidationException {
        try {
            // The delay may only shrink: 5 minutes passes, while 10 minutes fails because the
            // 5-minute default is shorter than it.
            if (DEFAULT_DELAY.isShorterThan(this.delay)) {
                throw new ValidationException("Invalid license report delay.");
            }

            // Both periods are compared as standard durations, so 30 minutes passes and 2 hours
            // fails; a period holding months or years cannot be converted, Joda throws
            // UnsupportedOperationException, and the catch below turns that into a validation
            // error.
            if (DEFAULT_INTERVAL.toStandardDuration().isShorterThan(this.interval.toStandardDuration())) {
                throw new ValidationException("Invalid license report interval.");
            }

        } catch (UnsupportedOperationException e) {
            throw new ValidationException(e);
        }
    }
}
