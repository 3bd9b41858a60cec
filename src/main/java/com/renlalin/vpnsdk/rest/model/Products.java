/*
 * Gson wrapper: the JSON "product" array fills productList.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Products
{
    @SerializedName("product") public List<Product> productList;
}
