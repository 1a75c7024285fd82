/*
 * Binds each integration's input, transport and codec under a fixed name, plus its checkpoint
 * subtypes and REST resource. It then installs assisted-inject factories, a periodical, a
 * migration and audit event types. It also provides one named ScheduledExecutorService for each of
 * fourteen integrations. IntegrationsJoinTest passes this module with LicensePluginModule to the
 * host, so its count of 21 input types, its REST paths and its lookup of the Bitdefender codec all
 * depend on what is registered here.
 */
package org.zennoren.enterprise.integrations;

import com.google.inject.Provides;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import jakarta.inject.Named;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.zennoren.enterprise.integrations.audit.EnterpriseIntegrationsAuditEventTypes;
import org.zennoren.enterprise.integrations.azure.AzureLogsCheckpoints;
import org.zennoren.enterprise.integrations.azure.AzureLogsCodec;
import org.zennoren.enterprise.integrations.azure.AzureLogsInput;
import org.zennoren.enterprise.integrations.azure.AzureLogsTransport;
import org.zennoren.enterprise.integrations.azure.api.AzureLogsResource;
import org.zennoren.enterprise.integrations.azure.external.AzureCheckpointStore;
import org.zennoren.enterprise.integrations.azure.external.AzureCheckpointStoreCleanupService;
import org.zennoren.enterprise.integrations.azure.external.AzureLogsProcessor;
import org.zennoren.enterprise.integrations.bitddefender.BitdefenderInput;
import org.zennoren.enterprise.integrations.bitddefender.BitdefenderTransport;
import org.zennoren.enterprise.integrations.crowdstrike.CrowdStrikeCheckpoints;
import org.zennoren.enterprise.integrations.crowdstrike.CrowdStrikeCodec;
import org.zennoren.enterprise.integrations.crowdstrike.CrowdStrikeInput;
import org.zennoren.enterprise.integrations.crowdstrike.CrowdStrikeResourceCheckpoints;
import org.zennoren.enterprise.integrations.crowdstrike.CrowdStrikeTransport;
import org.zennoren.enterprise.integrations.crowdstrike.api.CrowdStrikeResource;
import org.zennoren.enterprise.integrations.crowdstrike.external.ResourceStreamReader;
import org.zennoren.enterprise.integrations.crowdstrike.external.ResourceStreamReaderPool;
import org.zennoren.enterprise.integrations.f5networks.F5Codec;
import org.zennoren.enterprise.integrations.f5networks.F5Input;
import org.zennoren.enterprise.integrations.f5networks.F5Offset;
import org.zennoren.enterprise.integrations.f5networks.F5Transport;
import org.zennoren.enterprise.integrations.f5networks.api.F5Resource;
import org.zennoren.enterprise.integrations.gcp.GCPCheckPoints;
import org.zennoren.enterprise.integrations.gcp.GCPCodec;
import org.zennoren.enterprise.integrations.gcp.GCPInput;
import org.zennoren.enterprise.integrations.gcp.GCPTransport;
import org.zennoren.enterprise.integrations.gcp.api.GCPResource;
import org.zennoren.enterprise.integrations.gcp.service.BigQueryService;
import org.zennoren.enterprise.integrations.generics3.GenericS3Codec;
import org.zennoren.enterprise.integrations.generics3.GenericS3Input;
import org.zennoren.enterprise.integrations.generics3.GenericS3Transport;
import org.zennoren.enterprise.integrations.generics3.api.GenericS3Resource;
import org.zennoren.enterprise.integrations.gmail.GmailCheckpoint;
import org.zennoren.enterprise.integrations.gmail.GmailCodec;
import org.zennoren.enterprise.integrations.gmail.GmailInput;
import org.zennoren.enterprise.integrations.gmail.GmailTransport;
import org.zennoren.enterprise.integrations.gmail.api.GmailResource;
import org.zennoren.enterprise.integrations.googleworkspace.WorkspaceCheckpoints;
import org.zennoren.enterprise.integrations.googleworkspace.WorkspaceCodec;
import org.zennoren.enterprise.integrations.googleworkspace.WorkspaceInput;
import org.zennoren.enterprise.integrations.googleworkspace.WorkspaceTransport;
import org.zennoren.enterprise.integrations.googleworkspace.api.WorkspaceResource;
import org.zennoren.enterprise.integrations.googleworkspacev2.GoogleWorkspaceV2Checkpoints;
import org.zennoren.enterprise.integrations.googleworkspacev2.GoogleWorkspaceV2Codec;
import org.zennoren.enterprise.integrations.googleworkspacev2.GoogleWorkspaceV2Input;
import org.zennoren.enterprise.integrations.googleworkspacev2.GoogleWorkspaceV2Transport;
import org.zennoren.enterprise.integrations.googleworkspacev2.api.GoogleWorkspaceV2Resource;
import org.zennoren.enterprise.integrations.microsoftdefender.DefenderCheckpoints;
import org.zennoren.enterprise.integrations.microsoftdefender.DefenderCodec;
import org.zennoren.enterprise.integrations.microsoftdefender.DefenderInput;
import org.zennoren.enterprise.integrations.microsoftdefender.DefenderTransport;
import org.zennoren.enterprise.integrations.microsoftdefender.api.DefenderResource;
import org.zennoren.enterprise.integrations.microsoftgraph.GraphCheckpoints;
import org.zennoren.enterprise.integrations.microsoftgraph.GraphCodec;
import org.zennoren.enterprise.integrations.microsoftgraph.GraphInput;
import org.zennoren.enterprise.integrations.microsoftgraph.GraphTransport;
import org.zennoren.enterprise.integrations.microsoftgraph.api.GraphResource;
import org.zennoren.enterprise.integrations.mimecast.MimecastCodec;
import org.zennoren.enterprise.integrations.mimecast.MimecastInput;
import org.zennoren.enterprise.integrations.mimecast.MimecastOffset;
import org.zennoren.enterprise.integrations.mimecast.MimecastTransport;
import org.zennoren.enterprise.integrations.mimecast.api.MimecastResource;
import org.zennoren.enterprise.integrations.mimecastv2.MimecastV2Codec;
import org.zennoren.enterprise.integrations.mimecastv2.MimecastV2Input;
import org.zennoren.enterprise.integrations.mimecastv2.MimecastV2Offset;
import org.zennoren.enterprise.integrations.mimecastv2.MimecastV2Transport;
import org.zennoren.enterprise.integrations.mimecastv2.api.MimecastV2Resource;
import org.zennoren.enterprise.integrations.office365.O365Checkpoints;
import org.zennoren.enterprise.integrations.office365.Office365Codec;
import org.zennoren.enterprise.integrations.office365.Office365Input;
import org.zennoren.enterprise.integrations.office365.Office365Transport;
import org.zennoren.enterprise.integrations.office365.api.O365Resource;
import org.zennoren.enterprise.integrations.okta.OktaSyslogCheckpoint;
import org.zennoren.enterprise.integrations.okta.OktaSyslogCodec;
import org.zennoren.enterprise.integrations.okta.OktaSyslogInput;
import org.zennoren.enterprise.integrations.okta.OktaSyslogTransport;
import org.zennoren.enterprise.integrations.onepassword.OnePasswordCheckpoints;
import org.zennoren.enterprise.integrations.onepassword.OnePasswordCodec;
import org.zennoren.enterprise.integrations.onepassword.OnePasswordInput;
import org.zennoren.enterprise.integrations.onepassword.OnePasswordTransport;
import org.zennoren.enterprise.integrations.onepassword.api.OnePasswordResource;
import org.zennoren.enterprise.integrations.salesforce.SalesforceCheckpoints;
import org.zennoren.enterprise.integrations.salesforce.SalesforceCodec;
import org.zennoren.enterprise.integrations.salesforce.SalesforceInput;
import org.zennoren.enterprise.integrations.salesforce.SalesforceTransport;
import org.zennoren.enterprise.integrations.salesforce.V20241206130500_MigrateSalesforceInputToBaseUrl;
import org.zennoren.enterprise.integrations.salesforce.api.SalesforceResource;
import org.zennoren.enterprise.integrations.sophos.SophosCodec;
import org.zennoren.enterprise.integrations.sophos.SophosInput;
import org.zennoren.enterprise.integrations.sophos.SophosOffset;
import org.zennoren.enterprise.integrations.sophos.SophosTransport;
import org.zennoren.enterprise.integrations.sophos.api.SophosResource;
import org.zennoren.enterprise.integrations.symantecedr.SymantecEDRCodec;
import org.zennoren.enterprise.integrations.symantecedr.SymantecEDRInput;
import org.zennoren.enterprise.integrations.symantecedr.SymantecEDROffset;
import org.zennoren.enterprise.integrations.symantecedr.SymantecEDRTransport;
import org.zennoren.enterprise.integrations.symantecedr.api.SymantecEDRResource;
import org.zennoren.enterprise.integrations.symantecses.EventStreamReader;
import org.zennoren.enterprise.integrations.symantecses.SymantecSESCodec;
import org.zennoren.enterprise.integrations.symantecses.SymantecSESInput;
import org.zennoren.enterprise.integrations.symantecses.SymantecSESOffset;
import org.zennoren.enterprise.integrations.symantecses.SymantecSESPollerTask;
import org.zennoren.enterprise.integrations.symantecses.SymantecSESTransport;
import org.zennoren.enterprise.integrations.symantecses.api.SymantecSESResource;
import org.zennoren.plugins.cef.codec.CEFCodec;
import org.graylog2.plugin.PluginModule;
import org.zennoren.enterprise.integrations.awssecuritylake.SecurityLakeCodec;
import org.zennoren.enterprise.integrations.awssecuritylake.SecurityLakeInput;
import org.zennoren.enterprise.integrations.awssecuritylake.SecurityLakeTransport;
import org.zennoren.enterprise.integrations.awssecuritylake.api.SecurityLakeResource;

