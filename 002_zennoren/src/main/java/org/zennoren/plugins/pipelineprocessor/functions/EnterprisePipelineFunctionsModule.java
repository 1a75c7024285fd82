/*
 * Registers FromForwarderInput under its NAME constant as a message processor function for
 * pipeline rules.
 */
package org.zennoren.plugins.pipelineprocessor.functions;

public class EnterprisePipelineFunctionsModule extends ProcessorFunctionsModule {
    @Override
    protected void configure() {
        addMessageProcessorFunction(FromForwarderInput.NAME, FromForwarderInput.class);
    }
}
