/*
 * Gson model of the "last_update" number, which is 0 when the key is absent.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class ServerListStatus
{
    @SerializedName("last_update") public long lastUpdate;
}
