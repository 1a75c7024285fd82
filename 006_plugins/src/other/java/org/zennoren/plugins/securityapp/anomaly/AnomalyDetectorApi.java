/*
 * Declares the OpenSearch Anomaly Detection REST calls as a Retrofit interface. Retrofit turns
 * each method into a `Call` that does nothing until it is executed or enqueued. Each call asks for
 * a JSON reply and maps it to the given model type. Detector calls take the detector id as a path
 * segment. Creating a detector, searching detectors and searching results send a body, and start
 * and stop send none.
 */
package org.zennoren.plugins.securityapp.anomaly;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.zennoren.plugins.securityapp.anomaly.model.AnomalyDetector;
import org.zennoren.plugins.securityapp.anomaly.model.AnomalySearchResults;
import org.zennoren.plugins.securityapp.anomaly.model.DeleteDetectorResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorProfile;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorSearchResults;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorStatusResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorWildcardQuery;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit API to call OpenSearch Anomaly Detection REST endpoints.
 */
public interface AnomalyDetectorApi
{
  /**
   * The paths begin with "/", so Retrofit resolves them from the host root and ignores any path in
   * the base URL.
   */
  @Headers("Accept: application/json")
  @POST("/_plugins/_anomaly_detection/detectors")
  Call<DetectorResponse> create(@Body AnomalyDetector detector);

  @Headers("Accept: application/json")
  @GET("/_plugins/_anomaly_detection/detectors/{detectorId}")
  Call<DetectorResponse> getById(@Path("detectorId") String id);

  @Headers("Accept: application/json")
  @DELETE("/_plugins/_anomaly_detection/detectors/{detectorId}")
  Call<DeleteDetectorResponse> deleteById(@Path("detectorId") String id);

  @Headers("Accept: application/json")
  @POST("/_plugins/_anomaly_detection/detectors/{detectorId}/_start")
  Call<DetectorStatusResponse> start(@Path("detectorId") String id);

  @Headers("Accept: application/json")
  @POST("/_plugins/_anomaly_detection/detectors/{detectorId}/_stop")
  Call<DetectorStatusResponse> stop(@Path("detectorId") String id);

  /**
   * Searches detectors with a wildcard query object rather than fetching one by id.
   */
  @Headers("Accept: application/json")
  @POST("/_plugins/_anomaly_detection/detectors/_search")
  Call<DetectorSearchResults> query(@Body DetectorWildcardQuery detector);

  /**
   * Adds "_all=true" or "_all=false" to the query string of the profile request.
   */
  @Headers("Accept: application/json")
  @GET("/_plugins/_anomaly_detection/detectors/{detectorId}/_profile")
  Call<DetectorProfile> getProfile(@Path("detectorId") String id, @Query("_all") boolean all);

  /**
   * Takes a raw JSON search body, so callers build the result query themselves as a Jackson
   * `ObjectNode`.
   */
  @Headers("Accept: application/json")
  @POST("/_plugins/_anomaly_detection/detectors/results/_search")
  Call<AnomalySearchResults> searchDetector(@Body ObjectNode searchBody);
}
