/*
 * Holds the license subject string for the outliers feature.
 */
package org.zennoren.plugins.outliers;

public class Outliers {
    public static final String ANOMALY_LICENSE_SUBJECT = "/license/anomaly";
}
