/*
 * Immutable value type, built only through create(message), that Jackson serializes as a REST
 * error under the type name "ChromedriverError".
 */
package org.zennoren.plugins.report.render.pdf;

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
