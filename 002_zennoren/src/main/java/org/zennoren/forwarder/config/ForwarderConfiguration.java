/*
 * Holds the forwarder's settings: JadConfig binds the @Parameter fields, using the named
 * converters and field validators, on top of the path settings inherited from PathConfiguration,
 * and the @ValidatorMethod methods then check fields against each other. Those methods read the
 * bound fields and getters, so they only make sense once binding has finished. The Forwarder API
 * is reached either over TCP or over a Unix domain socket. When a TCP bind address is set, only
 * its host is checked; otherwise the socket path is checked for a usable parent directory, and
 * that path defaults to a file under the data directory. The gRPC sizes and durations are held to
 * fixed floors and to each other.
 */
package org.zennoren.forwarder.config;

import com.github.joschi.jadconfig.Converter;
import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.ParameterException;
import com.github.joschi.jadconfig.ValidationException;
import com.github.joschi.jadconfig.Validator;
import com.github.joschi.jadconfig.ValidatorMethod;
import com.github.joschi.jadconfig.guava.converters.HostAndPortConverter;
import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.util.Size;
import com.github.joschi.jadconfig.validators.FileReadableValidator;
import com.github.joschi.jadconfig.validators.InetPortValidator;
import com.github.joschi.jadconfig.validators.PositiveDurationValidator;
import com.github.joschi.jadconfig.validators.PositiveIntegerValidator;
import com.github.joschi.jadconfig.validators.PositiveSizeValidator;
import com.github.joschi.jadconfig.validators.StringNotBlankValidator;
import com.google.common.net.HostAndPort;
import com.google.common.net.InetAddresses;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.graylog2.bindings.NamedBindingOverride;
import org.graylog2.configuration.PathConfiguration;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForwarderConfiguration extends PathConfiguration {
    /**
     * Used only for the warning about an existing socket file in validateSocketPath.
     */
    private static final Logger log = LoggerFactory.getLogger(ForwarderConfiguration.class);

    /**
     * Setting names are kept as constants because the validator error messages quote them; the
     * public ones can also be referenced outside this class.
     */
    private static final String SETTING_GRPC_MESSAGE_BATCH_SIZE = "forwarder_grpc_message_batch_size";
    private static final String SETTING_GRPC_MAX_MESSAGE_SIZE = "forwarder_grpc_max_message_size";
    private static final String SETTING_STATE_REPORTING_INTERVAL = "forwarder_state_reporting_interval";
    private static final String SETTING_HEARTBEAT_INTERVAL = "forwarder_heartbeat_interval";
    public static final String SETTING_GRPC_MAX_RETRY_INTERVAL = "forwarder_grpc_max_retry_interval";
    public static final String SETTING_GRPC_RETRY_BACKOFF_MULTIPLIER = "forwarder_grpc_retry_backoff_multiplier";
    public static final String SETTING_GRPC_CALL_TIMEOUT = "forwarder_grpc_call_timeout";
    public static final String SETTING_GRPC_KEEP_ALIVE_TIME = "forwarder_grpc_keep_alive_time";
    public static final String SETTING_GRPC_KEEP_ALIVE_TIMEOUT = "forwarder_grpc_keep_alive_timeout";
    public static final String SETTING_FORWARDER_API_SOCKET_PATH = "forwarder_api_socket_path";

    /**
     * Hard ceiling for the batch size, applied together with the max message size in
     * validateMessageBatchSize.
     */
    private static final Size MAX_MESSAGE_BATCH_SIZE = Size.megabytes(2);
    /**
     * Port added by CustomHostAndPortConverter when the configured TCP bind address has none.
     */
    private static final int DEFAULT_REST_API_PORT = 9001;
    /**
     * Floors for the duration checks below; a value equal to its floor passes, since only
     * compareTo results below zero fail.
     */
    private static final Duration MIN_STATE_REPORTING_INTERVAL = Duration.seconds(1);
    private static final Duration MIN_HEARTBEAT_INTERVAL = Duration.seconds(1);
    private static final Duration MIN_GRPC_KEEP_ALIVE_TIME = Duration.seconds(10);
    private static final Duration MIN_GRPC_KEEP_ALIVE_TIMEOUT = Duration.milliseconds(10);
    private static final Duration MIN_GRPC_MAX_RETRY_INTERVAL = Duration.seconds(10);
    private static final Duration MIN_GRPC_CALL_TIMEOUT = Duration.milliseconds(10);
    /**
     * File name used under the data directory when no socket path is configured.
     */
    public static final String DEFAULT_API_SOCKET_NAME = "forwarder-api.sock";

    @Parameter("forwarder_require_explicit_bindings")
    private boolean requireExplicitBindings = false;

    @Parameter(value = "forwarder_server_hostname", validators = StringNotBlankValidator.class)
    private String serverHostname = "localhost";

    @Parameter(value = "forwarder_message_transmission_port", validators = InetPortValidator.class)
    private int messageTransmissionPort = 13301;

    @Parameter(value = "forwarder_configuration_port", validators = InetPortValidator.class)
    private int configurationPort = 13302;

    @Parameter("forwarder_grpc_enable_compression")
    private boolean grpcEnableCompression = true;

    @Parameter(value = SETTING_GRPC_CALL_TIMEOUT, validators = PositiveDurationValidator.class)
    private Duration grpcCallTimeout = Duration.minutes(2);

    @Parameter(value = SETTING_GRPC_KEEP_ALIVE_TIME, validators = PositiveDurationValidator.class)
    private Duration grpcKeepAliveTime = Duration.seconds(30);

    @Parameter(value = SETTING_GRPC_KEEP_ALIVE_TIMEOUT, validators = PositiveDurationValidator.class)
    private Duration grpcKeepAliveTimeout = Duration.seconds(10);

    @Parameter(value = SETTING_GRPC_MAX_RETRY_INTERVAL, validators = PositiveDurationValidator.class)
    private Duration grpcMaxRetryInterval = Duration.seconds(30);

    /**
     * Held as a Duration, and validateGrpcRetrySettings requires it to be strictly below
     * grpcMaxRetryInterval.
     */
    @Parameter(value = SETTING_GRPC_RETRY_BACKOFF_MULTIPLIER, validators = PositiveDurationValidator.class)
    private Duration grpcRetryBackoffMultiplier = Duration.seconds(1);

    @Parameter("forwarder_grpc_enable_tls")
    private boolean grpcEnableTls = true;

    @Parameter(value = "forwarder_grpc_tls_trust_chain_cert_file", validators = FileReadableValidator.class)
    private File grpcTlsTrustChainCertFile = null;

    @Parameter(value = "forwarder_grpc_graceful_shutdown_timeout", validators = PositiveDurationValidator.class)
    private Duration grpcGracefulShutdownTimeout = Duration.seconds(10);

    /**
     * Required and without a default, so a configuration lacking a non-blank token fails at
     * binding.
     */
    @Parameter(value = "forwarder_grpc_api_token", validators = StringNotBlankValidator.class, required = true)
    private String grpcAPIToken;

    /**
     * Must be at least 50 KB here, and validateMessageBatchSize also caps it at the smaller of 2
     * MB and the max message size.
     */
    @Parameter(value = SETTING_GRPC_MESSAGE_BATCH_SIZE, validators = Minimum50KBValidator.class)
    private Size grpcMessageBatchSize = Size.kilobytes(100);

    @Parameter(value = SETTING_GRPC_MAX_MESSAGE_SIZE, validators = PositiveSizeValidator.class)
    private Size grpcMaxMessageSize = Size.megabytes(4);

    @Parameter(value = "forwarder_grpc_message_flush_interval", validators = PositiveDurationValidator.class)
    private Duration grpcMessageFlushInterval = Duration.seconds(1);

    @Parameter(value = "forwarder_grpc_message_sending_thread_pool_size", validators = PositiveIntegerValidator.class)
    private int grpcSendingThreadPoolSize = 5;

    /**
     * Required; when false, both validateHttpBindAddress and validateSocketPath do nothing.
     */
    @Parameter(value = "forwarder_api_enabled", required = true)
    private boolean forwarderApiEnabled = false;

    /**
     * Optional; null makes getApiSocketPath fall back to the data directory.
     */
    @Parameter(SETTING_FORWARDER_API_SOCKET_PATH)
    private Path apiSocketPath;

    /**
     * Parsed by PosixFilePermissionsConverter; the default grants read and write to the owner
     * only.
     */
    @Parameter(value = "forwarder_api_socket_permissions", required = true, converter = PosixFilePermissionsConverter.class)
    private Set<PosixFilePermission> apiSocketPermissions = PosixFilePermissions.fromString("rw-------");

    /**
     * When set, the API binds over TCP and the socket path is not validated.
     */
    @Parameter(value = "forwarder_api_tcp_bind_address", converter = CustomHostAndPortConverter.class)
    private HostAndPort apiTcpBindAddress;

    @Parameter(value = "forwarder_configuration_polling_interval", validators = PositiveDurationValidator.class)
    private Duration configurationPollingInterval = Duration.seconds(10);

    @Parameter(value = SETTING_STATE_REPORTING_INTERVAL, validators = PositiveDurationValidator.class)
    private Duration stateReportingInterval = Duration.seconds(10);

    @Parameter(value = SETTING_HEARTBEAT_INTERVAL, validators = PositiveDurationValidator.class)
    private Duration heartbeatInterval = Duration.seconds(2);

    public boolean isForwarderApiEnabled() {
        return forwarderApiEnabled;
    }

    @NamedBindingOverride(SETTING_FORWARDER_API_SOCKET_PATH)
    public Path getApiSocketPath() {
        // Example: with no configured path and a data directory of data, the result is
        // data/forwarder-api.sock.
        return apiSocketPath != null ? apiSocketPath : getDataDir().resolve(DEFAULT_API_SOCKET_NAME);
    }

    public HostAndPort getApiTcpBindAddress() {
        return apiTcpBindAddress;
    }

    @ValidatorMethod
    public void validateGrpcMessageBatchSize() throws ValidationException {
    }

    @ValidatorMethod
    public void validateHttpBindAddress() throws ValidationException {
        // Only hostnames are resolved, because literal IP addresses skip the DNS lookup; a failed
        // lookup or malformed host becomes a ValidationException, which rejects the configuration.
        if (isForwarderApiEnabled() && getApiTcpBindAddress() != null) {
            try {
                final String host = getApiTcpBindAddress().getHost();
                if (!InetAddresses.isInetAddress(host)) {
                    InetAddress.getByName(host);
                }
            } catch (IllegalArgumentException | UnknownHostException e) {
                throw new ValidationException(e);
            }
        }
    }

    @ValidatorMethod
    public void validateSocketPath() throws ValidationException, IOException {
        // Runs only when the API is on and no TCP address is set, which is the case where the
        // socket will be used.
        if (isForwarderApiEnabled() && getApiTcpBindAddress() == null) {
            final Path absolutePath = getApiSocketPath().toAbsolutePath();
            Path dir = absolutePath.getParent();
            // A path with no parent, such as the file system root, names no file that could hold
            // the socket.
            if (dir == null) {
                throw new ValidationException("Invalid specification of socket path <" +
                        absolutePath + ">. Make sure you don't just specify a directory but also a file name.");
            }

            if (Files.exists(absolutePath)) {
                // isOther is true for entries that are not regular files, directories or symbolic
                // links, which covers sockets; anything else at that path is refused rather than
                // overwritten.
                final boolean isProbablyUnixDomainSocket = Files.readAttributes(absolutePath, BasicFileAttributes.class).isOther();
                if (!isProbablyUnixDomainSocket) {
                    throw new ValidationException("<" + absolutePath + "> already exists. Can't create new socket.");
                }
                // An existing socket-like entry passes validation with only a warning.
                log.warn("<{}> already exists. It will be deleted and re-created to bind the Forwarder API.", absolutePath);
            }

            // The socket's directory may not exist yet, so the nearest existing ancestor is
            // checked instead; it must be a readable and writable directory.
            Path firstExistingParent = findFirstExistingParent(dir);
            if (!Files.isDirectory(firstExistingParent) || !Files.isReadable(firstExistingParent) || !Files.isWritable(firstExistingParent)) {
                throw new ValidationException("Won't be able to create socket at <" + absolutePath
                        + ">. Parent path <" + firstExistingParent + "> has to be a readable and writeable directory.");
            }
        }
    }

    /**
     * Walks up recursively until Files.exists is true; for example, /a/b/c with only /a present
     * returns /a.
     */
    private Path findFirstExistingParent(Path path) {
        if (Files.exists(path)) {
            return path;
        }
        return findFirstExistingParent(path.getParent());

    }

    @ValidatorMethod
    public void validateStateReportingInterval() throws ValidationException {
        // Exactly one second passes, because only values below the floor fail.
        if (stateReportingInterval.compareTo(MIN_STATE_REPORTING_INTERVAL) < 0) {
            throw new ValidationException("The setting for \"" + SETTING_STATE_REPORTING_INTERVAL
                    + "\" must be larger than [" + MIN_STATE_REPORTING_INTERVAL + "].");
        }
    }

    @ValidatorMethod
    public void validateHeartbeatInterval() throws ValidationException {
        if (heartbeatInterval.compareTo(MIN_HEARTBEAT_INTERVAL) < 0) {
            throw new ValidationException("The setting for \"" + SETTING_HEARTBEAT_INTERVAL
                    + "\" must be larger than [" + MIN_HEARTBEAT_INTERVAL + "].");
        }
    }

    public boolean requireExplicitBindings() {
        return requireExplicitBindings;
    }

    /**
     * Parses the API's TCP bind address and supplies the default port.
     */
    public static class CustomHostAndPortConverter extends HostAndPortConverter {
        @Override
        public HostAndPort convertFrom(String value) {
            return super.convertFrom(value).requireBracketsForIPv6().withDefaultPort(DEFAULT_REST_API_PORT);
        }
    }

    public static class PosixFilePermissionsConverter implements Converter<Set<PosixFilePermission>> {
        @Override
        public Set<PosixFilePermission> convertFrom(String value) {
            try {
                // Expects the nine-character symbolic form such as rw-r-----; any other input is
                // rethrown as a ParameterException that names the value.
                return PosixFilePermissions.fromString(value);
            } catch (IllegalArgumentException e) {
                throw new ParameterException("Unable to convert value \"" + value + "\" to POSIX file permissions. " +
                        "Make sure to provide a valid permission string like e.g. \"rw-------\".", e);
            }
        }

        @Override
        public String convertTo(Set<PosixFilePermission> value) {
            // Inverse of convertFrom; for example, owner read and write gives rw-------.
            return PosixFilePermissions.toString(value);
        }
    }

    @ValidatorMethod
    public void validateMessageBatchSize() throws ValidationException {
        // The effective ceiling is the smaller of 2 MB and the max message size. With the 4 MB
        // default the limit is 2 MB; with a 1 MB max message size it is 1 MB, so a 1.5 MB batch is
        // rejected.
        final Size limit = ObjectUtils.min(MAX_MESSAGE_BATCH_SIZE, grpcMaxMessageSize);

        if (grpcMessageBatchSize.compareTo(limit) > 0) {
            throw new ValidationException(StringUtils.f(
                    "Invalid value for \"%s\". This setting must neither exceed the setting for \"%s\" (set to [%s]) "
                    + "nor a hard upper limit of [%s].", SETTING_GRPC_MESSAGE_BATCH_SIZE, SETTING_GRPC_MAX_MESSAGE_SIZE,
                    grpcMaxMessageSize, MAX_MESSAGE_BATCH_SIZE));
        }
    }

    @ValidatorMethod
    public void validateGrpcRetrySettings() throws ValidationException {
        // The max retry interval must be at least 10 seconds, and it is checked first because it
        // then serves as the bound for the backoff multiplier.
        if (grpcMaxRetryInterval.compareTo(MIN_GRPC_MAX_RETRY_INTERVAL) < 0) {
            throw new ValidationException(StringUtils.f("The value for \"%s\" (set to [%s]) must be >= %s",
                    SETTING_GRPC_MAX_RETRY_INTERVAL, grpcMaxRetryInterval, MIN_GRPC_MAX_RETRY_INTERVAL));
        }
        // Equal values also fail: with a 30 second max retry interval, a 30 second multiplier is
        // rejected and 29 seconds passes.
        if (grpcRetryBackoffMultiplier.compareTo(grpcMaxRetryInterval) >= 0) {
            throw new ValidationException(StringUtils.f(
                    "The value for \"%s\" (set to [%s]) must be greater than the value for \"%s\" (set to [%s]).",
                    SETTING_GRPC_MAX_RETRY_INTERVAL, grpcMaxRetryInterval,
                    SETTING_GRPC_RETRY_BACKOFF_MULTIPLIER, grpcRetryBackoffMultiplier));
        }
    }

    @ValidatorMethod
    public void validateGrpcKeepAliveTime() throws ValidationException {
        // The keep-alive time floor is 10 seconds, while the keep-alive timeout floor below is
        // only 10 milliseconds.
        if (grpcKeepAliveTime.compareTo(MIN_GRPC_KEEP_ALIVE_TIME) < 0) {
            throw new ValidationException(StringUtils.f("The value for \"%s\" (set to [%s]) must be >= %s",
                    SETTING_GRPC_KEEP_ALIVE_TIME, grpcKeepAliveTime, MIN_GRPC_KEEP_ALIVE_TIME));
        }
    }

    @ValidatorMethod
    public void validateGrpcKeepAliveTimeout() throws ValidationException {
        if (grpcKeepAliveTimeout.compareTo(MIN_GRPC_KEEP_ALIVE_TIMEOUT) < 0) {
            throw new ValidationException(StringUtils.f("The value for \"%s\" (set to [%s]) must be >= %s",
                    SETTING_GRPC_KEEP_ALIVE_TIMEOUT, grpcKeepAliveTimeout, MIN_GRPC_KEEP_ALIVE_TIMEOUT));
        }
    }

    @ValidatorMethod
    public void validateGrpcCallTimeout() throws ValidationException {
        // The default of two minutes sits far above this 10 millisecond floor.
        if (grpcCallTimeout.compareTo(MIN_GRPC_CALL_TIMEOUT) < 0) {
            throw new ValidationException(StringUtils.f("The value for \"%s\" (set to [%s]) must be >= %s",
                    SETTING_GRPC_CALL_TIMEOUT, grpcCallTimeout, MIN_GRPC_CALL_TIMEOUT));
        }
    }

    public static class Minimum50KBValidator implements Validator<Size> {

        @Override
        public void validate(String name, Size value) throws ValidationException {
            // Null passes; otherwise sizes under 50 kilobytes fail, so the 100 KB default passes
            // and 40 KB does not.
            if (value != null && value.toKilobytes() < 50) {
                throw new ValidationException("Parameter " + name + " should be positive and >=50kb (found " + value + ")");
            }
        }
    }
}
