/*
 * Gson model of a reply with a status, a key, IPv4 and IPv6 addresses and two DNS pairs, plain and
 * special, all as strings. Like AddKeyResponse it stands apart from CommonResponse. The snake-case
 * keys special_dns1 and special_dns2 map onto camel-case fields, and absent keys stay null.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class AddWgKeyResponse
{
    @SerializedName("status") public String status;
    @SerializedName("key") public String key;
    @SerializedName("ip") public String ip;
    @SerializedName("ipv6") public String ipv6;
    @SerializedName("dns1") public String dns1;
    @SerializedName("dns2") public String dns2;
    @SerializedName("special_dns1") public String specialDns1;
    @SerializedName("special_dns2") public String specialDns2;

    public String getStatus()
    {
        return status;
    }
    public String getKey()
    {
        return key;
    }
    public String getIp()
    {
        return ip;
    }
    public String getIpv6()
    {
        return ipv6;
    }
    public String getDns1()
    {
        return dns1;
    }
    public String getDns2()
    {
        return dns2;
    }
    public String getSpecialDns1()
    {
        return specialDns1;
    }
    public String getSpecialDns2()
    {
        return specialDns2;
    }
}
