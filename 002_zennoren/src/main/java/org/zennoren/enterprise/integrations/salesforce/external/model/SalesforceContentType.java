/*
 * Lists the event log types this integration recognises, pairing each with a human-readable label
 * and a separate identifier string. Each constant passes both strings to the constructor, and
 * callers read them back through displayString() and apiString(); nothing else is stored or
 * computed. Most identifiers are the label without its trailing 'Event Type' and without spaces,
 * but several differ, so code that maps between the two forms must read these fields rather than
 * derive one from the other.
 */
package org.zennoren.enterprise.integrations.salesforce.external.model;

/**
 * Declaration order sets each constant's ordinal and the order values() returns, so inserting a
 * constant in the middle shifts the ordinal of every constant after it.
 */
public enum SalesforceContentType {
    /**
     * Both strings here name the Apex callout type, so a lookup by apiString must use
     * 'ApexCallout'.
     */
    APEX_SOAP_EVENT_TYPE("Apex Callout Event Type", "ApexCallout"),
    APEX_TRIGGER_EVENT_TYPE("Apex Execution Event Type", "ApexExecution"),
    APEX_UNEXPECTED_EXCEPTION_EVENT_TYPE("Apex Unexpected Exception Event Type", "ApexUnexpectedException"),
    /**
     * Unlike most labels this one has no trailing 'Event Type', so stripping that suffix from
     * displayString leaves it unchanged.
     */
    API_TOTAL_USAGE_EVENT_TYPE("API Total Usage", "ApiTotalUsage"),
    ASYNCHRONOUS_REPORT_RUN_EVENT_TYPE("Asynchronous Report Run Event Type", "AsynchronousReportRun"),
    AURA_REQUEST_EVENT_TYPE("Aura Request Event Type", "AuraRequest"),
    BULK_API_EVENT_TYPE("Bulk API Event Type", "BulkApi"),
    /**
     * The identifier 'BulkApi2' begins with 'BulkApi', so code matching on apiString must compare
     * whole strings, not prefixes, to keep the two Bulk API types apart.
     */
    BULK_API_20_EVENT_TYPE("Bulk API 2.0 Event Type", "BulkApi2"),
    CHANGE_SET_OPERATION_EVENT_TYPE("Change Set Operation Event Type", "ChangeSetOperation"),
    CONCURRENT_LONG_RUNNING_APEX_LIMIT_EVENT_TYPE("Concurrent Long-Running Apex Limit Event Type", "ConcurrentLongRunningApexLimit"),
    CONSOLE_EVENT_TYPE("Console Event Type", "Console"),
    CONTENT_DISTRIBUTION_EVENT_TYPE("Content Distribution Event Type", "ContentDistribution"),
    CONTENT_DOCUMENT_LINK_EVENT_TYPE("Content Document Link Event Type", "ContentDocumentLink"),
    CONTENT_TRANSFER_EVENT_TYPE("Content Transfer Event Type", "ContentTransfer"),
    CONTINUATION_CALLOUT_SUMMARY_EVENT_TYPE("Continuation Callout Summary Event Type", "ContinuationCalloutSummary"),
    /**
     * The identifier drops 'Record' from the label: 'CORS Violation Record Event Type' maps to
     * 'CorsViolation'.
     */
    CORS_VIOLATION_RECORD_EVENT_TYPE("CORS Violation Record Event Type", "CorsViolation"),
    DASHBOARD_EVENT_TYPE("Dashboard Event Type", "Dashboard"),
    DATABASE_SAVE_EVENT_TYPE("Database Save Event Type", "DatabaseSave"),
    DOCUMENT_ATTACHMENT_DOWNLOADS_EVENT_TYPE("Document Attachment Downloads Event Type", "DocumentAttachmentDownloads"),
    EXTERNAL_CROSS_ORG_CALLOUT_EVENT_TYPE("External Cross-Org Callout Event Type", "ExternalCrossOrgCallout"),
    EXTERNAL_CUSTOM_APEX_CALLOUT_EVENT_TYPE("External Custom Apex Callout Event Type", "ExternalCustomApexCallout"),
    EXTERNAL_DATA_SOURCE_CALLOUT_EVENT_TYPE("External Data Source Callout Event Type", "ExternalDataSourceCallout"),
    EXTERNAL_ODATA_CALLOUT_EVENT_TYPE("External OData Callout Event Type", "ExternalODataCallout"),
    FLOW_EXECUTION_EVENT_TYPE("Flow Execution Event Type", "FlowExecution"),
    HOSTNAME_REDIRECTS_EVENT_TYPE("Hostname Redirects Event Type", "HostnameRedirects"),
    INSECURE_EXTERNAL_ASSETS_EVENT_TYPE("Insecure External Assets Event Type", "InsecureExternalAssets"),
    KNOWLEDGE_ARTICLE_VIEW_EVENT_TYPE("Knowledge Article View Event Type", "KnowledgeArticleView"),
    LIGHTNING_ERROR_EVENT_TYPE("Lightning Error Event Type", "LightningError"),
    LIGHTNING_INTERACTION_EVENT_TYPE("Lightning Interaction Event Type", "LightningInteraction"),
    LIGHTNING_PAGE_VIEW_EVENT_TYPE("Lightning Page View Event Type", "LightningPageView"),
    LIGHTNING_PERFORMANCE_EVENT_TYPE("Lightning Performance Event Type", "LightningPerformance"),
    LOGIN_EVENT_TYPE("Login Event Type", "Login"),
    LOGIN_AS_EVENT_TYPE("Login As Event Type", "LoginAs"),
    LOGOUT_EVENT_TYPE("Logout Event Type", "Logout"),
    METADATA_API_OPERATION_EVENT_TYPE("Metadata API Operation Event Type", "MetadataApiOperation"),
    MULTIBLOCK_REPORT_EVENT_TYPE("Multiblock Report Event Type", "MultiblockReport"),
    NAMED_CREDENTIAL_EVENT_TYPE("Named Credential Event Type", "NamedCredential"),
    ONE_COMMERCE_USAGE_EVENT_TYPE("One Commerce Usage Event Type", "OneCommerceUsage"),
    PACKAGE_INSTALL_EVENT_TYPE("Package Install Event Type", "PackageInstall"),
    PLATFORM_ENCRYPTION_EVENT_TYPE("Platform Encryption Event Type", "PlatformEncryption"),
    QUEUED_EXECUTION_EVENT_TYPE("Queued Execution Event Type", "QueuedExecution"),
    REPORT_EVENT_TYPE("Report Event Type", "Report"),
    REPORT_EXPORT_EVENT_TYPE("Report Export Event Type", "ReportExport"),
    REST_API_EVENT_TYPE("REST API Event Type", "RestApi"),
    SANDBOX_EVENT_TYPE("Sandbox Event Type", "Sandbox"),
    SEARCH_EVENT_TYPE("Search Event Type", "Search"),
    SEARCH_CLICK_EVENT_TYPE("Search Click Event Type", "SearchClick"),
    SITES_EVENT_TYPE("Sites Event Type", "Sites"),
    /**
     * Its identifier is just 'API', not a camel-cased form of the label like 'RestApi' or
     * 'BulkApi'.
     */
    SOAP_API_EVENT_TYPE("SOAP API Event Type", "API"),
    TIME_BASED_WORKFLOW_EVENT_TYPE("Time-Based Workflow Event Type", "TimeBasedWorkflow"),
    TRANSACTION_SECURITY_EVENT_TYPE("Transaction Security Event Type", "TransactionSecurity"),
    /**
     * 'URI' is all capitals, unlike the camel-cased identifiers elsewhere, so case-sensitive
     * matching must keep that exact spelling.
     */
    URI_EVENT_TYPE("URI Event Type", "URI"),
    VISUALFORCE_REQUEST_EVENT_TYPE("Visualforce Request Event Type", "VisualforceRequest"),
    WAVE_CHANGE_EVENT_TYPE("Wave Change Event Type", "WaveChange"),
    WAVE_DOWNLOAD_EVENT_TYPE("Wave Download Event Type", "WaveDownload"),
    WAVE_INTERACTION_EVENT_TYPE("Wave Interaction Event Type", "WaveInteraction"),
    WAVE_PERFORMANCE_EVENT_TYPE("Wave Performance Event Type", "WavePerformance");


    /**
     * Label meant for people, set once per constant and never changed.
     */
    private final String displayString;
    /**
     * Every constant's identifier differs from the others, so this value can serve as a lookup
     * key.
     */
    private final String apiString;

    /**
     * Runs once per constant when the enum class initialises; neither argument is checked, and
     * each constant here supplies two non-null literals.
     */
    SalesforceContentType(String displayString, String apiString) {
        this.displayString = displayString;
        this.apiString = apiString;
    }

    public String displayString() {
        return displayString;
    }

    public String apiString() {
        return apiString;
    }

}
