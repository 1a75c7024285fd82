/*
 * Checked exception raised when a query runs past its timeout.
 */
package org.zennoren.plugins.datalake.common.timeout.exceptions;

public class QueryTimeoutException extends Exception{

    public QueryTimeoutException(String exceptionMessage){
        super(exceptionMessage);
    }
}
