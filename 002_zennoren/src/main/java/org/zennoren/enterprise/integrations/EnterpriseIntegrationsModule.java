/*
 * Registers the enterprise integrations with the host server's Guice-based plugin system: message
 * inputs with their transports, codecs and checkpoint subtypes, lookup data adapters, REST
 * resources, outputs, a notification type and a migration. configure() first applies the bindings
 * gated on node role and deployment, then the bindings that apply on every node. The forwarder
 * role comes from a JVM system property read by isForwarder(), and the cloud flag comes from the
 * Configuration passed to the constructor; together they decide which groups get bound. Polling
 * integrations obtain named single-thread scheduled executors from the @Provides methods at the
 * end, resolved by injecting the matching @Named key.
 */
package org.zennoren.enterprise.integrations;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Provides;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;

import jakarta.inject.Named;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.zennoren.enterprise.integrations.alarmcallbacks.script.ScriptAlarmCallback;
import org.zennoren.enterprise.integrations.audit.EnterpriseIntegrationsAuditEventTypes;
import org.zennoren.enterprise.integrations.awssecuritylake.SecurityLakeCodec;
import org.zennoren.enterprise.integrations.awssecuritylake.SecurityLakeInput;
import org.zennoren.enterprise.integrations.awssecuritylake.SecurityLakeTransport;
import org.zennoren.enterprise.integrations.awssecuritylake.api.SecurityLakeResource;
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
import org.zennoren.enterprise.integrations.configuration.EnterpriseIntegrationsPluginConfiguration;
import org.zennoren.enterprise.integrations.crowdstrike.CrowdStrikeCheckpoints;
import org.zennoren.enterprise.integrations.crowdstrike.CrowdStrikeCodec;
import org.zennoren.enterprise.integrations.crowdstrike.CrowdStrikeInput;
import org.zennoren.enterprise.integrations.crowdstrike.CrowdStrikeResourceCheckpoints;
import org.zennoren.enterprise.integrations.crowdstrike.CrowdStrikeTransport;
import org.zennoren.enterprise.integrations.crowdstrike.api.CrowdStrikeResource;
import org.zennoren.enterprise.integrations.crowdstrike.external.ResourceStreamReader;
import org.zennoren.enterprise.integrations.crowdstrike.external.ResourceStreamReaderPool;
import org.zennoren.enterprise.integrations.dataadapters.LDAPDataAdapter;
import org.zennoren.enterprise.integrations.dataadapters.abusech.threatfox.ThreatFoxDataAdapter;
import org.zennoren.enterprise.integrations.dataadapters.abusech.urlhaus.URLhausDataAdapter;
import org.zennoren.enterprise.integrations.dataadapters.greynoise.GreyNoiseFullIPDataAdapter;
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
import org.zennoren.enterprise.integrations.inputs.codec.ForwarderCodec;
import org.zennoren.enterprise.integrations.inputs.codec.ForwarderGelfCodec;
import org.zennoren.enterprise.integrations.inputs.forwarder.ForwarderInput;
import org.zennoren.enterprise.integrations.inputs.forwarder.GRPCTransport;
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
import org.zennoren.enterprise.integrations.notifications.script.ScriptEventNotification;
import org.zennoren.enterprise.integrations.notifications.script.ScriptEventNotificationConfig;
import org.zennoren.enterprise.integrations.notifications.script.ScriptEventNotificationConfigEntity;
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
import org.zennoren.enterprise.integrations.outputs.forwarder.ForwarderOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.BigQueryOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.StdOutOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.TCPOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.TCPSyslogOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.UDPOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.common.JournaledMessageOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.common.JournaledOutputModule;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEvent;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.StreamOutputJournalReader;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.AbstractOutputTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.FullMessageTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.GelfTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.JSONTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.NoOpTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.PipelineMessageTransformer;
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
import org.graylog2.Configuration;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.outputs.MessageOutput;

public class EnterpriseIntegrationsModule extends PluginModule {

    /**
     * Consulted only for isCloud() inside configureServerOnlyBindings; on a non-forwarder node it
     * must be non-null, or that call throws NullPointerException while the module is being
     * configured.
     */
    private final Configuration configuration;

