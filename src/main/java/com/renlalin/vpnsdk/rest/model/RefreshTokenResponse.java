/*
 * Holds a Gson-parsed token refresh result: new short and long tokens, each expiry kept as the raw
 * JSON string, plus the last product-change timestamp.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class RefreshTokenResponse
{
    @SerializedName("status") public String status;
    @SerializedName("short_token") public String shortToken;
    @SerializedName("short_token_expire") public String shortTokenExpire;
    @SerializedName("long_token") public String longToken;
    @SerializedName("long_token_expire") public String longTokenExpire;
    @SerializedName("last_product_change_ts") public long lastProductChange;
}
