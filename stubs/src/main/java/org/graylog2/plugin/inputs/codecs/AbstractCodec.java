// Stand-in for the host server's codec base: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.inputs.codecs;

import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class AbstractCodec implements Codec {
    public static final String CK_CHARSET_NAME = "charset_name";

    protected final Configuration configuration;
    protected final Charset charset;

    protected AbstractCodec(Configuration configuration) {
        this.configuration = configuration;
        this.charset = Charset.forName(configuration.getString(CK_CHARSET_NAME, StandardCharsets.UTF_8.name()));
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    public abstract static class Config implements Codec.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // This stub requests no fields, whereas the real codec config requests the
            // charset_name field, with UTF-8 as its default.
            return new ConfigurationRequest();
        }
    }
}