    public EnterpriseIntegrationsModule(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Returns all configuration beans required by this plugin.
     */
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // A new EnterpriseIntegrationsPluginConfiguration instance is built on every call, and the
        // returned set is immutable, so callers cannot add beans to it.
        return ImmutableSet.of(new EnterpriseIntegrationsPluginConfiguration());
    }

    /**
     * Registers one journaled output in three linked parts: the output with its Factory2 through
     * addMessageOutput2, then assisted-inject factories for the output's journal reader and its
     * sender buffer. The shared type parameter T makes the compiler reject a reader factory and a
     * buffer factory that carry different SenderEvent subtypes, so the two factories passed for
     * one output are tied to the same event type.
     */
    protected <O extends JournaledMessageOutput, T extends SenderEvent> void addJournalMessageOutput(Class<O> outputClass, Class<? extends MessageOutput.Factory2<O>> factoryClass, Class<? extends StreamOutputJournalReader.Factory<T>> journalReaderFactoryClass, Class<? extends SenderBuffer.Factory<T>> senderBufferFactoryClass) {
        addMessageOutput2(outputClass, factoryClass);
        // FactoryModuleBuilder.build generates the factory implementation: arguments marked
        // @Assisted in the built type's constructor come from the factory method's parameters, and
        // the remaining ones come from the injector.
        install(new FactoryModuleBuilder().build(journalReaderFactoryClass));
        install(new FactoryModuleBuilder().build(senderBufferFactoryClass));
    }

    @Override
    protected void configure() {
        // Guice resolves bindings only after configure() returns, so this order does not change
        // which instance a key gets; what differs between nodes is that the first call binds
        // nothing on a forwarder.
        configureServerOnlyBindings();
        configureUniversalBindings();
    }

