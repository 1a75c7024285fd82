/*
 * Checks the rule that an enabled scheduled import runs at most once an hour. A zero interval from
 * the REST view is reported under "interval", 90 minutes passes and 30 minutes fails. A disabled
 * schedule passes even with a zero interval.
 */
package org.zennoren.plugins.securityapp.asset.scheduling;

import org.junit.jupiter.api.Test;
import org.zennoren.plugins.securityapp.asset.vulnerability.rest.ScheduledConfigView;

import java.time.Duration;

import static org.assertj.core.api.Assertions.assertThat;

class ScheduledImportConfigTest {
    @Test
    void anEnabledScheduleRunsAtMostHourlyAndADisabledOneIsNotChecked() {
        assertThat(new ScheduledConfigView(true, 0).validate().getErrors()).containsKey("interval");
        assertThat(ScheduledImportConfig.builder().enabled(true).interval(Duration.ofMinutes(90)).build().validate().failed()).isFalse();
        assertThat(ScheduledImportConfig.builder().enabled(true).interval(Duration.ofMinutes(30)).build().validate().failed()).isTrue();
        assertThat(new ScheduledConfigView(false, 0).toDto().validate().failed()).isFalse();
    }
}
