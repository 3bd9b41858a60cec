/*
 * Gson base holding the result and message strings, inherited by AdblockResponse,
 * AddClientResponse and GetProductsResponse.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class CommonResponse
{
    @SerializedName("result") public String result;
    @SerializedName("message") public String message;

    public String getResult()
    {
        return result;
    }
    public String getMessage()
    {
        return message;
    }
}