    private void configureServerOnlyBindings() {
        // isForwarder() is read here at configure time; when the property is "true" in any letter
        // case, this whole block is skipped, including the cloud-gated part nested inside it.
        if (!isForwarder()) {
            // F5
            addMessageInput(F5Input.class);
            // The vendor blocks below share a pattern of input class, transport under a display
            // name, codec under a name, and checkpoint class as a Jackson subtype; some blocks add
            // assisted factories, a periodical or a migration.
            addTransport("F5 BIG-IP Log Events", F5Transport.class);
            addCodec("F5Codec", F5Codec.class);
            // The string is the Jackson type id for F5Offset; values serialized under this id no
            // longer map back to the class if it changes, so the ids are kept exactly as written,
            // mixed casing included.
            registerJacksonSubtype(F5Offset.class, "F5_syslog_checkpoint");

            // CrowdStrike
            addMessageInput(CrowdStrikeInput.class);
            addTransport("CrowdStrike", CrowdStrikeTransport.class);
            addCodec("CrowdStrikeCodec", CrowdStrikeCodec.class);
            // CrowdStrike has two checkpoint classes, each with its own type id; Jackson picks the
            // class from the id found in the serialized value.
            registerJacksonSubtype(CrowdStrikeCheckpoints.class, "crowdStrike_logs_checkpoint");
            registerJacksonSubtype(CrowdStrikeResourceCheckpoints.class, "crowdStrike_resource_stream_checkpoint");

            // Assisted factories for the resource stream reader pool and for single resource
            // stream readers; neither type is bound directly here, so instances come through these
            // factories.
            install(new FactoryModuleBuilder().build(ResourceStreamReaderPool.Factory.class));
            install(new FactoryModuleBuilder().build(ResourceStreamReader.Factory.class));

            // Azure
            addMessageInput(AzureLogsInput.class);
            addTransport("Azure Event Hubs", AzureLogsTransport.class);
            addCodec("AzureLogsCodec", AzureLogsCodec.class);
            registerJacksonSubtype(AzureLogsCheckpoints.class, "azure_log_checkpoint");
            // Azure adds two assisted factories, one for the checkpoint store and one for the logs
            // processor, so each instance is built with caller-supplied arguments.
            install(new FactoryModuleBuilder().build(AzureCheckpointStore.Factory.class));
            install(new FactoryModuleBuilder().build(AzureLogsProcessor.Factory.class));
            // Adds the cleanup service to the plugin's periodical registrations; like the rest of
            // this block it is bound only on non-forwarder nodes.
            addPeriodical(AzureCheckpointStoreCleanupService.class);

            // MS Defender
            addMessageInput(DefenderInput.class);
            addTransport("Microsoft Defender for Endpoint", DefenderTransport.class);
            addCodec("DefenderCodec", DefenderCodec.class);
            registerJacksonSubtype(DefenderCheckpoints.class, "defender_alerts_checkpoint");

            // MS Graph
            addMessageInput(GraphInput.class);
            addTransport("Microsoft Graph", GraphTransport.class);
            // Codec names are not uniform across blocks (graph_codec here, CamelCase names
            // elsewhere); each stays as written because it is the key the codec is registered
            // under.
            addCodec("graph_codec", GraphCodec.class);
            registerJacksonSubtype(GraphCheckpoints.class, "graph_checkpoint");

            // 1Password
            addMessageInput(OnePasswordInput.class);
            addTransport("1Password Log Events", OnePasswordTransport.class);
            addCodec("OnePasswordCodec", OnePasswordCodec.class);
            registerJacksonSubtype(OnePasswordCheckpoints.class, "onePassword_checkpoint");

            // Salesforce
            addMessageInput(SalesforceInput.class);
            addTransport("Salesforce", SalesforceTransport.class);
            addCodec("SalesforceCodec", SalesforceCodec.class);
            registerJacksonSubtype(SalesforceCheckpoints.class, "salesforce_alerts_checkpoint");

            // Sits inside the non-forwarder branch but outside the cloud check, so the migration
            // is bound on every server node, cloud or not.
            addMigration(V20241206130500_MigrateSalesforceInputToBaseUrl.class);

            // Symantec EDR
            addMessageInput(SymantecEDRInput.class);
            addTransport("Symantec EDR Events", SymantecEDRTransport.class);
            addCodec("SymantecEDRCodec", SymantecEDRCodec.class);
            registerJacksonSubtype(SymantecEDROffset.class, "SymantecEDR_syslog_checkpoint");

            // Symantec SES
            addMessageInput(SymantecSESInput.class);
            addTransport("Symantec SES Events", SymantecSESTransport.class);
            addCodec("SymantecSESCodec", SymantecSESCodec.class);
            registerJacksonSubtype(SymantecSESOffset.class, "SymantecSES_syslog_checkpoint");
            // Symantec SES adds assisted factories for its event stream reader and its poller
            // task, next to the usual input, transport, codec and subtype.
            install(new FactoryModuleBuilder().build(EventStreamReader.Factory.class));
            install(new FactoryModuleBuilder().build(SymantecSESPollerTask.Factory.class));

            //Google Workspace
            addMessageInput(GoogleWorkspaceV2Input.class);
            addTransport("Google Workspace", GoogleWorkspaceV2Transport.class);
            addCodec("GoogleWorkspaceV2Codec", GoogleWorkspaceV2Codec.class);
            registerJacksonSubtype(GoogleWorkspaceV2Checkpoints.class, "WorkspaceV2_log_checkpoint");

            //Sophos
            addMessageInput(SophosInput.class);
            addTransport("Sophos Central", SophosTransport.class);
            addCodec("sophos_codec", SophosCodec.class);
            registerJacksonSubtype(SophosOffset.class, "Sophos_checkpoint");

            //Mimecast
            addMessageInput(MimecastInput.class);
            // Both Mimecast transports are registered side by side with distinct names, codecs and
            // checkpoint type ids, so neither replaces the other.
            addTransport("Mimecast (v1.0 API - deprecated)", MimecastTransport.class);
            addCodec("MimecastCodec", MimecastCodec.class);
            registerJacksonSubtype(MimecastOffset.class, "mimecast_checkpoint");

            //Mimecast v2 API support
            addMessageInput(MimecastV2Input.class);
            addTransport("Mimecast (v2.0 API)", MimecastV2Transport.class);
            addCodec("MimecastV2Codec", MimecastV2Codec.class);
            registerJacksonSubtype(MimecastV2Offset.class, "mimecast_v2_checkpoint");

            // Lookup data adapters
            installLookupDataAdapter("LDAP", LDAPDataAdapter.class,
                    LDAPDataAdapter.Factory.class, LDAPDataAdapter.Config.class);
            // Each installLookupDataAdapter call takes the adapter's type name, class, factory and
            // config class; all four adapters are installed only on server nodes.
            installLookupDataAdapter("GreyNoise Lookup [Enterprise]", GreyNoiseFullIPDataAdapter.class,
                    GreyNoiseFullIPDataAdapter.Factory.class, GreyNoiseFullIPDataAdapter.Config.class);
            installLookupDataAdapter("urlhaus", URLhausDataAdapter.class,
                    URLhausDataAdapter.Factory.class, URLhausDataAdapter.Config.class);
            installLookupDataAdapter("threatfox", ThreatFoxDataAdapter.class,
                    ThreatFoxDataAdapter.Factory.class, ThreatFoxDataAdapter.Config.class);

            // REST resources, server only
            addRestResource(O365Resource.class);
            addRestResource(GmailResource.class);
            addRestResource(WorkspaceResource.class);
            addRestResource(GoogleWorkspaceV2Resource.class);
            addRestResource(GCPResource.class);
            addRestResource(DefenderResource.class);
            addRestResource(AzureLogsResource.class);
            addRestResource(SymantecSESResource.class);
            addRestResource(CrowdStrikeResource.class);
            addRestResource(F5Resource.class);
            addRestResource(SalesforceResource.class);
            addRestResource(SymantecEDRResource.class);
            addRestResource(GenericS3Resource.class);
            addRestResource(SophosResource.class);
            addRestResource(MimecastResource.class);
            addRestResource(MimecastV2Resource.class);
            addRestResource(GraphResource.class);
            addRestResource(OnePasswordResource.class);

            //Audit
            addAuditEventTypes(EnterpriseIntegrationsAuditEventTypes.class);

            // Security Lake
            addRestResource(SecurityLakeResource.class);

            // not available on cloud
            if (!configuration.isCloud()) {
                // Script Alerting
                addAlarmCallback(ScriptAlarmCallback.class);

                // Forwarder Output
                addMessageOutput2(ForwarderOutput.class, ForwarderOutput.Factory.class);

                // Script Notification
                addNotificationType(
                        "script-notification-v1", ScriptEventNotificationConfig.class,
                        ScriptEventNotification.class, ScriptEventNotification.Factory.class,
                        "script-notification-v1", ScriptEventNotificationConfigEntity.class);
                // JournaledOutputModule is installed alongside the five journaled outputs below;
                // each addJournalMessageOutput call then adds one output together with its reader
                // and buffer factories.
                install(new JournaledOutputModule());
                addJournalMessageOutput(StdOutOutput.class, StdOutOutput.Factory.class, StdOutOutput.JournalReaderFactory.class, StdOutOutput.SenderBufferFactory.class);
                addJournalMessageOutput(TCPOutput.class, TCPOutput.Factory.class, TCPOutput.JournalReaderFactory.class, TCPOutput.SenderBufferFactory.class);
                addJournalMessageOutput(UDPOutput.class, UDPOutput.Factory.class, UDPOutput.JournalReaderFactory.class, UDPOutput.SenderBufferFactory.class);
                addJournalMessageOutput(TCPSyslogOutput.class, TCPSyslogOutput.Factory.class, TCPSyslogOutput.JournalReaderFactory.class, TCPSyslogOutput.SenderBufferFactory.class);
                addJournalMessageOutput(BigQueryOutput.class, BigQueryOutput.Factory.class, BigQueryOutput.JournalReaderFactory.class, BigQueryOutput.SenderBufferFactory.class);

                // Multibinder gathers the five transformers into one injectable
                // Set<AbstractOutputTransformer>; any other module calling newSetBinder for the
                // same type adds to this same set. Here the set is bound only when this
                // cloud-gated branch runs.
                Multibinder<AbstractOutputTransformer> transformerBinder = Multibinder.newSetBinder(binder(), AbstractOutputTransformer.class);
                transformerBinder.addBinding().to(JSONTransformer.class);
                transformerBinder.addBinding().to(PipelineMessageTransformer.class);
                transformerBinder.addBinding().to(FullMessageTransformer.class);
                transformerBinder.addBinding().to(NoOpTransformer.class);
                transformerBinder.addBinding().to(GelfTransformer.class);

            }
        }
    }

