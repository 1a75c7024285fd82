package org.zennoren.plugins.archive.indexer;

import org.graylog2.indexer.template.MessageIndexTemplateProvider;

/**
 * Index template of restored archives: restored indices hold messages as they were archived, so
 * they get the message index template, registered under their own template type.
 */
public class RestoreIndexTemplateProvider extends MessageIndexTemplateProvider {
    public static final String RESTORE_TEMPLATE_TYPE = "restored_archive";
}
