/*
 * Shared constants for the Workspace integration; WorkspaceClient sends USER_KEY as the user key
 * on every activity request and sets APPLICATION_NAME on the Reports client.
 */
package org.zennoren.enterprise.integrations.googleworkspace.util;

public class WorkspaceProperty {

    public static final int DEFAULT_TIME = 24;
    public static final String USER_KEY = "all";
    public static final String APPLICATION_NAME = "Google Admin SDK Reports";
    public static final String OPEN_DELIMITER = ": [";
    public static final String CLOSE_DELIMITER = "] ";
    public static final String SPACE = " ";
}
