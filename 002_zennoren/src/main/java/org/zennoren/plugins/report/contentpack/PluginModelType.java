/*
 * Declares the content pack model type for reports, named "report" at version "1".
 */
package org.zennoren.plugins.report.contentpack;

import org.graylog2.contentpacks.model.ModelType;

public interface PluginModelType {
    ModelType REPORT_V1 = ModelType.of("report", "1");
}
