package org.zennoren.plugins.pipelineprocessor.functions;

/**
 * Registers the pipeline functions provided by this module with the processor.
 */
public class EnterprisePipelineFunctionsModule extends ProcessorFunctionsModule {
    @Override
    protected void configure() {
        // This name must stay equal to FromForwarderInput.NAME, which the function descriptor
        // reports.
        addMessageProcessorFunction("from_forwarder_input", FromForwarderInput.class);
    }
}
