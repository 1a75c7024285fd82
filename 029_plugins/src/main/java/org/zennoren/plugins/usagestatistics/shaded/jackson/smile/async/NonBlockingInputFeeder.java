package org.zennoren.plugins.usagestatistics.shaded.jackson.smile.async;

import java.io.IOException;

/**
 * This class represents component to which Smile-encoded input can be
 * fed in a non-blocking fashion (feeder is passed input pushed to it,
 * instead of trying to poll).
 */
public interface NonBlockingInputFeeder
{
    /**
     * Method called to check whether Parser can accept more input or not.
     *<p>
     * Note that this method should NOT be called within "data callback" -- that is,
     * after receiving "feedInput" callback, but before processing data input ended.
     * If you need to check for this based on data you receive, you will need
     * to use different method.
     *
     * @return True if input is needed next by the parser or lexer; false if not
     */
    boolean needMoreInput();
    
    /**
     * Method that should be called when data is made available to the parser
     * or lexer.
     * 
     * @param buf Byte array from which data is to be copied
     * @param offset Offset within buffer of first byte to be copied
     * @param len Length of data to copy
     */
    void feedInput(byte[] buf, int offset, int len)
        throws IOException;

    /**
     * Method that should be called when End-of-input is signalled by the
     * caller (which usually means that no more data will be feed; although
     * for some formats there may be some special handling to deal with oddities
     * like partial overlaps etc)
     */
    void endOfInput();
}
