/*
 * Tests Utility's two send paths. UnitySendJson nests its JSONObject as the arg, while
 * UnitySendMessage puts its text in as a JSON string.
 */
package com.solmenex.utils;

import static org.junit.Assert.assertEquals;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    @Test
    public void jsonGoesInAsJsonAndTextAsAQuotedString() throws Exception {
        UnityPlayer.messages.clear();
        Utility.UnitySendJson("[K]", "c1", new JSONObject().put("a", 1));
        Utility.UnitySendMessage("[K]", "c2", "-1");

        List<JSONObject> received = Unity.received();
        assertEquals("[K]", received.get(0).getString("key"));
        assertEquals("c1", received.get(0).getString("code"));
        assertEquals(1, received.get(0).getJSONObject("arg").getInt("a"));
        assertEquals("[K]", received.get(1).getString("key"));
        assertEquals("c2", received.get(1).getString("code"));
        // get rather than getString is used, so an arg parsed as the number -1 would fail this
        // assert.
        assertEquals("-1", received.get(1).get("arg"));
    }
}
