/*
 * Login body for the auth endpoint, which Gson writes with the keys mail and pass.
 */
package com.dalvetia.goldilocks.logupload;

import com.google.gson.annotations.SerializedName;

final class Credentials
{
    @SerializedName("mail") private String mail;
    @SerializedName("pass") private String password;

    private Credentials(String mail, String password)
    {
        this.mail = mail;
        this.password = password;
    }

    /**
     * The interceptor calls this for every authentication, so these fixed values are always what
     * is sent.
     */
    static Credentials defaults()
    {
        return new Credentials("YOUR_ACCOUNT", "YOUR_PASSWORD");
    }
}
