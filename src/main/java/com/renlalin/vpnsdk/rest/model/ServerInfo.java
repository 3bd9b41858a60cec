/*
 * Gson model of one server: its name, IP, country, flag and TCP and UDP ports, all kept as
 * unparsed strings. The JSON keys name and ip map to serverName and serverIP, and tcp_ports and
 * udp_ports map to the camel-case fields.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class ServerInfo
{
    @SerializedName("name") public String serverName;
    @SerializedName("ip") public String serverIP;
    @SerializedName("country") public String country;
    @SerializedName("flag") public String flag;
    @SerializedName("tcp_ports") public String tcpPorts;
    @SerializedName("udp_ports") public String udpPorts;

    public String getServerName()
    {
        return serverName;
    }
    public String getServerIP()
    {
        return serverIP;
    }
    public String getCountry()
    {
        return country;
    }
    public String getFlag()
    {
        return flag;
    }
    public String getTcpPorts()
    {
        return tcpPorts;
    }
    public String getUdpPorts()
    {
        return udpPorts;
    }
}
