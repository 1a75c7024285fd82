/*
 * Declares the Retrofit calls to the OpenSearch anomaly detection plugin's REST endpoints; each
 * returns a Call that runs only when it is executed or enqueued.
 */
package org.zennoren.plugins.securityapp.anomaly;

import org.zennoren.plugins.securityapp.anomaly.model.DeleteDetectorResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorStatusResponse;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface AnomalyDetectorApi {

    @Headers("Accept: application/json")
    @DELETE("/_plugins/_anomaly_detection/detectors/{detectorId}")
    Call<DeleteDetectorResponse> deleteById(@Path("detectorId") String detectorId);

    /**
     * The detector id fills the {detectorId} path segment, and the JSON reply is read as a
     * DetectorStatusResponse.
     */
    @Headers("Accept: application/json")
    @POST("/_plugins/_anomaly_detection/detectors/{detectorId}/_stop")
    Call<DetectorStatusResponse> stop(@Path("detectorId") String detectorId);
}
