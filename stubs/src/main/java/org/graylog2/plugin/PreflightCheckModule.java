// Stand-in for the host server's plug-in API: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import org.graylog2.bootstrap.preflight.PreflightCheck;

/** A module that the host installs before its start, to check what the node needs. */
public abstract class PreflightCheckModule extends AbstractModule {
    protected void addPreflightCheck(Class<? extends PreflightCheck> preflightCheck) {
        Multibinder.newSetBinder(binder(), PreflightCheck.class).addBinding().to(preflightCheck);
    }
}
