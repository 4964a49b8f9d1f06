/*
 * Tests which configurations let the DeltaDNA agent start the SDK and report events, and that
 * engagement answers reach the agent's callback. Requests go to the loopback server, whose answers
 * are set per path. Each agent logs one event, then receives its configuration as if the remote
 * fetch had returned it.
 */
package com.privotec.publishingsdk.analyticsagents.deltadnaanalytics;

import com.deltadna.android.sdk.DDNA;
import com.privotec.mpandroid.TestSupport;
import com.privotec.publishingsdk.core.ServiceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.privotec.mpandroid.AnalyticsTest.waitFor;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DeltaDNAAgentTest {
    JSONObject mAnswer;
    int mAnswers;

    /**
     * Base first-session configuration with loopback collect and engage URLs; the arguments are
     * key, value pairs added on top, e.g. config("key", "k") adds key = k. An odd count of
     * arguments throws.
     */
    static Map<String, Object> config(String... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        m.put("isFirstSessionAfterInstall", true);
        m.put("collectUrl", "http://127.0.0.1:18765/collect");
        m.put("engageUrl", "http://127.0.0.1:18765/engage");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /** A first session's agent, after the remote configuration arrived with the same section. */
    DeltaDNAAgent fetched(Map<String, Object> m) {
        // The callback keeps the last answer and counts answers, so the test can wait for each
        // one.
        DeltaDNAAgent agent = new DeltaDNAAgent(ServiceManager.instance().getAppInfo(), m, (point, answer) -> {
            mAnswer = answer;
            mAnswers++;
        });
        // An event logged before the configuration arrives is accepted.
        assertTrue(agent.logEvent("stored", new JSONObject(), false));
        agent.onConfigurationFetched(m);
        return agent;
    }

    @Test
    public void lotteryAndKeysDecideReportingAndEngagementsAnswerTheDelegate() throws Exception {
        TestSupport.startServer();
        TestSupport.launch(false);
        // Stops an SDK left started by an earlier test, so started() reflects only this test; a
        // failure here is ignored.
        try {
            DDNA.inst().stopSDK();
        } catch (Exception e) {
        }
        // activateUsers 0, an empty key and no key at all each leave the SDK stopped and refuse
        // events.
        for (Map<String, Object> m : List.of(config("key", "k", "activateUsers", "0"), config("key", ""), config())) {
            assertFalse(fetched(m).logEvent("x", new JSONObject(), false));
            assertFalse(DDNA.inst().started());
        }
        // With activateUsers 100 the SDK starts, and the "psdkDeltaDna" preferences keep the key
        // value under "activateUsers".
        DeltaDNAAgent agent = fetched(config("key", "k", "activateUsers", "100"));
        assertTrue(DDNA.inst().started());
        assertEquals("k", ServiceManager.instance().getAppInfo().getActivity().getSharedPreferences("psdkDeltaDna", 0).getString("activateUsers", null));
        TestSupport.ANSWERS.put("/engage", "200 {\"offer\":1}");
        assertTrue(agent.requestEngagement("dp", new JSONObject()));
        // waitFor polls until the callback has run, since the answer comes back asynchronously.
        waitFor(() -> mAnswers == 1);
        assertEquals(1, mAnswer.getInt("offer"));
        // Without a stored answer the server replies 404, and the callback gets a null answer.
        TestSupport.ANSWERS.remove("/engage");
        agent.requestEngagement("dp", new JSONObject());
        waitFor(() -> mAnswers == 2);
        assertNull(mAnswer);
    }
}
