// Stand-in for the host server's documentation links: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin;

/** Documentation pages that messages point to. */
public final class DocsHelper {
    public static final String REPORTING_HELP = "the reporting chapter of the server documentation";

    private DocsHelper() {
    }
}
