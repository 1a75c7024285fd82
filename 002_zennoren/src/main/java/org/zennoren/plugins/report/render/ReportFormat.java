/*
 * Report output formats; `ReportRenderer` falls back to PDF when none is set.
 */
package org.zennoren.plugins.report.render;

public enum ReportFormat {
    PDF, CSV, XLSX, YML, JSON, XML;
}
