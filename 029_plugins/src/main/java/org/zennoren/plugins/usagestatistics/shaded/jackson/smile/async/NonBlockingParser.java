package org.zennoren.plugins.usagestatistics.shaded.jackson.smile.async;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * This class represents Smile parser variant that used non-blocking (aka async)
 * input handling, to allow handling of streaming input (instead of simple
 * filtering).
 */
public interface NonBlockingParser extends NonBlockingInputFeeder
{
    /**
     * Method that can be called directly to access 'nextToken()' method of
     * the parser -- as long as it is guaranteed that enough data is available
     * (call to {@link #needMoreInput} has returned false, and no "feedInput" callback
     * has been called).
     * If there is not enough data (or other synchronization problem occurred),
     * method can return {@link JsonToken#NOT_AVAILABLE}.
     */
    JsonToken peekNextToken() throws IOException, JsonParseException;
}