    /**
     * Bindings applied on every node, whatever the forwarder property or the cloud flag says, so
     * forwarder nodes get exactly this group.
     */
    private void configureUniversalBindings() {
        //Forwarders
        addCodec("Forwarder", ForwarderCodec.class);
        addCodec("forwarder-gelf", ForwarderGelfCodec.class);
        addTransport("Cluster-to-Cluster Forwarder", GRPCTransport.class);
        addMessageInput(ForwarderInput.class);

        // Okta Syslog Support
        addMessageInput(OktaSyslogInput.class);
        // Okta registers its codec before its transport, the reverse of the other blocks; since
        // Guice applies bindings after configure() returns, this order has no effect.
        addCodec("OktaSyslogCodec", OktaSyslogCodec.class);
        addTransport("Okta Log Events", OktaSyslogTransport.class);
        registerJacksonSubtype(OktaSyslogCheckpoint.class, "okta_syslog_checkpoint");

        // O365 Support
        addMessageInput(Office365Input.class);
        addTransport("Office 365 Log Events", Office365Transport.class);
        addCodec("Office365Codec", Office365Codec.class);
        registerJacksonSubtype(O365Checkpoints.class, "o365_syslog_checkpoint");

        // Gmail Support
        addMessageInput(GmailInput.class);
        // The Gmail transport and the first Google Workspace transport carry "(deprecated)" in
        // their names yet stay registered on every node, alongside the server-only
        // GoogleWorkspaceV2 block.
        addTransport("Gmail Log Events (deprecated)", GmailTransport.class);
        addCodec("GmailCodec", GmailCodec.class);
        registerJacksonSubtype(GmailCheckpoint.class, "Gmail_log_checkpoint");

        // Google Workspace Support
        addMessageInput(WorkspaceInput.class);
        addTransport("Google Workspace Log Events (deprecated)", WorkspaceTransport.class);
        addCodec("WorkspaceCodec", WorkspaceCodec.class);
        registerJacksonSubtype(WorkspaceCheckpoints.class, "Workspace_log_checkpoint");

        // Google Cloud Platform Support
        addMessageInput(GCPInput.class);
        addTransport("GCP Log Events", GCPTransport.class);
        addCodec("GCPCodec", GCPCodec.class);
        registerJacksonSubtype(GCPCheckPoints.class, "GCP_log_checkpoint");
        // Being in the universal group, the BigQuery service factory is bound on forwarder nodes
        // as well, next to the GCP input bound just above.
        configureBigQueryServiceBinding();

        // Security Lake Collector
        addMessageInput(SecurityLakeInput.class);
        addTransport("AWS Security Lake", SecurityLakeTransport.class);
        addCodec("AWSSecurityLakeCodec", SecurityLakeCodec.class);

        // Generic S3 Collector
        addMessageInput(GenericS3Input.class);
        addTransport("AWS S3", GenericS3Transport.class);
        addCodec("GenericS3Codec", GenericS3Codec.class);

        // BitDefender Support
        addMessageInput(BitdefenderInput.class);
        // BitDefender registers only an input and a transport; no codec or checkpoint subtype is
        // added here.
        addTransport("bitdefender-transport", BitdefenderTransport.class);
    }

