/*
 * Field name constants, one per Gmail log attribute, kept in one place so every class that reads
 * or writes these attributes uses the same key strings. The class holds only public static final
 * Strings, so it has no state and needs no instance. Renaming a value changes the key under which
 * that attribute is stored, so messages written before and after such a change would carry
 * different keys.
 */
package org.zennoren.enterprise.integrations.gmail.external.model;

public class GmailSchema {
    public static final String GMAIL_ACTION_TYPE = "gmail_action_type";
    public static final String GMAIL_ATTACHMENT_INFO = "gmail_attachment_info";
    public static final String GMAIL_AUTHENTICATED_DOMAINS = "gmail_authenticated_domains";
    public static final String GMAIL_DKIM_PASS = "gmail_dkim_pass";
    public static final String GMAIL_DMARC_PASS = "gmail_dmarc_pass";
    public static final String GMAIL_DMARC_DOMAIN = "gmail_dmarc_domain";
    public static final String GMAIL_IS_INTERNAL = "gmail_is_internal";
    public static final String GMAIL_INFRA_DOMAIN = "gmail_infra_domain";
    public static final String GMAIL_SMTP_OUT_REMOTE_HOST = "gmail_smtp_out_remote_host";
    public static final String GMAIL_SMTP_REPLY_CODE = "gmail_smtp_reply_code";
    public static final String GMAIL_SMTP_RESP_REASON = "gmail_smtp_resp_reason";
    public static final String GMAIL_TLS_CIPHER = "gmail_tls_cipher";
    public static final String GMAIL_TLS_STATE = "gmail_tls_state";
    public static final String GMAIL_TLS_VERSION = "gmail_tls_version";
    public static final String GMAIL_SMTP_USER_AGENT_IP = "gmail_smtp_user_agent_ip";
    public static final String GMAIL_SPF_PASS = "gmail_spf_pass";
    public static final String GMAIL_TLS_REQUIRED_BUT_UNAVAILABLE = "gmail_tls_required_but_unavailable";
    public static final String GMAIL_DESTINATION_INFO = "gmail_destination_info";
    /**
     * The two flattened entries sit alongside the structured info entries above them, giving
     * separate keys for the same destinations and triggered rules.
     */
    public static final String GMAIL_FLATTENED_DESTINATIONS = "gmail_flattened_destinations";
    public static final String GMAIL_FLATTENED_TRIGGERED_RULES = "gmail_flattened_triggered_rules";
    public static final String GMAIL_POLICY_RULES_EVALUATED = "gmail_policy_rules_evaluated";
    public static final String GMAIL_IS_SPAM = "gmail_is_spam";
    public static final String GMAIL_LINK_DOMAINS = "gmail_link_domains";
    public static final String GMAIL_ATTACHMENT_COUNT = "gmail_attachment_count";
    public static final String GMAIL_FROM_ADDRESS = "gmail_from_address";
    public static final String GMAIL_FROM_DISPLAYNAME = "gmail_from_displayname";
    public static final String GMAIL_SOURCE_SELECTOR = "gmail_source_selector";
    public static final String GMAIL_SOURCE_SERVICE = "gmail_source_service";
    public static final String GMAIL_SPAM_INFO = "gmail_spam_info";
    public static final String GMAIL_POLICY_LOG_INFO = "gmail_policy_log_info";
    public static final String GMAIL_TRIGGERED_RULE_INFO = "gmail_triggered_rule_info";
    public static final String GMAIL_SMIME_CONTENT_TYPE = "gmail_smime_content_type";
    public static final String GMAIL_SMIME_ENCRYPT_MESSAGE = "gmail_smime_encrypt_message";
    public static final String GMAIL_SMIME_EXTRACTION_SUCESS = "gmail_smime_extraction_sucess";
    public static final String GMAIL_SMIME_PACKAGING_SUCCESS = "gmai_smime_packaging_success";
    public static final String GMAIL_SMIME_SIGN_MESSAGE = "gmail_smime_sign_message";
    public static final String GMAIL_SMTP_IN_IP = "gmail_smtp_in_ip";
    public static final String GMAIL_SMTP_OUT_IP = "gmail_smtp_out_ip";

}
