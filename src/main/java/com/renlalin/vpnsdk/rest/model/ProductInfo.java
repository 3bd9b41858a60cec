/*
 * Gson model of a product offer; pid, name, type and price all stay strings.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class ProductInfo
{
    @SerializedName("pid") public String pid;
    @SerializedName("name") public String name;
    @SerializedName("type") public String type;
    @SerializedName("price") public String price;
}
