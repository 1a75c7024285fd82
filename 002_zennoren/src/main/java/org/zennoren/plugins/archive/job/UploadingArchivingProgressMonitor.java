/*
 * Reports archiving progress as the integer average of processed and uploaded document counts,
 * e.g. 101 and 40 give 70.
 */
package org.zennoren.plugins.archive.job;

public class UploadingArchivingProgressMonitor extends ArchivingProgressMonitor {
    public UploadingArchivingProgressMonitor(String indexName) {
        super(indexName);
    }

    @Override
    public long getProcessedDocuments() {
        return (processedDocuments.get() + uploadedDocuments.get()) / 2;
    }

}
