/*
 * Gson fills url from the upload-URL response, and the repository uses it as the PUT target for
 * the log file.
 */
package com.dalvetia.goldilocks.logupload;

import com.google.gson.annotations.SerializedName;

public class UploadUrlResponse
{
    @SerializedName("url") private String url;

    public String getUrl()
    {
        return url;
    }
}
