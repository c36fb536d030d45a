/*
 * Records real exchanges with a local SignInServer through a request queue whose delivery is
 * RecordingExecutorDelivery, writing into a temporary folder. It then answers requests from that
 * folder with a DiskNetwork. fetch sends requests through the live queue and waits for the
 * callback, while errorOf and get call DiskNetwork.performRequest directly. The test compares the
 * recorded bodies with what DiskNetwork returns for the same paths under another host, plus a path
 * that was never recorded.
 */
package com.ixravio.ion.request.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.ClientError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernStringRequest;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.DelaySimulatingStack;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import standin.SignInServer;

/** Mock mode's network: it answers from what RecordingExecutorDelivery recorded of real exchanges. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DiskNetworkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void answersWhatWasRecordedAndA404ForWhatWasNot() throws Exception {
        SignInServer server = SignInServer.start();
        server.reset();
        // The trailing slash makes the folder path a directory prefix for both the recorder and
        // DiskNetwork.
        String records = folder.getRoot().getPath() + "/";
        RequestQueue live = CernVolley.newRequestQueue(app,
                new RecordingExecutorDelivery(new Handler(Looper.getMainLooper()), records), new DelaySimulatingStack(null));
        // Records one success and one error answer; fetch returns the error's body too, so both
        // can be compared later.
        String region = fetch(live, server.baseUrl(true) + "/devices/access_codes/CLINIC-OPEN/region");
        String unknown = fetch(live, server.baseUrl(true) + "/devices/access_codes/NO-SUCH-CODE");
        live.stop();

        DiskNetwork disk = new DiskNetwork(records);
        // any host; a query that was not recorded falls back to the method's record on the path
        assertEquals(region, body(disk.performRequest(get("http://elsewhere/devices/access_codes/CLINIC-OPEN/region?x=1"))));
        // A recorded error is replayed as a ClientError with status 404 and the recorded body.
        assertEquals(unknown, body(errorOf(disk, "http://elsewhere/devices/access_codes/NO-SUCH-CODE", 404)));
        // A path that was never requested also gives 404, but with an empty body.
        assertEquals("", body(errorOf(disk, "http://elsewhere/devices/access_codes/CLINIC-ALICE", 404)));
        // Guards against both sides being empty: the recorded region answer must hold real JSON
        // with an id.
        assertTrue(region, region.contains("\"id\""));
    }

    /** The body of the answer (or error) the request got through the queue. */
    private static String fetch(RequestQueue queue, String url) {
        // A one-element array lets the anonymous listener hand its result back to this method.
        String[] got = new String[1];
        queue.add(new CernStringRequest(Request.Method.GET, url, new CernResponseListenerImpl<CernResponse<String>>() {
            @Override
            public void onResponse(CernResponse<String> response) {
                got[0] = response.data;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Error answers yield the body of the error response, so a 404 body can be
                // compared like a success body.
                got[0] = body(error.networkResponse);
            }
        }, null, RuntimeEnvironment.getApplication()));
        // Polls for up to 15 seconds. The callbacks are posted to the main looper, which only runs
        // them when idled here; yield lets the queue's network threads make progress.
        long end = System.currentTimeMillis() + 15000;
        while (got[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // Still null means no callback arrived before the deadline.
        assertTrue("no answer from " + url, got[0] != null);
        return got[0];
    }

    private static NetworkResponse errorOf(DiskNetwork disk, String url, int status) {
        // The request must fail with a ClientError carrying the expected status. Any other
        // VolleyError, or no error at all, fails the test.
        try {
            disk.performRequest(get(url));
        } catch (ClientError e) {
            assertEquals(status, e.networkResponse.statusCode);
            return e.networkResponse;
        } catch (VolleyError e) {
            throw new AssertionError(e);
        }
        fail("no error for " + url);
        return null;
    }

    private static CernStringRequest get(String url) {
        // The listener has no overrides because DiskNetwork is called directly and nothing is
        // delivered to it.
        return new CernStringRequest(Request.Method.GET, url, new CernResponseListenerImpl<CernResponse<String>>(), null,
                RuntimeEnvironment.getApplication());
    }

    private static String body(NetworkResponse response) {
        // Decodes the response bytes as UTF-8, the same way for recorded and replayed answers.
        return new String(response.data, StandardCharsets.UTF_8);
    }
}
