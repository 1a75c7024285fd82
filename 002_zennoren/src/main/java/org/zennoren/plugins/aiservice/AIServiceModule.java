/*
 * Guice module that binds the AI proxy client and the quota and terms services as eager singletons
 * and registers the quota and terms REST resources.
 */
package org.zennoren.plugins.aiservice;

import org.zennoren.plugins.aiservice.rest.QuotaResource;
import org.zennoren.plugins.aiservice.rest.TermsAcceptanceResource;
import org.zennoren.plugins.securityapp.investigations.ai.service.QuotaService;
import org.zennoren.plugins.securityapp.investigations.ai.service.TermsAndConsentsService;
import org.zennoren.plugins.views.ViewsModule;

public class AIServiceModule extends ViewsModule {

    @Override
    protected void configure() {
        // Eager binding creates one shared instance of each when the injector is built, not on
        // first use.
        bind(AIProxyClient.class).asEagerSingleton();
        bind(QuotaService.class).asEagerSingleton();
        bind(TermsAndConsentsService.class).asEagerSingleton();

        addRestResource(TermsAcceptanceResource.class);
        addRestResource(QuotaResource.class);
    }
}
