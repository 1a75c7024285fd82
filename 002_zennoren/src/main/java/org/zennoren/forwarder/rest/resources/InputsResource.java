/*
 * Lists every input known to the input service as id and title pairs, wrapped in a list model and
 * returned as JSON on GET.
 */
package org.zennoren.forwarder.rest.resources;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.stream.Collectors;

import org.zennoren.forwarder.rest.models.inputs.InputListModel;
import org.zennoren.forwarder.rest.models.inputs.InputModel;
import org.graylog2.inputs.InputService;

@Path("inputs")
@Produces(MediaType.APPLICATION_JSON)
public class InputsResource {

    private final InputService inputService;

    @Inject
    public InputsResource(InputService inputService) {
        this.inputService = inputService;
    }

    @GET
    public InputListModel getInputs() {
        // Only the id and title of each input are exposed; no inputs yields an empty list, not an
        // error.
        final List<InputModel> inputs = inputService.all().stream().map(input -> InputModel.create(input.getId(), input.getTitle())).collect(Collectors.toList());
        return InputListModel.create(inputs);
    }
}
