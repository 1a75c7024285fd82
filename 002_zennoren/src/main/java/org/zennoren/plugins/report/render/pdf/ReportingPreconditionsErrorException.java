/*
 * Unchecked exception holding the list of binary problems. getMessage appends each entry on its
 * own line after the fixed heading.
 */
package org.zennoren.plugins.report.render.pdf;

import java.util.List;

public class ReportingPreconditionsErrorException extends RuntimeException {
    final List<String> errors;

    ReportingPreconditionsErrorException(List<String> errors) {
        super("Found problem(s) with reporting binaries: ");
        this.errors = errors;
    }

    @Override
    public String getMessage() {
        return super.getMessage() + "\n" + String.join("\n", errors);
    }
}
