/*
 * Tests Api.Service against a MockWebServer. Each test queues one response, points the service's
 * base URL at that server, gets a service and sends one call. It then checks the recorded method,
 * path, body or headers and the parsed result. A null context gives requests without device
 * headers, while the Robolectric application context gives requests that carry them.
 */
package com.belvarel.maps;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    /**
     * Page 2 of 5 with two items; the tests read the second item (id 9, "Gold") or the first
     * ("Iron").
     */
    static final String PAGE = "{\"current_page\":2,\"last_page\":5,\"data\":[{\"id\":7,\"title\":\"Iron\"},{\"id\":9,\"title\":\"Gold\"}]}";
    @Rule public MockWebServer server = new MockWebServer();

    /**
     * Queues the response and sets API_BASE_URL before nulling instance and calling
     * instance(context), so the returned service is created after the base URL points at this
     * test's server.
     */
    Api api(Context context, String body) {
        server.enqueue(new MockResponse().setBody(body));
        Api.Service.API_BASE_URL = server.url("/api/v1/").toString();
        Api.Service.instance = null;
        return Api.Service.instance(context);
    }

    @Test
    public void postInformSendsFormWithoutContextHeaders() throws Exception {
        // The list is sent as a repeated params[] field, with the brackets percent-encoded as
        // %5B%5D, and the null context leaves out X-UUID.
        api(null, "").postInform("crash", new ArrayList<>(Arrays.asList("a", "b"))).execute();
        RecordedRequest r = server.takeRequest();
        assertEquals("POST /api/v1/inform", r.getMethod() + " " + r.getPath());
        assertEquals("message=crash&params%5B%5D=a&params%5B%5D=b", r.getBody().readUtf8());
        assertNull(r.getHeader("X-UUID"));
    }

    @Test
    public void getAddonsGivesPage() throws Exception {
        // The page and query arguments appear in the query string as page=2&query=armor.
        var page = api(null, PAGE).getAddons(2, "armor").execute().body();
        assertEquals("/api/v1/addons?page=2&query=armor", server.takeRequest().getPath());
        assertEquals(2, page.current_page);
        assertEquals(5, page.last_page);
        assertEquals(9, page.data.get(1).id);
        assertEquals("Gold", page.data.get(1).title);
    }

    @Test
    public void getInitialRequestGivesFirstPage() throws Exception {
        var page = api(null, "{\"addons\":" + PAGE + "}").getInitialRequest().execute().body().addons;
        assertEquals("/api/v1/initial-request", server.takeRequest().getPath());
        assertEquals("Iron", page.data.get(0).title);
    }

    @Test
    public void contextClientSendsDeviceHeaders() throws Exception {
        // Nothing has stored result_gdpr yet, so the flag reads false at first.
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof CatalogApplication);
        assertFalse(CatalogApplication.getResultGDPR(context));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("result_gdpr", true).commit();
        // Only queues the empty response and resets the service; the request is sent through
        // instance(context) on the next line.
        api(null, "");
        Api.Service.instance(context).postInform("m", new ArrayList<>()).execute();
        RecordedRequest r = server.takeRequest();
        assertEquals("abc123", r.getHeader("X-UUID"));
        assertEquals("true", r.getHeader("X-GDPR-CONSENT"));
        assertEquals(BuildConfig.APPLICATION_ID, r.getHeader("X-BUNDLE"));
        assertEquals("9", r.getHeader("X-VERSION"));
        assertEquals("2.3.9", r.getHeader("X-VERSION-NAME"));
        // The stub's getVersion supplies this value.
        assertEquals("stub-1.0", r.getHeader("X-APPODEAL-SDK"));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("result_gdpr", false).commit();
        // The second request needs its own queued response.
        server.enqueue(new MockResponse());
        // The same service is reused, yet the header must now be "false", so consent has to be
        // read for each request, not when the service is created.
        Api.Service.instance(context).postInform("m", new ArrayList<>()).execute();
        assertEquals("false", server.takeRequest().getHeader("X-GDPR-CONSENT"));
    }
}