/**
 * Registers the integrations' inputs, transports, codecs, checkpoints, REST resources, periodical,
 * migration and audit types as EnterpriseIntegrationsModule does, for tests, without that module's
 * outputs, data adapters, notifications and forwarder input. The host's CEF codec is registered here too.
 */
public class IntegrationsTestModule extends PluginModule {
    /**
     * Most blocks follow one pattern: addMessageInput registers the input type, and addTransport
     * and addCodec bind the implementation under the given string key. registerJacksonSubtype ties
     * a checkpoint class to the type id Jackson writes into its serialized JSON, and
     * addRestResource exposes the integration's API. The string keys are what the bindings are
     * found by, so each must be kept exactly as written.
     */
    @Override
    protected void configure() {
        // F5 shows the full set: input, transport, codec, one checkpoint subtype and a resource,
        // and IntegrationsJoinTest calls its content_types path.
        addMessageInput(F5Input.class);
        addTransport("F5 BIG-IP Log Events", F5Transport.class);
        addCodec("F5Codec", F5Codec.class);
        // Jackson writes this type id beside a stored checkpoint and reads it back to choose
        // F5Offset, so changing it leaves checkpoints saved under the old id without a matching
        // class.
        registerJacksonSubtype(F5Offset.class, "F5_syslog_checkpoint");
        addRestResource(F5Resource.class);

        // CrowdStrike's reader and reader-pool factories are installed further down, apart from
        // this block.
        addMessageInput(CrowdStrikeInput.class);
        addTransport("CrowdStrike", CrowdStrikeTransport.class);
        addCodec("CrowdStrikeCodec", CrowdStrikeCodec.class);
        // CrowdStrike is the only integration here with two checkpoint classes, each under its own
        // id, so each kind of stored checkpoint resolves to its own class.
        registerJacksonSubtype(CrowdStrikeCheckpoints.class, "crowdStrike_logs_checkpoint");
        registerJacksonSubtype(CrowdStrikeResourceCheckpoints.class, "crowdStrike_resource_stream_checkpoint");
        addRestResource(CrowdStrikeResource.class);

        // Azure is also wired further down through two assisted factories and a cleanup
        // periodical, besides its named executor.
        addMessageInput(AzureLogsInput.class);
        addTransport("Azure Event Hubs", AzureLogsTransport.class);
        addCodec("AzureLogsCodec", AzureLogsCodec.class);
        registerJacksonSubtype(AzureLogsCheckpoints.class, "azure_log_checkpoint");
        addRestResource(AzureLogsResource.class);

        addMessageInput(DefenderInput.class);
        addTransport("Microsoft Defender for Endpoint", DefenderTransport.class);
        addCodec("DefenderCodec", DefenderCodec.class);
        registerJacksonSubtype(DefenderCheckpoints.class, "defender_alerts_checkpoint");
        addRestResource(DefenderResource.class);

        addMessageInput(GraphInput.class);
        addTransport("Microsoft Graph", GraphTransport.class);
        // The codec keys follow no single convention: some end in Codec and some, like this one,
        // are snake case. Each must be matched as written, not derived from the integration name.
        addCodec("graph_codec", GraphCodec.class);
        registerJacksonSubtype(GraphCheckpoints.class, "graph_checkpoint");
        addRestResource(GraphResource.class);

        addMessageInput(OnePasswordInput.class);
        addTransport("1Password Log Events", OnePasswordTransport.class);
        addCodec("OnePasswordCodec", OnePasswordCodec.class);
        registerJacksonSubtype(OnePasswordCheckpoints.class, "onePassword_checkpoint");
        addRestResource(OnePasswordResource.class);

        addMessageInput(SalesforceInput.class);
        addTransport("Salesforce", SalesforceTransport.class);
        addCodec("SalesforceCodec", SalesforceCodec.class);
        registerJacksonSubtype(SalesforceCheckpoints.class, "salesforce_alerts_checkpoint");
        addRestResource(SalesforceResource.class);

        addMessageInput(SymantecEDRInput.class);
        addTransport("Symantec EDR Events", SymantecEDRTransport.class);
        addCodec("SymantecEDRCodec", SymantecEDRCodec.class);
        registerJacksonSubtype(SymantecEDROffset.class, "SymantecEDR_syslog_checkpoint");
        addRestResource(SymantecEDRResource.class);

        // Symantec SES relies on the EventStreamReader and SymantecSESPollerTask factories
        // installed below, and this module provides no named executor for it.
        addMessageInput(SymantecSESInput.class);
        addTransport("Symantec SES Events", SymantecSESTransport.class);
        addCodec("SymantecSESCodec", SymantecSESCodec.class);
        registerJacksonSubtype(SymantecSESOffset.class, "SymantecSES_syslog_checkpoint");
        addRestResource(SymantecSESResource.class);

        // This transport key is "Google Workspace", which differs from the deprecated "Google
        // Workspace Log Events (deprecated)" key further down, so the two inputs stay distinct.
        addMessageInput(GoogleWorkspaceV2Input.class);
        addTransport("Google Workspace", GoogleWorkspaceV2Transport.class);
        addCodec("GoogleWorkspaceV2Codec", GoogleWorkspaceV2Codec.class);
        registerJacksonSubtype(GoogleWorkspaceV2Checkpoints.class, "WorkspaceV2_log_checkpoint");
        addRestResource(GoogleWorkspaceV2Resource.class);

        addMessageInput(SophosInput.class);
        addTransport("Sophos Central", SophosTransport.class);
        addCodec("sophos_codec", SophosCodec.class);
        registerJacksonSubtype(SophosOffset.class, "Sophos_checkpoint");
        addRestResource(SophosResource.class);

        // Mimecast v1 and v2 are separate input types, each with its own transport key, codec,
        // checkpoint id and resource, so both count toward the 21 inputs.
        addMessageInput(MimecastInput.class);
        addTransport("Mimecast (v1.0 API - deprecated)", MimecastTransport.class);
        addCodec("MimecastCodec", MimecastCodec.class);
        registerJacksonSubtype(MimecastOffset.class, "mimecast_checkpoint");
        addRestResource(MimecastResource.class);

        addMessageInput(MimecastV2Input.class);
        addTransport("Mimecast (v2.0 API)", MimecastV2Transport.class);
        addCodec("MimecastV2Codec", MimecastV2Codec.class);
        registerJacksonSubtype(MimecastV2Offset.class, "mimecast_v2_checkpoint");
        addRestResource(MimecastV2Resource.class);

        // Okta has a checkpoint subtype but no REST resource; it is the only block here with that
        // combination.
        addMessageInput(OktaSyslogInput.class);
        addTransport("Okta Log Events", OktaSyslogTransport.class);
        addCodec("OktaSyslogCodec", OktaSyslogCodec.class);
        registerJacksonSubtype(OktaSyslogCheckpoint.class, "okta_syslog_checkpoint");

        addMessageInput(Office365Input.class);
        addTransport("Office 365 Log Events", Office365Transport.class);
        addCodec("Office365Codec", Office365Codec.class);
        registerJacksonSubtype(O365Checkpoints.class, "o365_syslog_checkpoint");
        addRestResource(O365Resource.class);

        addMessageInput(GmailInput.class);
        // Transports whose keys say deprecated are still registered, so their inputs can still be
        // created and are included in the count of 21.
        addTransport("Gmail Log Events (deprecated)", GmailTransport.class);
        addCodec("GmailCodec", GmailCodec.class);
        registerJacksonSubtype(GmailCheckpoint.class, "Gmail_log_checkpoint");
        addRestResource(GmailResource.class);

        addMessageInput(WorkspaceInput.class);
        addTransport("Google Workspace Log Events (deprecated)", WorkspaceTransport.class);
        addCodec("WorkspaceCodec", WorkspaceCodec.class);
        registerJacksonSubtype(WorkspaceCheckpoints.class, "Workspace_log_checkpoint");
        addRestResource(WorkspaceResource.class);

        // GCP's BigQueryService factory is installed below.
        addMessageInput(GCPInput.class);
        addTransport("GCP Log Events", GCPTransport.class);
        addCodec("GCPCodec", GCPCodec.class);
        registerJacksonSubtype(GCPCheckPoints.class, "GCP_log_checkpoint");
        addRestResource(GCPResource.class);

        // GenericS3 and SecurityLake register a resource but no checkpoint subtype, so no
        // checkpoint class of theirs is tied to a type id here.
        addMessageInput(GenericS3Input.class);
        addTransport("AWS S3", GenericS3Transport.class);
        addCodec("GenericS3Codec", GenericS3Codec.class);
        addRestResource(GenericS3Resource.class);

        addMessageInput(SecurityLakeInput.class);
        addTransport("AWS Security Lake", SecurityLakeTransport.class);
        addCodec("AWSSecurityLakeCodec", SecurityLakeCodec.class);
        addRestResource(SecurityLakeResource.class);

        // Bitdefender has neither a checkpoint nor a resource. Its codec is the host's CEFCodec
        // bound under the key CEF, and IntegrationsJoinTest fetches CEFCodec.Factory from the
        // injector to decode what the Bitdefender transport delivers.
        addMessageInput(BitdefenderInput.class);
        addTransport("bitdefender-transport", BitdefenderTransport.class);
        addCodec("CEF", CEFCodec.class);

        // Each FactoryModuleBuilder generates an implementation of the given Factory interface:
        // callers pass the per-instance arguments and Guice injects the rest. Without these lines
        // Guice has no binding for those interfaces.
        install(new FactoryModuleBuilder().build(ResourceStreamReaderPool.Factory.class));
        install(new FactoryModuleBuilder().build(ResourceStreamReader.Factory.class));
        install(new FactoryModuleBuilder().build(AzureCheckpointStore.Factory.class));
        install(new FactoryModuleBuilder().build(AzureLogsProcessor.Factory.class));
        // The cleanup service is handed to the host as a periodical instead of being started from
        // here.
        addPeriodical(AzureCheckpointStoreCleanupService.class);
        install(new FactoryModuleBuilder().build(EventStreamReader.Factory.class));
        install(new FactoryModuleBuilder().build(SymantecSESPollerTask.Factory.class));
        install(new FactoryModuleBuilder().build(BigQueryService.BigQueryServiceFactory.class));
        // The migration class is only registered in this module.
        addMigration(V20241206130500_MigrateSalesforceInputToBaseUrl.class);
        // This adds the integrations' audit event types to the host's set.
        addAuditEventTypes(EnterpriseIntegrationsAuditEventTypes.class);
    }

