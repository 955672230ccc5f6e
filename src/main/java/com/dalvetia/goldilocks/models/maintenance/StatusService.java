package com.dalvetia.goldilocks.models.maintenance;

import com.dalvetia.goldilocks.models.versions.SystemVersions;

/**
 * Status service interface to get the device state via http.
 */

public interface StatusService {
    /**
     * checkVersion reads the system version and BSP release from this result.
     */
    @retrofit2.http.GET("status")
    retrofit2.Call<SystemVersions> getStatus();
}
