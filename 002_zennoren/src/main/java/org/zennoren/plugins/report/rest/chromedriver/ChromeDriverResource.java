/*
 * Retrofit endpoints that request a PDF for a given session or list sessions; each returns a Call
 * that has not yet run.
 */
package org.zennoren.plugins.report.rest.chromedriver;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface ChromeDriverResource {
    @GET("session/{sessionId}/print_pdf")
    Call<ChromeDriverPdfResponse> printToPDF(@Path("sessionId") String sessionId);

    @GET("sessions")
    Call<ChromeDriverSessionsResponse> sessions();
}
