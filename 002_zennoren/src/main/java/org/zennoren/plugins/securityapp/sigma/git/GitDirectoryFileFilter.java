package org.zennoren.plugins.securityapp.sigma.git;

import java.io.File;

import org.apache.commons.io.filefilter.AbstractFileFilter;

/**
 * Walks every directory of a cloned repository except Git's own metadata directory ".git".
 */
public final class GitDirectoryFileFilter extends AbstractFileFilter {
    public static final GitDirectoryFileFilter INSTANCE = new GitDirectoryFileFilter();

    private GitDirectoryFileFilter() {
    }

    @Override
    public boolean accept(File file) {
        return file.isDirectory() && !".git".equals(file.getName());
    }
}
