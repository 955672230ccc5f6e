/*
 * Retrofit endpoints for the upload flow: authenticate, request a signed URL per log file, PUT the
 * file there, and PATCH the flight statistics. Annotated relative paths resolve against the
 * repository's base URL.
 */
package com.dalvetia.goldilocks.logupload;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface FlightApi
{
    @POST("auth")
    Call<AuthToken> authenticate(@Body Credentials credentials);

    /**
     * Retrofit URL-encodes each path value. The caller passes the take-off time as an ISO 8601
     * string.
     */
    @POST("application/flight/logs/{serialNumber}/{takeoffDateTime}/{filename}")
    Call<UploadUrlResponse> requestLogUploadUrl(@Path("serialNumber") String serialNumber, @Path("takeoffDateTime") String takeoffDateTime, @Path("filename") String filename);

    @PUT
    Call<Void> uploadLogFile(@Url String url, @Body RequestBody log);

    @PATCH("application/flight/statistics/{serialNumber}/{takeoffDateTime}")
    Call<Void> uploadFlightStats(@Path("serialNumber") String serialNumber, @Path("takeoffDateTime") String takeoffDateTime, @Body FlightStats stats);
}
