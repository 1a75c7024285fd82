/*
 * Empty AutoValue marker event whose instances carry no data; @JsonCreator lets Jackson build one
 * through create.
 */
package org.zennoren.plugins.illuminate.development;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class DevelopmentProcessingContentChangedEvent {

    @JsonCreator
    public static DevelopmentProcessingContentChangedEvent create() {
        return new AutoValue_DevelopmentProcessingContentChangedEvent();
    }
}
