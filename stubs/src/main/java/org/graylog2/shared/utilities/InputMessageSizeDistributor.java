// Stand-in for the host server's input size accounting: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.utilities;

/** Spreads a total size over parts in proportion to their weights; the parts add up to the total. */
public final class InputMessageSizeDistributor {
    private InputMessageSizeDistributor() {
    }

    public static long[] distribute(long total, long[] weights) {
        final long[] sizes = new long[weights.length];
        long weightSum = 0;
        for (long w : weights) {
            weightSum += w;
        }
        if (weights.length == 0) {
            return sizes;
        }
        long given = 0;
        for (int i = 0; i < weights.length; i++) {
            sizes[i] = weightSum == 0 ? total / weights.length : (long) ((double) total * weights[i] / weightSum);
            given += sizes[i];
        }
        sizes[weights.length - 1] += total - given;
        return sizes;
    }
}
