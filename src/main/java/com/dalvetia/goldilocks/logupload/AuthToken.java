/*
 * Holds the JWT parsed from the auth response, with a local expiry two hours after the object is
 * built.
 */
package com.dalvetia.goldilocks.logupload;

import com.google.gson.annotations.SerializedName;

import java.util.concurrent.TimeUnit;

final class AuthToken
{
    private static final long LIFETIME_MS = TimeUnit.HOURS.toMillis(2);

    @SerializedName("jwt") private String jwt;

    private transient long expiresAt;

    /**
     * Gson uses this no-argument constructor when parsing, so the two hours start when the
     * response is read.
     */
    AuthToken()
    {
        expiresAt = System.currentTimeMillis() + LIFETIME_MS;
    }

    public String getJwt()
    {
        return jwt;
    }

    public boolean isExpired()
    {
        return expiresAt < System.currentTimeMillis();
    }
}
