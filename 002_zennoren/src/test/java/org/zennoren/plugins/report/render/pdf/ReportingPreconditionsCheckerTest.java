/*
 * Checks that the reporting preflight check refuses to pass when the chromedriver path points at a
 * plain file that cannot be run and the headless_shell path points at nothing. Both reasons must
 * show up in the thrown PreflightCheckException.
 */
package org.zennoren.plugins.report.render.pdf;

import org.graylog2.bootstrap.preflight.PreflightCheckException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The preflight check (added by the enterprise preflight module) refuses to start without the rendering binaries. */
class ReportingPreconditionsCheckerTest {
    @TempDir
    Path dir;

    @Test
    void failsWhenABinaryIsMissingOrNotExecutable() throws Exception {
        // An empty regular file created with default attributes, so the check finds it present but
        // not executable.
        final Path notExecutable = Files.createFile(dir.resolve("chromedriver"));
        final ReportingPreconditionsChecker checker = new ReportingPreconditionsChecker(new ReportingPaths(
                notExecutable.toString(), dir.resolve("headless_shell").toString(), dir.resolve("bin"), dir.resolve("data")));

        // hasStackTraceContaining searches the whole printed trace, causes included, so the two
        // reasons may sit in one message or in chained exceptions.
        assertThatThrownBy(checker::runCheck)
                .isInstanceOf(PreflightCheckException.class)
                .hasStackTraceContaining("is not executable")
                .hasStackTraceContaining("does not exist");
    }
}
