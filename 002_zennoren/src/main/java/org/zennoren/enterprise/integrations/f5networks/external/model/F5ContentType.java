/*
 * Pairs each F5 log content category with a human-readable label and the lowercase token used in
 * API requests, read back through the two accessors.
 */
package org.zennoren.enterprise.integrations.f5networks.external.model;

public enum F5ContentType {
    LTM("Local Traffic", "ltm"),
    GTM("Global Traffic", "gtm"),
    DAEMON("Daemon", "daemon"),
    KERNEL("Kernel", "kernel"),
    MAIL("Mail logs", "mail"),
    MESSAGES("Application messages", "messages"),
    SECURITY("Security", "security"),
    USER("User process", "user"),
    AUDIT("Audit", "audit"),
    TMM("Traffic Manager Microkernel", "tmm"),
    WEBUI("Webui", "webui");

    private final String displayString;
    private final String apiString;

    /**
     * Runs once per constant when the enum loads, so each label and token is fixed for the life of
     * the program.
     */
    F5ContentType(String displayString, String apiString) {
        this.displayString = displayString;
        this.apiString = apiString;
    }

    public String displayString() {
        return this.displayString;
    }

    public String apiString() {
        return this.apiString;
    }
}
