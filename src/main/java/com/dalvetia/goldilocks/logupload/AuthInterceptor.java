/*
 * Adds the access token header to every request on the authorized client, first fetching a token
 * through the auth endpoint when the shared TokenHolder has none or only an expired one. The api
 * it calls is built on the client without this interceptor, so authentication requests are not
 * intercepted again.
 */
package com.dalvetia.goldilocks.logupload;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class AuthInterceptor implements Interceptor
{
    private final FlightApi api;
    private final TokenHolder tokenHolder;

    AuthInterceptor(FlightApi api, TokenHolder tokenHolder)
    {
        this.api = api;
        this.tokenHolder = tokenHolder;
    }

    @Override
    public Response intercept(Chain chain) throws IOException
    {
        Request request = chain.request();

        // get a new token only if we have not one yet
        if(tokenHolder.getToken() == null)
        {
            // Runs synchronously on the interceptor's thread, and an IOException here propagates
            // and fails the original call.
            retrofit2.Response<AuthToken> response = api.authenticate(Credentials.defaults()).execute();
            // Only exactly 200 counts as success. On any other code the original request is still
            // sent without a token, and its response takes the auth call's code and message.
            if(response.code() == 200)
                tokenHolder.setToken(response.body());
            else
            {
                // authentication failed: report its code and message on the response
                return chain.proceed(request).newBuilder()
                        .code(response.code())
                        .message(response.message())
                        .build();
            }
        }

        Request.Builder builder = request.newBuilder();
        // Read again because the branch above may have just stored a token.
        if(tokenHolder.getToken() != null)
            builder.header("x-access-token", tokenHolder.getToken());

        return chain.proceed(builder.build());
    }
}
