/*
 * Gson model that adds the "adblock" string to the common result and message.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class AdblockResponse extends CommonResponse
{
    @SerializedName("adblock") public String adblock;

    public String getAdblock()
    {
        return adblock;
    }
}
