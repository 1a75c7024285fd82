/*
 * Runs a single external script through Apache Commons Exec and turns every outcome into a
 * ScriptExecutionResult instead of throwing. Callers obtain an instance through Factory;
 * FactoryImpl stores all parameters, and execute forwards them to executeScript. executeScript
 * builds the command line, attaches a timeout watchdog, pumps STDIN, STDOUT and STDERR through
 * in-memory buffers, sets the working directory to the script's parent and launches with an
 * environment containing only PATH. Because it configures the DefaultExecutor it is given, each
 * run needs its own executor.
 */
package org.zennoren.enterprise.integrations.alarmcallbacks.script;

import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScriptExecutor {
    /**
     * Name of the only environment variable copied from the server process into the script's
     * environment.
     */
    public static final String PATH = "PATH";

    /**
     * Construction seam: the alarm callback creates executors only through this interface, so
     * another implementation can be plugged in.
     */
    interface Factory {
        ScriptExecutor create(boolean sendStdin,
                              Integer scriptTimeout,
                              String absoluteScriptPath,
                              String stdin,
                              List<String> arguments,
                              DefaultExecutor defaultExecutor);
    }

    public static class FactoryImpl implements Factory {
        @Override
        public ScriptExecutor create(boolean sendStdin,
                                     Integer scriptTimeout,
                                     String absoluteScriptPath,
                                     String stdin,
                                     List<String> arguments,
                                     DefaultExecutor defaultExecutor) {
            return new ScriptExecutor(
                    sendStdin,
                    scriptTimeout,
                    absoluteScriptPath,
                    stdin,
                    arguments,
                    defaultExecutor
            );
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(ScriptExecutor.class);
    private boolean sendStdin;
    private Integer scriptTimeout;
    private String absoluteScriptPath;
    private String stdin;
    private List<String> arguments;
    private DefaultExecutor defaultExecutor;

    ScriptExecutor(boolean sendStdin,
                   Integer scriptTimeout,
                   String absoluteScriptPath,
                   String stdin,
                   List<String> arguments,
                   DefaultExecutor defaultExecutor) {
        this.sendStdin = sendStdin;
        this.scriptTimeout = scriptTimeout;
        this.absoluteScriptPath = absoluteScriptPath;
        this.stdin = stdin;
        this.arguments = arguments;
        this.defaultExecutor = defaultExecutor;
    }

    /**
     * Leaves every field null; execute on such an instance returns the "not initialized" result
     * because the path is null.
     */
    ScriptExecutor() {
    }

    ScriptExecutionResult execute() {
        return executeScript(
                sendStdin,
                stdin,
                absoluteScriptPath,
                arguments,
                scriptTimeout);
    }

    ScriptExecutionResult executeScript(boolean sendStdin,
                                        String stdin,
                                        String absoluteScriptPath,
                                        List<String> arguments,
                                        Integer scriptTimeout) {
        // A null path produces a result carrying only a message, before any executor state is
        // touched.
        if (absoluteScriptPath == null) {
            return ScriptExecutionResult
                    .builder()
                    .message("The script was not initialized.")
                    .build();
        }
        LOG.debug("Beginning script execution.");

        final CommandLine cmdLine = new CommandLine(absoluteScriptPath);
        // Each resolved string is added as its own argument, preserving the split made by the
        // callback.
        arguments.forEach(cmdLine::addArgument);

        // The watchdog kills the process once scriptTimeout milliseconds have passed;
        // killedProcess later distinguishes a timeout from an ordinary failure.
        ExecuteWatchdog watchdog = new ExecuteWatchdog(scriptTimeout);
        defaultExecutor.setWatchdog(watchdog);

        LOG.debug("Preparing STDIN, STDOUT, STDERR streams.");

        ByteArrayInputStream standardInputStream = null;
        // Input is supplied only when STDIN is enabled and the text is non-empty; otherwise
        // PumpStreamHandler receives null and pumps no input.
        if (sendStdin && !Strings.isNullOrEmpty(stdin)) {
            LOG.debug("Standard [in] from execution of script [{}]: {}", absoluteScriptPath, stdin);
            standardInputStream = new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8));
        }
        final ByteArrayOutputStream standardOutputStream = new ByteArrayOutputStream();
        final ByteArrayOutputStream standardErrorStream = new ByteArrayOutputStream();

        defaultExecutor.setStreamHandler(new PumpStreamHandler(standardOutputStream, standardErrorStream, standardInputStream));

        // The script's parent directory becomes the working directory, so relative paths inside
        // the script resolve next to it.
        final File workingDirectory = Paths.get(absoluteScriptPath).toAbsolutePath().getParent().toFile();

        LOG.debug("Setting working directory to {}.", workingDirectory);
        defaultExecutor.setWorkingDirectory(workingDirectory);

        int exitValue;
        try {
            // Passing an explicit map means the child sees only these variables; everything except
            // PATH from the server environment is withheld.
            final HashMap<String, String> environmentMap = new HashMap<>();
            final String pathEnvironmentVariable = System.getenv(PATH);
            LOG.trace("Only the PATH environment variable is being supplied to the script [{}]", pathEnvironmentVariable);
            environmentMap.put(PATH, pathEnvironmentVariable);

            LOG.debug("Executing script.");
            // Blocks until the process exits; an exit value the executor does not accept, by
            // default anything but 0, raises ExecuteException.
            exitValue = defaultExecutor.execute(cmdLine, environmentMap);
        } catch (ExecuteException e) {
            // On timeout, the result carries a message naming the limit and the exit value, but
            // none of the captured output.
            if (watchdog.killedProcess()) {
                return ScriptExecutionResult
                        .builder()
                        .message("Script Timeout: The script took longer than [" +
                                scriptTimeout +
                                "ms] to execute and was terminated.")
                        .exitValue(e.getExitValue())
                        .build();
            }

            LOG.error("Failed to execute script.", e);
            // For other rejected exit values, the captured output and error text are returned with
            // the exit value, with no message set.
            return ScriptExecutionResult
                    .builder()
                    .stdout(standardOutputStream.toString(StandardCharsets.UTF_8))
                    .stderr(standardErrorStream.toString(StandardCharsets.UTF_8))
                    .exitValue(e.getExitValue())
                    .build();
        } catch (IOException e) {
            // An IOException, for example a launch failure, yields a result holding only the
            // exception's message.
            LOG.error("Failed to execute script.", e);
            return ScriptExecutionResult
                    .builder()
                    .message(e.getMessage())
                    .build();
        }

        LOG.debug("Script finished executing. Exit Value [{}]", exitValue);

        // This point is reached only after an accepted exit. The result records the exit value and
        // both captured streams, and an error is logged whenever success() reports failure.
        final ScriptExecutionResult result = ScriptExecutionResult
                .builder()
                .message("Script executed successfully.")
                .exitValue(exitValue)
                .stdout(standardOutputStream.toString(StandardCharsets.UTF_8))
                .stderr(standardErrorStream.toString(StandardCharsets.UTF_8))
                .build();

        if (!result.success()) {
            LOG.error("Script failed to execute. Result [{}]", result);
        }

        return result;
    }
}
