/*
 * Page height and width; the default is US Letter in centimetres, 27.94 by 21.59.
 */
package org.zennoren.plugins.report.render.pdf;

public record PageSize(double height, double width) {
    public PageSize() {
        this(11 * 2.54, 8.5 * 2.54);
    }
}
