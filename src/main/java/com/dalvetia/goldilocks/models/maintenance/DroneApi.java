/*
 * Declares the drone's HTTP endpoints as a Retrofit interface; each method returns a Call that the
 * caller enqueues. Paths are relative to the base URL of the client that creates the proxy, and
 * POST bodies and responses are converted with Gson.
 */
package com.dalvetia.goldilocks.models.maintenance;

import com.dalvetia.goldilocks.models.regulatory.DeviceRegulatory;
import com.dalvetia.goldilocks.models.regulatory.RegulatoryRequest;
import com.dalvetia.goldilocks.models.saf.SafDocument;
import com.dalvetia.goldilocks.models.saf.SafHeader;
import com.dalvetia.goldilocks.models.versions.SystemVersions;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface DroneApi {

    @GET("v1/saf")
    Call<SafDocument> getSaf();

    @POST("v1/params")
    Call<DeviceRegulatory> postParams(@Body RegulatoryRequest body);

    @POST("v1/saf")
    Call<SafDocument> postSaf(@Body SafHeader body);

    @GET("v1/params")
    Call<DeviceRegulatory> getParams();

    @GET("status")
    Call<SystemVersions> getStatus();
}
