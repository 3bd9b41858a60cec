/*
 * Gson model of one product entry; nextduedate, expired_ts, producttype, vpn_username and
 * vpn_password map onto camel-case fields. Absent numeric keys leave id and expiredTs at 0.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class Product
{
    @SerializedName("id") public int id;
    @SerializedName("name") public String name;
    @SerializedName("status") public String status;
    @SerializedName("nextduedate") public String nextDueDate;
    @SerializedName("expired_ts") public long expiredTs;
    @SerializedName("producttype") public String productType;
    @SerializedName("vpn_username") public String vpnUserName;
    @SerializedName("vpn_password") public String vpnUserPassword;
}
