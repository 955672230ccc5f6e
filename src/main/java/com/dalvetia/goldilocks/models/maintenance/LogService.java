package com.dalvetia.goldilocks.models.maintenance;

import com.dalvetia.goldilocks.models.manifest.Manifest;

import okhttp3.ResponseBody;

import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Describes the Maintenance web API used to get and manage log files via http.
 */

public interface LogService {
    /**
     * @return manifest of the logs
     */
    @retrofit2.http.GET("rotatelogs")
    retrofit2.Call<Manifest> rotateLogs();

    /**
     * @return manifest of the logs
     */
    @retrofit2.http.GET("get-logs")
    retrofit2.Call<Manifest> getLogs(@Query("bootcount") int boot);

    /**
     * The file name fills the {file} path segment. getAllLogs sends a fixed bootcount of -1 in its
     * path instead of taking a parameter.
     */
    @retrofit2.http.GET("logs/{file}")
    retrofit2.Call<ResponseBody> getLogFile(@Path("file") String file);

    /*
    Get all logs (all log bundles)
     */
    @retrofit2.http.GET("get-logs?bootcount=-1")
    retrofit2.Call<Manifest> getAllLogs();
}
