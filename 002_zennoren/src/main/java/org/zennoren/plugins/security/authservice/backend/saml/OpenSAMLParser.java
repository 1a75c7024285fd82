/*
 * Turns SAML messages into OpenSAML objects. A POST binding value is Base64-decoded, while a
 * redirect binding URI has its parameter extracted, Base64-decoded and then inflated from raw
 * DEFLATE. Each path ends in parse(), which sets OpenSAML up if needed, unmarshals the XML and
 * checks the expected type. Every failure is raised as a SAMLException that carries the cause.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.graylog2.shared.plugins.ContextClassLoaderSwitcher;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.util.XMLObjectSupport;

/**
 * Reads SAML messages. OpenSAML is set up once, on first use. A message of the POST binding is the
 * Base64 of the XML; one of the redirect binding is a parameter of the request URI, deflated and
 * then Base64-encoded.
 */
public final class OpenSAMLParser {
    /**
     * Volatile, so a thread that sees true also sees the setup done before it. This lets the outer
     * check in initialize() run without a lock.
     */
    private static volatile boolean initialized;

    private OpenSAMLParser() {
    }

    /**
     * Sets OpenSAML up (its XML object providers, parser pool and security defaults) if that has not
     * happened yet.
     */
    public static void initialize() {
        // Double-checked locking: the outer check avoids locking once setup is done, and the inner
        // one stops a second thread that was waiting on the lock from running the setup again.
        if (!initialized) {
            synchronized (OpenSAMLParser.class) {
                if (!initialized) {
                    // OpenSAML's setup runs through the switcher, with this class given as the
                    // context for the thread's class loader during the call.
                    ContextClassLoaderSwitcher.executeWithContextClassLoader(OpenSAMLParser.class, () -> {
                        try {
                            InitializationService.initialize();
                        } catch (InitializationException e) {
                            throw new SAMLException("Unable to initialize OpenSAML", e);
                        }
                        return null;
                    });
                    // Set only after the setup returns. If it throws, the flag stays false and the
                    // next call tries again.
                    initialized = true;
                }
            }
        }
    }

    /**
     * For the POST binding the value is the parameter's value; for the redirect binding it is the
     * whole request URI that carries the parameter.
     */
    public static <T extends XMLObject> T parseEncodedParam(String paramName, String value, Class<T> type, SAMLBinding binding) {
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
        // which wrapped form values can contain.
        final byte[] xml;
        try {
            xml = switch (binding) {
                case POST -> Base64.getMimeDecoder().decode(value);
                case REDIRECT -> inflate(Base64.getMimeDecoder().decode(queryParam(value, paramName)));
            };
        } catch (IllegalArgumentException e) {
            throw new SAMLException("Unable to decode " + paramName + ": " + e.getMessage(), e);
        }
        return parse(xml, type);
    }

    /**
     * Calls initialize() first, so callers never need to set OpenSAML up themselves.
     */
    public static <T extends XMLObject> T parse(byte[] xml, Class<T> type) {
        initialize();
        final XMLObject object;
        try {
            object = XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(),
                    new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new SAMLException("Unable to parse SAML message: " + e.getMessage(), e);
        }
        // Example: asking for a Response when the XML is an AuthnRequest fails with "Expected a
        // Response but got AuthnRequest".
        if (!type.isInstance(object)) {
            throw new SAMLException("Expected a " + type.getSimpleName() + " but got " + object.getElementQName().getLocalPart());
        }
        return type.cast(object);
    }

    /**
     * Uses the raw query and compares names without decoding them, then URL-decodes only the first
     * matching value. For example, with "SAMLRequest=ab%2B&RelayState=x" and SAMLRequest, the
     * result is "ab+". A pair with no '=' or with an empty name is skipped.
     */
    private static String queryParam(String uri, String paramName) {
        final String rawQuery = URI.create(uri).getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                final int equals = pair.indexOf('=');
                if (equals > 0 && pair.substring(0, equals).equals(paramName)) {
                    return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                }
            }
        }
        throw new SAMLException("Missing \"" + paramName + "\" parameter in request URI.");
    }

    private static byte[] inflate(byte[] deflated) {
        // Passing true reads raw DEFLATE data with no zlib header or checksum, which is the form
        // the redirect binding uses.
        final Inflater inflater = new Inflater(true);
        inflater.setInput(deflated);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        try {
            // Inflates in chunks of 4096 bytes until the end of the stream. Without the
            // zero-output check, input that stops before the end would keep this loop running
            // forever.
            while (!inflater.finished()) {
                final int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new SAMLException("Truncated deflated SAML message");
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            throw new SAMLException("Unable to inflate SAML message: " + e.getMessage(), e);
        } finally {
            // Runs on success and on failure, freeing the inflater's native resources.
            inflater.end();
        }
        return out.toByteArray();
    }
}
