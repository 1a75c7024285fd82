package org.zennoren.plugins.scheduler;

import org.graylog2.cluster.leader.LeaderElectionService;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/** Every node runs scheduled jobs with a valid licence; without one, only the leader does. */
class EnterpriseJobSchedulerConfigTest {
    private static EnterpriseJobSchedulerConfig config(boolean validLicence, boolean leader) {
        return new EnterpriseJobSchedulerConfig(2, new JobSchedulerLicenseCheck(null) {
            @Override
            public boolean isValid() {
                return validLicence;
            }
        }, new LeaderElectionService() {
            @Override
            public boolean isLeader() {
                return leader;
            }
        });
    }

    @Test
    void anyNodeRunsJobsWithAValidLicence() {
        assertThat(config(true, false).canExecute()).isTrue();
    }

    @Test
    void withoutALicenceOnlyTheLeaderRunsJobs() {
        assertThat(config(false, true).canExecute()).isTrue();
        assertThat(config(false, false).canExecute()).isFalse();
    }
}
