/*
 * Tests the server list commands and their cache, using the API's request counters for the two
 * list paths. The full list is grouped by server name in API order. The geo and country queries
 * are keyed by IP, and premium false selects the free list. Each list call asks the timestamp
 * endpoint first and fetches the list only when that differs from what is kept. A kept list
 * answers when the API is down.
 */
package com.renlalin.vpnsdk;

import static com.renlalin.vpnsdk.VPNSDK.OVS_CMD_CODES.*;
import static com.renlalin.vpnsdk.VPNSDK.OVS_ERROR_CODES.*;
import static com.renlalin.vpnsdk.VPNSDK.OVS_NOTIFY_CODES.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renlalin.vpnsdk.rest.model.ServerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ServerListTest extends SdkTestBase {
    private static final String FULL = "/api/serverlist/";
    private static final String FREE = "/api/non-premium-serverlist/";

    @Test
    public void listsByNameGeoAndCountry() {
        // Each name maps to a list of one-field maps, in the order ip, tcp_ports, upd_ports, flag;
        // the key upd_ports is spelled as the SDK sends it.
        Map<String, List<Map<String, Object>>> full = call(OVS_CMD_GET_SERVLIST, OVS_NOTIFY_GET_SERVLIST, "premium", true);
        assertEquals(new ArrayList<>(List.of("Loopback US", "Loopback DE", "Doc-net DE")), new ArrayList<>(full.keySet()));
        List<Map<String, Object>> us = full.get("Loopback US");
        assertEquals("127.0.0.1", us.get(0).get("ip"));
        assertEquals("443,1194", us.get(1).get("tcp_ports"));
        assertEquals("1194", us.get(2).get("upd_ports"));
        assertEquals("us", us.get(3).get("flag"));

        Map<String, List<?>> free = call(OVS_CMD_GET_SERVLIST, OVS_NOTIFY_GET_SERVLIST, "premium", false);
        assertEquals(List.of("Loopback US"), new ArrayList<>(free.keySet()));

        Map<String, ServerInfo> byGeo = call(OVS_CMD_GET_SERVLIST_BYGEO, OVS_NOTIFY_GET_SERVLIST_BYGEO);
        assertEquals("Doc-net DE", byGeo.get("192.0.2.10").getServerName());
        Map<String, ServerInfo> de = call(OVS_CMD_GET_SERVLIST_BYCOUNTRY, OVS_NOTIFY_GET_SERVLIST_BYCOUNTRY, "country", "DE");
        // Only the DE servers, keyed by IP in API order.
        assertEquals(List.of("127.0.0.2", "192.0.2.10"), new ArrayList<>(de.keySet()));
        Map<String, ServerInfo> freeDe = call(OVS_CMD_GET_SERVLIST_BYCOUNTRY, OVS_NOTIFY_GET_SERVLIST_BYCOUNTRY,
                "country", "DE", "premium", false);
        assertTrue(freeDe.isEmpty());
    }

    @Test
    public void listIsCachedUntilItsTimestampMoves() {
        call(OVS_CMD_GET_SERVLIST, OVS_NOTIFY_GET_SERVLIST, "premium", true);
        Map<String, ?> again = call(OVS_CMD_GET_SERVLIST, OVS_NOTIFY_GET_SERVLIST, "premium", true);
        assertEquals(3, again.size());
        assertEquals(1, api.requests(FULL));
        // One timestamp request per call, but only one list fetch: the unchanged timestamp let the
        // second call use the cache.
        assertEquals(2, api.requests("/api/public/timestamp-ip"));
        assertEquals("1700000000", new DatabaseHandler(app).getRegistryValue("SERVER_LIST_TS"));

        // the non-premium list has its own cache entry
        call(OVS_CMD_GET_SERVLIST, OVS_NOTIFY_GET_SERVLIST, "premium", false);
        assertEquals(1, api.requests(FREE));

        // After the API gains a server, the next call of each list fetches it again; the free list
        // grows from one name to two.
        api.putServer("Loopback FR", "127.0.0.3", "FR", false);
        Map<String, ?> updated = call(OVS_CMD_GET_SERVLIST, OVS_NOTIFY_GET_SERVLIST, "premium", true);
        assertTrue(updated.containsKey("Loopback FR"));
        assertEquals(2, api.requests(FULL));
        Map<String, ?> free = call(OVS_CMD_GET_SERVLIST, OVS_NOTIFY_GET_SERVLIST, "premium", false);
        assertEquals(2, free.size());
        assertEquals(2, api.requests(FREE));
    }

    @Test
    public void unreachableApiAnswersFromTheCache() {
        assertEquals(OVS_ERR_OK, error(OVS_CMD_GET_SERVLIST, OVS_NOTIFY_GET_SERVLIST, "premium", true));
        api.stop();
        Map<String, ?> cached = call(OVS_CMD_GET_SERVLIST, OVS_NOTIFY_GET_SERVLIST, "premium", true);
        assertEquals(3, cached.size());
        // The free list was never fetched in this test, so there is nothing cached to answer with.
        assertEquals(OVS_ERR_WEB_API, error(OVS_CMD_GET_SERVLIST, OVS_NOTIFY_GET_SERVLIST, "premium", false));
    }

    @Test
    public void requestsAreRetriedFourTimes() {
        api.dropNext(4);
        assertEquals(OVS_ERR_OK, error(OVS_CMD_GET_SERVLIST, OVS_NOTIFY_GET_SERVLIST, "premium", true));
        // The first four requests are dropped and the fifth succeeds, so one call retries up to
        // four times before giving up.
        assertEquals(5, api.requests("/api/public/timestamp-ip"));
        assertEquals(1, api.requests(FULL));
    }
}
