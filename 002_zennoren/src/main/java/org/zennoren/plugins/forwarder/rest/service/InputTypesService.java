/*
 * Exposes available input types as a summary, as a map from type key to InputTypeInfo, and as the
 * info for one key; InputTypesServiceImpl is the default binding.
 */
package org.zennoren.plugins.forwarder.rest.service;

import com.google.inject.ImplementedBy;

import java.util.Map;

import org.zennoren.plugins.forwarder.rest.responses.InputTypeInfo;
import org.zennoren.plugins.forwarder.rest.responses.InputTypesSummaryResponse;
import org.zennoren.plugins.forwarder.rest.service.impl.InputTypesServiceImpl;

@ImplementedBy(InputTypesServiceImpl.class)
public interface InputTypesService {
    InputTypesSummaryResponse types();
    Map<String, InputTypeInfo> all();
    InputTypeInfo info(String type);
}
