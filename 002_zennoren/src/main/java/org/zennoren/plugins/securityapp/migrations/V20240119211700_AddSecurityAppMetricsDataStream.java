/*
 * Runs a one-time upgrade step that sets up two metrics data streams, one for investigations and
 * one for events, whose names come from injected named settings. The upgrade checks the license
 * first, then the search backend version, and asks the creator to ensure each stream only when
 * both checks pass.
 */
package org.zennoren.plugins.securityapp.migrations;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.ZonedDateTime;

import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.metrics.MetricsDataStreamCreator;
import org.zennoren.plugins.securityapp.metrics.SecurityMetricsSearchVersionChecker;
import org.graylog2.migrations.Migration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V20240119211700_AddSecurityAppMetricsDataStream extends Migration
{
	private static final Logger LOG = LoggerFactory.getLogger(V20240119211700_AddSecurityAppMetricsDataStream.class);
	
	private final SecurityMetricsSearchVersionChecker versionChecker;
	private final String investigationsDataStreamName;
	private final String eventsDataStreamName;
	private final MetricsDataStreamCreator dataStreamCreator;
	private final SecurityLicenseChecker licenseChecker;
	
	@Inject
	public V20240119211700_AddSecurityAppMetricsDataStream(MetricsDataStreamCreator dataStreamCreator, SecurityLicenseChecker licenseChecker, SecurityMetricsSearchVersionChecker versionChecker, @Named("security_app_investigations_metrics_datastream_name") String investigationsDataStreamName, @Named("security_app_events_metrics_datastream_name") String eventsDataStreamName)
	{
		this.licenseChecker = licenseChecker;
		this.versionChecker = versionChecker;
		this.dataStreamCreator = dataStreamCreator;
		this.investigationsDataStreamName = investigationsDataStreamName;
		this.eventsDataStreamName = eventsDataStreamName;
	}	
	
	@Override
	public ZonedDateTime createdAt()
	{
		// Fixed creation time reported for this migration; it matches the date and time in the
		// class name.
		return ZonedDateTime.parse("2024-01-19T21:17:00Z");
	}

	@Override
	public void upgrade()
	{
		// Either failed check only logs a warning and returns normally, so the upgrade ends
		// without an error and without touching any data stream.
		if (!licenseChecker.hasValidLicense())
		{
			LOG.warn("A valid Security license is required to use Graylog Security metrics.");
			return;
		}

		if (!versionChecker.supportsMetrics())
		{
			LOG.warn("OpenSearch version 2.0 or greater is required to use Graylog Security metrics.");
			return;
		}

		// The investigations stream goes first; if that call throws, the events stream is not
		// attempted.
		dataStreamCreator.ensureDataStream(investigationsDataStreamName);
		dataStreamCreator.ensureDataStream(eventsDataStreamName);
	}
}
