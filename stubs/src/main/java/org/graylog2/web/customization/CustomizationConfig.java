// Stand-in for the host server's product customization: the server that loads the plug-ins is not part of this project.
package org.graylog2.web.customization;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.graylog2.host.HostSettings;

/** The product's customization as the plug-ins read it: its name, from the setting product_name. */
@Singleton
public class CustomizationConfig {
    static final String DEFAULT_PRODUCT_NAME = "Zennoren";

    private final String productName;

    @Inject
    public CustomizationConfig(HostSettings settings) {
        this.productName = settings.get("product_name", DEFAULT_PRODUCT_NAME);
    }

    public String productName() {
        return productName;
    }
}
