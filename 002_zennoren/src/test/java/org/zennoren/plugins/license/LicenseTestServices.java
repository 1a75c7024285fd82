package org.zennoren.plugins.license;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.zennoren.plugins.license.drawdown.contract.ContractDbService;
import org.zennoren.plugins.license.drawdown.threshold.TrafficThresholdEmailSender;
import org.zennoren.plugins.license.drawdown.threshold.TrafficThresholdService;
import org.zennoren.plugins.license.drawdown.traffic.RemainingTrafficDbService;
import org.zennoren.plugins.license.jwt.JwtLicenseParser;
import org.zennoren.plugins.license.violations.TrafficLimitViolationService;
import org.zennoren.plugins.traffic.TrafficEventThrottlingTracker;
import org.graylog2.audit.LoggingAuditEventSender;
import org.graylog2.cluster.NodeService;
import org.graylog2.configuration.EmailConfiguration;
import org.graylog2.configuration.HttpConfiguration;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.MongoConnection;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.cluster.ClusterId;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.plugin.system.SimpleNodeId;
import org.graylog2.shared.bindings.providers.ObjectMapperProvider;
import org.graylog2.shared.email.EmailFactory;
import org.graylog2.shared.system.activities.ActivityWriter;
import org.graylog2.system.traffic.TrafficCounterService;

/**
 * The license services as the server wires them, on an in-process MongoDB, for a cluster with the
 * id TestLicenses.CLUSTER_ID.
 */
final class LicenseTestServices implements AutoCloseable {
    final MongoConnection mongoConnection = new MongoConnection(null);
    final ObjectMapper objectMapper = new ObjectMapperProvider().get();
    final ClusterConfigService clusterConfigService = new ClusterConfigService(mongoConnection, objectMapper);
    final NodeId nodeId = new SimpleNodeId("test-node");
    final LicenseServiceImpl licenseService;
    final LicenseChecker licenseChecker;
    private final JwtLicenseParser parser;
    private final ContractDbService contractDbService;
    private final RemainingTrafficDbService remainingTrafficDbService;
    private final TrafficThresholdService thresholdService;

    LicenseTestServices(JwtLicenseParser parser) {
        clusterConfigService.write(ClusterId.create(TestLicenses.CLUSTER_ID));
        final MongoCollections mongoCollections = new MongoCollections(objectMapper, mongoConnection);
        final EmailConfiguration emailConfiguration = new EmailConfiguration();
        final TrafficThresholdService thresholdService = new TrafficThresholdService(clusterConfigService,
                new TrafficThresholdEmailSender(new EmailFactory(emailConfiguration), emailConfiguration, new HttpConfiguration()),
                new TrafficLimitViolationService(clusterConfigService), new ActivityWriter(),
                new LoggingAuditEventSender(), nodeId);
        this.remainingTrafficDbService = new RemainingTrafficDbService(mongoCollections);
        this.contractDbService = new ContractDbService(mongoCollections, remainingTrafficDbService);
        this.thresholdService = thresholdService;
        this.parser = parser;
        this.licenseService = new LicenseServiceImpl(mongoCollections, new ClusterEventBus(), parser,
                contractDbService, thresholdService, new TrafficEventThrottlingTracker(mongoConnection));
        this.licenseChecker = new LicenseChecker(licenseService, new TrafficCounterService(mongoConnection),
                clusterConfigService, new NodeService(nodeId));
    }

    /** A license manager over the licenses installed so far. */
    DefaultLicenseManager licenseManager() {
        return new DefaultLicenseManager(licenseChecker, new MetricRegistry(), licenseService, contractDbService,
                parser, remainingTrafficDbService, thresholdService);
    }

    @Override
    public void close() {
        mongoConnection.close();
    }
}
