// Stand-in for the host server's entity annotation: the server that loads the plug-ins is not part of this project.
package org.graylog2.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the collection of an entity, its title field, and what a reader with readPermission may see. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DbEntity {
    String collection();

    String titleField() default "title";

    String readPermission() default "";

    String[] readableFields() default {};
}
