package org.zennoren.plugins.securityapp.asset.sources.client;

/**
 * One reply of a Microsoft API: the error when the call failed, and the link to the next page
 * (null on the last page or for replies that are not paged).
 */
public interface MSResponse {
    MSApiError error();

    String nextLink();
}
