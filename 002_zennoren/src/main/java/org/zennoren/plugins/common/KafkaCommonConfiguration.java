/*
 * Assembles Kafka client Properties from abstract getters that subclasses supply, adding
 * authentication, bootstrap servers and optional producer or consumer defaults. Creating a Builder
 * through builder, builderWithProducer or builderWithConsumer computes the auth properties and
 * bootstrap servers at once, so an unsupported auth mechanism fails before any property can be
 * added. Callers then add entries with put or putAll and finish with build, which applies the
 * custom properties last so their keys replace earlier values. Builder is an inner class, so it
 * reads the enclosing instance's getters and its injected TLS protocols configuration.
 */
package org.zennoren.plugins.common;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.config.SslConfigs;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.zennoren.plugins.cloud.messageq.kafka.KafkaCustomProperties;
import org.graylog2.configuration.TLSProtocolsConfiguration;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.shared.utilities.StringUtils;

public abstract class KafkaCommonConfiguration implements PluginConfigBean {

    /**
     * Supplies the enabled TLS protocol list; it must be injected before any builder is created
     * while TLS is enabled.
     */
    @Inject
    private TLSProtocolsConfiguration tlsProtocolsConfiguration;

    public abstract Optional<String> getKafkaTopic();

    public abstract String getKafkaCustomProperties();

    public abstract String getKafkaBootstrapServers();

    public abstract boolean getKafkaEnableTls();

    public abstract String getKafkaAuthMechanism();

    /**
     * TLS enabled adds the joined protocol list, for example "TLSv1.2,TLSv1.3", and the auth
     * mechanism then sets the security protocol. With manual and TLS off the result holds only
     * security.protocol=PLAINTEXT.
     */
    private Properties getAuthProperties() {
        final Properties authProperties = new Properties();
        if (getKafkaEnableTls()) {
            authProperties.put(SslConfigs.SSL_ENABLED_PROTOCOLS_CONFIG, String.join(",", tlsProtocolsConfiguration.getEnabledTlsProtocols()));
        }

        // A null mechanism makes this String switch throw NullPointerException rather than reach
        // the default branch.
        switch (getKafkaAuthMechanism()) {
            // aws-iam always uses SASL_SSL whatever the TLS flag says; the flag then only controls
            // whether the enabled protocols entry is added.
            case "aws-iam": {
                // use IAM authentication mechanism
                authProperties.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, SecurityProtocol.SASL_SSL.name);
                authProperties.put(SaslConfigs.SASL_MECHANISM, "AWS_MSK_IAM");
                authProperties.put(SaslConfigs.SASL_JAAS_CONFIG, "software.amazon.msk.auth.iam.IAMLoginModule required;");
                authProperties.put(SaslConfigs.SASL_CLIENT_CALLBACK_HANDLER_CLASS, "software.amazon.msk.auth.iam.IAMClientCallbackHandler");
            } break;
            case "manual": {
                authProperties.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, getKafkaEnableTls() ? SecurityProtocol.SSL.name : SecurityProtocol.PLAINTEXT.name);
            } break;
            // Thrown from the Builder constructor, so callers see it when asking for any builder.
            default:
                throw new IllegalArgumentException(StringUtils.f("Unsupported Kafka auth mechanism: %s", getKafkaAuthMechanism()));
        }

        return authProperties;
    }

    public KafkaCommonConfiguration.Builder builder() {
        return new Builder();
    }

    public Builder builderWithProducer() {
        return new Builder().addProducerDefaults();
    }

    public Builder builderWithConsumer() {
        return new Builder().addConsumerDefaults();
    }

    public class Builder {
        private final Properties config;

        /**
         * Auth entries go in first and bootstrap servers second; later put, putAll or custom
         * properties can still replace either.
         */
        public Builder() {
            this.config = new Properties();

            // initialize config with the authentication properties
            this.config.putAll(getAuthProperties());

            // add bootstrap servers
            this.config.put("bootstrap.servers", getKafkaBootstrapServers());
        }

        public Builder put(Object key, Object value) {
            this.config.put(key, value);
            return this;
        }

        public Builder putAll(Map<?, ?> map) {
            this.config.putAll(map);
            return this;
        }

        /**
         * Private, so producer defaults are reachable only through builderWithProducer. Batch size
         * is 2 * 1024 * 1024 = 2097152 bytes and max request size 10 * 1024 * 1024 = 10485760
         * bytes; delivery timeout and max block use the largest int and long values.
         */
        private Builder addProducerDefaults() {
            this.config.put("acks", "1");
            this.config.put("batch.size", 2 * 1024 * 1024);
            this.config.put("delivery.timeout.ms", Integer.MAX_VALUE);
            this.config.put("linger.ms", 0);
            this.config.put("compression.type", "gzip");
            this.config.put("max.block.ms", Long.MAX_VALUE);
            this.config.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
            this.config.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
            this.config.put("reconnect.backoff.ms", 1000);
            this.config.put("retry.backoff.ms", 1000);
            this.config.put("max.request.size", 10 * 1024 * 1024);
            return this;
        }

        /**
         * Returns the builder's own Properties object rather than a copy, so further put calls or
         * a second build change the same instance already handed out.
         */
        public Properties build() {
            this.config.putAll(KafkaCustomProperties.fromConfig("kafka_custom_properties", getKafkaCustomProperties()));
            return this.config;
        }

        /**
         * Auto commit is off, so offsets advance only when the consumer commits them itself; a
         * group without committed offsets starts from the earliest record. Public, so it can also
         * be applied to a plain builder.
         */
        public Builder addConsumerDefaults() {
            this.config.put("enable.auto.commit", "false");
            this.config.put("session.timeout.ms", "30000");
            this.config.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
            this.config.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
            this.config.put("auto.offset.reset", "earliest");
            return this;
        }
    }
}
