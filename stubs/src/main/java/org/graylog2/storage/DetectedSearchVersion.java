// Stand-in for the host server's search server version: the server that loads the plug-ins is not part of this project.
package org.graylog2.storage;

import jakarta.inject.Qualifier;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the SearchVersion of the search server the host is connected to. */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
public @interface DetectedSearchVersion {
}
