// Stand-in for the host server's search-version-aware bindings: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin;

import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.multibindings.MapBinder;

import org.graylog2.storage.SearchVersion;

/** A module whose bindings hold for one search server version; a VersionAwareProvider picks among them. */
public abstract class VersionAwareModule extends PluginModule {
    protected <T> LinkedBindingBuilder<T> bindForVersion(SearchVersion supportedVersion, Class<T> interfaceClass) {
        return MapBinder.newMapBinder(binder(), SearchVersion.class, interfaceClass).addBinding(supportedVersion);
    }
}
