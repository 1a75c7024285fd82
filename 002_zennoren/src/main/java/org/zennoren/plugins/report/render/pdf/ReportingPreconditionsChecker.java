/*
 * Checks the host before reports are rendered: a fontconfig query for DejaVu fonts that only logs
 * warnings, and a check of the required binaries that throws. check runs the fonts first, then the
 * binaries. RemoteBrowserService calls it before each render, and runCheck exposes the same steps
 * as a startup preflight check, wrapping the error in the preflight exception type.
 */
package org.zennoren.plugins.report.render.pdf;

import jakarta.inject.Inject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.graylog2.bootstrap.preflight.PreflightCheck;
import org.graylog2.bootstrap.preflight.PreflightCheckException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportingPreconditionsChecker implements PreflightCheck {
    private final static Logger LOG = LoggerFactory.getLogger(ReportingPreconditionsChecker.class);
    private final ReportingPaths reportingPaths;

    @Inject
    public ReportingPreconditionsChecker(ReportingPaths reportingPaths) {
        this.reportingPaths = reportingPaths;
    }

    private void checkForBinaries() throws ReportingPreconditionsErrorException {
        LOG.debug("Checking for necessary reporting binaries.");

        final List<File> binaries = reportingPaths.requiredBinaries();

        // make sure all binaries exist and are executable
        final List<String> errors = binaries.stream().map(file -> {
            if (!file.exists()) {
                return "Needed executable " + file + " does not exist.";
            }

            if (!file.canExecute()) {
                return "Needed executable " + file + " is not executable.";
            }

            return null;
        }).filter(Objects::nonNull).toList();

        if (!errors.isEmpty()) {
            throw new ReportingPreconditionsErrorException(errors);
        }
    }

    final String CHECK_MESSAGE = "Checking for fontconfig and fonts necessary for reporting";
    private void logWarning(String warning) {
        LOG.warn(CHECK_MESSAGE + " failed: " + warning);
    }

    private void checkForFonts() throws ReportingPreconditionsErrorException {
        LOG.debug(CHECK_MESSAGE);

        // None of the outcomes in this try, including process failures, throws, so missing fonts
        // never block rendering.
        try {
            // `fc-list` comes from the fontconfig package; its output is piped through `grep` to keep only the
            // DejaVu fonts.
            final List<ProcessBuilder> builders = Arrays.asList(
                    new ProcessBuilder("fc-list").redirectErrorStream(true),
                    new ProcessBuilder("grep", "dejavu").redirectErrorStream(true)
            );
            // The pipeline's result is the last process, grep. It exits 0 when some line matched,
            // 1 when no DejaVu font is listed, and any other code signals an error.
            final List<Process> processes = ProcessBuilder.startPipeline(builders);

            final Process process = processes.get(processes.size() - 1);
            final BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()));

            int exitCode = process.waitFor();
            if (exitCode == 0) {
                final List<String> fonts = output.lines().toList();
                // Matching uses the root locale so that lower-casing does not depend on the
                // server's language settings.
                if (fonts.stream().noneMatch(f -> f.toLowerCase(Locale.ROOT).contains("dejavusans"))) {
                    logWarning("you probably miss the Sans fonts.");
                }
                if (fonts.stream().noneMatch(f -> f.toLowerCase(Locale.ROOT).contains("dejavuserif"))) {
                    logWarning("you probably miss the Serif fonts.");
                }
                // Fewer than ten DejaVu lines is treated as a sign that a font package is missing,
                // even when both the Sans and Serif families were found.
                if (fonts.size() < 10) {
                    logWarning("you probably miss one necessary font package. Please consult the docs.");
                }
            } else if (exitCode == 1) {
                logWarning("you probably miss the font packages. Please consult the docs.");
            } else {
                logWarning("exit code of the process was: " + exitCode);
            }
        } catch (IOException | InterruptedException e) {
            // A missing fc-list executable shows up as an IOException whose message names the
            // missing file, which is reported as missing fontconfig. Any other failure is logged
            // with its stack trace.
            if (e.getMessage() != null && e.getMessage().contains("No such file or directory")) {
                logWarning("fontconfig package is probably missing");
            } else {
                LOG.warn("Could not run check for fonts required for reporting: " + e.getMessage(), e);
            }
        }
    }

    public void check() throws ReportingPreconditionsErrorException {
        checkForFonts();
        checkForBinaries();
    }

    @Override
    public void runCheck() throws PreflightCheckException {
        try {
            check();
        } catch (ReportingPreconditionsErrorException rex) {
            throw new PreflightCheckException(rex);
        }
    }
}
