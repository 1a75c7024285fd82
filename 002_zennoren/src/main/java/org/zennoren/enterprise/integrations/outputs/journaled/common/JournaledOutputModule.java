package org.zennoren.enterprise.integrations.outputs.journaled.common;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.StreamOutputBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.StreamOutputJournal;

/**
 * What every journaled output shares: the factories of its journal and of its receiving buffer.
 * The journal reader and sender buffer factories are bound per output, for its event type.
 */
public class JournaledOutputModule extends AbstractModule {
    @Override
    protected void configure() {
        install(new FactoryModuleBuilder().build(StreamOutputJournal.Factory.class));
        install(new FactoryModuleBuilder().build(StreamOutputBuffer.Factory.class));
    }
}
