// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.fields;

/** The type of an event field's value. */
public enum FieldValueType {
    STRING,
    NUMBER,
    BOOLEAN,
    ERROR
}
