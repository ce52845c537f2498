/*
 * Turns UnityPlayer's message log into JSON envelopes and checks that every line went to the
 * listener method. Each call parses the whole log again, so callers compare sizes taken before and
 * after.
 */
package com.solmenex.utils;

import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** What Unity received: the envelopes sent to [NativeMessageListener].Message, oldest first. */
final class Unity {
    private static final String LISTENER = "[NativeMessageListener].Message: ";

    static List<JSONObject> received() throws JSONException {
        List<JSONObject> envelopes = new ArrayList<>();
        for (String line : UnityPlayer.messages) {
            // A line sent to any other target fails the test, with that line as the failure
            // message.
            assertTrue(line, line.startsWith(LISTENER));
            envelopes.add(new JSONObject(line.substring(LISTENER.length())));
        }
        return envelopes;
    }
}
