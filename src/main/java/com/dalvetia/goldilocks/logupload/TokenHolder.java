/*
 * Caches the last auth token for the interceptor, reporting an expired token as absent so that a
 * new one is fetched.
 */
package com.dalvetia.goldilocks.logupload;

final class TokenHolder
{
    private AuthToken token;

    TokenHolder()
    {
    }

    void setToken(AuthToken token)
    {
        this.token = token;
    }

    String getToken()
    {
        if(token == null)
        {
            return null;
        }

        return token.isExpired()?null:token.getJwt();
    }
}
