/*
 * Holds account details that Gson parses from a JSON response, mapping each JSON key to its field
 * through @SerializedName. The name getters return an empty string in place of null, so callers
 * can display or join names without null checks.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class AccountDetailsResponse extends CommonResponse
{
    @SerializedName("serviceid") public String serviceId;
    @SerializedName("products") public Products products;
    /**
     * Primitive counters and the timestamp below stay 0 when their key is absent from the JSON.
     */
    @SerializedName("totalresults") public int totalResults;
    @SerializedName("startnumber") public int startNumber;
    @SerializedName("numreturned") public int numReturned;
    @SerializedName("pid") public String pid;
    @SerializedName("domain") public String domain;
    @SerializedName("debug") public String debug;
    @SerializedName("long_token") public String longToken;
    @SerializedName("last_product_change_ts") public long lastProductChange;

    /**
     * The JSON "email" value is stored in the field named clientId.
     */
    @SerializedName("email") public String clientId;
    @SerializedName("first_name") public String firstName;
    @SerializedName("last_name") public String lastName;
    @SerializedName("company_name") public String companyName;

    public String getLastName()
    {
        return lastName == null ? "" : lastName;
    }
    public String getFirstName()
    {
        return firstName == null ? "" : firstName;
    }
    public String getCompanyName()
    {
        return companyName == null ? "" : companyName;
    }
}
