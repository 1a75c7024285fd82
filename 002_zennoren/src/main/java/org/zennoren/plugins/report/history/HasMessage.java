package org.zennoren.plugins.report.history;

/** An attempt that ended with an error message. */
public interface HasMessage {
    String message();
}
