// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.views;

/** The type-specific configuration of a widget. */
public interface WidgetConfigDTO {
}
