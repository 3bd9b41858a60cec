/*
 * Gson model of one bandwidth entry; ApiBandwidth answers with a list of these.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class BandwidthResponse
{
    @SerializedName("bandwidth") public String bandwidth;

    public String getBandwidth()
    {
        return bandwidth;
    }
}