    private void configureBigQueryServiceBinding() {
        // Installs the assisted factory for BigQueryService; configureUniversalBindings calls this
        // method exactly once.
        install(new FactoryModuleBuilder().build(BigQueryService.BigQueryServiceFactory.class));
    }

    @Provides
    @Named("Okta Executor")
    protected ScheduledExecutorService scheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat("okta-executor-%d").build()
        );
    }

    @Provides
    @Named("O365 Executor")
    protected ScheduledExecutorService o365ScheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat("o365-executor-%d").build()
        );
    }

    /**
     * Each call builds a new ThreadFactory, so the counter behind azure-logs-executor-%d restarts
     * at 0 for every executor and the first thread of each is azure-logs-executor-0.
     */
    @Provides
    @Named("AzureLogs Executor")
    protected ScheduledExecutorService azureScheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat("azure-logs-executor-%d").build()
        );
    }

    /**
     * Provides the executor for the "Gmail Executor" key; its thread names start at
     * gmail-executor-0.
     */
    @Provides
    @Named("Gmail Executor")
    protected ScheduledExecutorService gmailScheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat("gmail-executor-%d").build()
        );
    }

    /**
     * The key is "Workspace Executor" while the threads are named google-workspace-executor-N; the
     * thread name and the injection key are independent strings.
     */
    @Provides
    @Named("Workspace Executor")
    protected ScheduledExecutorService workspaceScheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat("google-workspace-executor-%d").build()
        );
    }

    /**
     * Distinct from the "Workspace Executor" key above, so the V2 integration and the older one
     * each get their own scheduler threads.
     */
    @Provides
    @Named("GoogleWorkspaceV2 Executor")
    protected ScheduledExecutorService googleWorkspaceV2ScheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat("google-workspace-v2-executor-%d").build()
        );
    }

    /**
     * Provides the executor for the "Sophos Executor" key; its thread names start at
     * sophos-executor-0.
     */
    @Provides
    @Named("Sophos Executor")
    protected ScheduledExecutorService sophosScheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat("sophos-executor-%d").build()
        );
    }

    /**
     * Provides the executor for the "GCP Executor" key; its thread names start at gcp-executor-0.
     */
    @Provides
    @Named("GCP Executor")
    protected ScheduledExecutorService gcpScheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat("gcp-executor-%d").build()
        );
    }

    /**
     * The thread prefix ms-defender-executor differs from the key "Defender Executor"; only the
     * key matters for injection.
     */
    @Provides
    @Named("Defender Executor")
    protected ScheduledExecutorService defenderScheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat("ms-defender-executor-%d").build()
        );
    }

    /**
     * Provides the executor for the "F5 Executor" key; its thread names start at f5-executor-0.
     */
    @Provides
    @Named("F5 Executor")
    protected ScheduledExecutorService f5scheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat("f5-executor-%d").build()
        );
    }

    /**
     * Provides the executor for the "AWSSecurityLake Executor" key; its thread names start at
     * aws-security-lake-executor-0.
     */
    @Provides
    @Named("AWSSecurityLake Executor")
    protected ScheduledExecutorService awsSecurityLakeScheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat("aws-security-lake-executor-%d").build()
        );
    }

    /**
     * This format drops the -executor suffix, so the first thread is named salesforce-0.
     */
    @Provides
    @Named("Salesforce Executor")
    protected ScheduledExecutorService salesforceScheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder()
                        .setNameFormat("salesforce-%d")
                        .build()
        );
    }

    /**
     * Like Salesforce, this format has no -executor suffix; the first thread is named
     * symantecedr-0.
     */
    @Provides
    @Named("SymantecEDR Executor")
    protected ScheduledExecutorService symantecEDRScheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder()
                        .setNameFormat("symantecedr-%d")
                        .build()
        );
    }

    /**
     * Provides the executor for the "GenericS3 Executor" key; its thread names start at
     * generic-s3-executor-0.
     */
    @Provides
    @Named("GenericS3 Executor")
    protected ScheduledExecutorService genericS3ScheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat("generic-s3-executor-%d").build()
        );
    }

    /**
     * Reads the graylog.forwarder system property on each call; Boolean.parseBoolean returns true
     * only for "true" in any letter case, so an unset property (null), "yes" or "1" all mean a
     * server node. It is package-private and non-static, so a subclass in the same package can
     * override it.
     */
    boolean isForwarder() {
        return Boolean.parseBoolean(System.getProperty("graylog.forwarder"));
    }
}
