package org.zennoren.enterprise.integrations.crowdstrike.external;

/** A datafeed stream request that CrowdStrike answered with an error status. */
public class DatafeedStreamRequestException extends Exception {
    private final int code;

    public DatafeedStreamRequestException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
