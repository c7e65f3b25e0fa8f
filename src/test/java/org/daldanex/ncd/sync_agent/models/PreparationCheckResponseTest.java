/*
 * Tests that Gson fills PreparationCheckResponse from the server's JSON keys where the property
 * names differ, such as locationIds into locationIDS and latest into latestData.
 */
package org.daldanex.ncd.sync_agent.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

/** The server's JSON keys reach the properties named differently from them (@SerializedName). */
public class PreparationCheckResponseTest {
    @Test
    public void wireKeysFillRenamedProperties() {
        PreparationCheckResponse r = new Gson().fromJson(
                "{\"locationIds\":\"7,9\",\"latest\":true,\"folderSignature\":\"sig\",\"status\":\"DONE\"}",
                PreparationCheckResponse.class);
        assertEquals("7,9", r.getLocationIDS());
        assertTrue(r.getLatestData());
        assertEquals("sig", r.getFolderSignature());
        assertEquals("DONE", r.getStatus());
    }
}
