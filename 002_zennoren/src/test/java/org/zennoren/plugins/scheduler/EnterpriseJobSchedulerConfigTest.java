/*
 * Checks that an EnterpriseJobSchedulerConfig whose licence check always reports invalid lets
 * canExecute succeed only on a node that the leader election service reports as leader.
 */
package org.zennoren.plugins.scheduler;

import org.graylog2.cluster.leader.LeaderElectionService;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/** Without a valid licence, only the leader runs scheduled jobs. */
class EnterpriseJobSchedulerConfigTest {
    /**
     * Stubs both collaborators, so canExecute can depend on nothing but the fixed leader flag.
     */
    private static EnterpriseJobSchedulerConfig configWithoutLicence(boolean leader) {
        return new EnterpriseJobSchedulerConfig(2, new JobSchedulerLicenseCheck(null) {
            @Override
            public boolean isValid() {
                return false;
            }
        }, new LeaderElectionService() {
            @Override
            public boolean isLeader() {
                return leader;
            }
        });
    }

    @Test
    void withoutALicenceOnlyTheLeaderRunsJobs() {
        assertThat(configWithoutLicence(true).canExecute()).isTrue();
        assertThat(configWithoutLicence(false).canExecute()).isFalse();
    }
}
