/*
 * Shared settings: result page size, dataset name, the table name excluded from listing and
 * deletion, and map keys.
 */
package org.zennoren.enterprise.integrations.gmail.external.model;

public class GmailProperty {
    public static final int PAGE_SIZE = 100;
    public static final String DATASET_NAME = "gmail_dataset";
    public static final String DEFAULT_TABLE = "daily_";
    public static final String GMAIL_LOGS = "GMAIL_LOGS";
    public static final String GOOGLE_MAIL = "Google Mail";
}