    @Provides
    @Named("Okta Executor")
    ScheduledExecutorService oktaExecutor() {
        // A single-thread scheduled executor runs its tasks one at a time, so jobs queued on one
        // instance never overlap.
        return Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * The name reads O365 while the input classes use Office365, so the short form is the one to
     * match.
     */
    @Provides
    @Named("O365 Executor")
    ScheduledExecutorService o365Executor() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * The name uses AzureLogs, matching the AzureLogs classes above rather than the transport key
     * "Azure Event Hubs".
     */
    @Provides
    @Named("AzureLogs Executor")
    ScheduledExecutorService azureLogsExecutor() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Gmail and the deprecated Workspace input each keep their own executor name, apart from the
     * GoogleWorkspaceV2 one.
     */
    @Provides
    @Named("Gmail Executor")
    ScheduledExecutorService gmailExecutor() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    @Provides
    @Named("Workspace Executor")
    ScheduledExecutorService workspaceExecutor() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    @Provides
    @Named("GoogleWorkspaceV2 Executor")
    ScheduledExecutorService googleWorkspaceV2Executor() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Sophos, GCP, Defender and F5 each get one executor name, following the same unscoped
     * pattern.
     */
    @Provides
    @Named("Sophos Executor")
    ScheduledExecutorService sophosExecutor() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    @Provides
    @Named("GCP Executor")
    ScheduledExecutorService gcpExecutor() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    @Provides
    @Named("Defender Executor")
    ScheduledExecutorService defenderExecutor() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    @Provides
    @Named("F5 Executor")
    ScheduledExecutorService f5Executor() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * The name uses the AWSSecurityLake prefix, as its codec key does, not the SecurityLake class
     * prefix.
     */
    @Provides
    @Named("AWSSecurityLake Executor")
    ScheduledExecutorService awsSecurityLakeExecutor() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Salesforce and SymantecEDR each get an executor, but this module provides none for
     * CrowdStrike, Graph, 1Password, Symantec SES, either Mimecast, or Bitdefender.
     */
    @Provides
    @Named("Salesforce Executor")
    ScheduledExecutorService salesforceExecutor() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    @Provides
    @Named("SymantecEDR Executor")
    ScheduledExecutorService symantecEdrExecutor() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * GenericS3 is the last of the fourteen named executors; like the others, it is built anew
     * each time it is injected.
     */
    @Provides
    @Named("GenericS3 Executor")
    ScheduledExecutorService genericS3Executor() {
        return Executors.newSingleThreadScheduledExecutor();
    }
}
