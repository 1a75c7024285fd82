package org.zennoren.plugins.cloud.messageq.kafka;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import javax.annotation.Nullable;

/**
 * Kafka client properties that an operator adds through a setting, one "key=value" per line (the
 * Java properties format). A blank setting adds none.
 */
public final class KafkaCustomProperties {
    private KafkaCustomProperties() {
    }

    public static Properties fromConfig(String settingName, @Nullable String value) {
        final Properties properties = new Properties();
        if (value == null || value.isBlank()) {
            return properties;
        }
        try {
            properties.load(new StringReader(value));
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid Kafka properties in setting <" + settingName + ">: " + e.getMessage(), e);
        }
        return properties;
    }
}
