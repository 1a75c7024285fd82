/*
 * Value type for a chromedriver error body that carries only a message. Jackson writes it under
 * the type name ChromedriverError, and create() builds the generated implementation.
 */
package org.zennoren.plugins.report.render;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.auto.value.AutoValue;

import org.graylog2.plugin.rest.GenericError;

@JsonAutoDetect
@JsonTypeName("ChromedriverError")
@AutoValue
abstract class ChromedriverError implements GenericError {
    static ChromedriverError create(String message) {
        return new AutoValue_ChromedriverError(message);
    }
}
