// Stand-in for the host server's class loader helper: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.plugins;

import java.util.function.Supplier;

/** Runs a block with the class loader of the given class as the thread's context class loader, then restores the old one. */
public final class ContextClassLoaderSwitcher {
    private ContextClassLoaderSwitcher() {
    }

    public static <T> T executeWithContextClassLoader(Class<?> klass, Supplier<T> block) {
        final Thread thread = Thread.currentThread();
        final ClassLoader original = thread.getContextClassLoader();
        try {
            thread.setContextClassLoader(klass.getClassLoader());
            return block.get();
        } finally {
            thread.setContextClassLoader(original);
        }
    }
}
