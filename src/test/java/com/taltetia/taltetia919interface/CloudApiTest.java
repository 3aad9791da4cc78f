/*
 * Tests the web calls directly, both against CloudServer, which is built from an accounts file,
 * and against small HttpServers that always give one fixed answer. The tests cover form encoding,
 * refusals whose message is kept in the static JSONParser.ErrorResponse, answers of the wrong JSON
 * kind, and servers that can't be reached. The last test runs the app so that AccountManager can
 * turn bad answers into toasts.
 */
package com.taltetia.taltetia919interface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;
import com.taltetia.taltetia919interface.data.AccountManager;
import com.taltetia.taltetia919interface.data.JSONParser;
import com.taltetia.taltetia919interface.data.TaltetiaWebAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import standin.CloudServer;
import standin.Phone;

/**
 * The web calls against the cloud stand-in, and AccountManager's handling of answers it can't use.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudApiTest {
    /**
     * Used as a URL where the connection fails.
     */
    private static final String NO_SERVER = "http://127.0.0.1:1";

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        // A new server for each test keeps readings from leaking between tests; ErrorResponse is
        // static, so it is reset as well.
        cloud = new CloudServer(0, "stubs/standin/cloud-accounts.txt");
        JSONParser.ErrorResponse = null;
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void loginSendsFormAndKeeps400MessageInErrorResponse() throws Exception {
        // The password holds &, space and =, which only reach the server intact if form-encoded;
        // the account rejects it, and the same message is returned and kept in ErrorResponse.
        JSONObject rejected = TaltetiaWebAPI.login(cloud.url(), "demo", "a&b =c", "1001");
        assertEquals("Invalid user name, password or account number.", rejected.getString("message"));
        assertEquals(rejected.getString("message"), JSONParser.ErrorResponse.getString("message"));

        // With a trailing slash on the host too; a good answer clears the error.
        JSONObject accepted = TaltetiaWebAPI.login(cloud.url() + "/", "demo", "demo123", "1001");
        assertTrue(accepted.has("account_uuid") && accepted.has("user_uuid"));
        assertNull(JSONParser.ErrorResponse);
    }

    @Test
    public void submitReadingEncodesFieldsAndReportsRefusal() throws Exception {
        String account = TaltetiaWebAPI.login(cloud.url(), "demo", "demo123", "1001").getString("account_uuid");
        String location = TaltetiaWebAPI.getLocations(cloud.url(), account).getJSONObject(0).getString("location_uuid");
        // The serial holds a space and a slash, which also have to survive encoding.
        String hht = TaltetiaWebAPI.validateHHT(cloud.url(), account, "HHT-2", "SN 1/2").getString("hht_uuid");

        assertTrue(TaltetiaWebAPI.submitReading(cloud.url(), account, location, hht, "user", "2026-03-15 13:05:09", "-1.5", "2.0", "C"));
        assertEquals("2026-03-15 13:05:09", cloud.readings().get(0).get("time_stamp"));
        assertEquals("-1.5", cloud.readings().get(0).get("channel_1_reading"));

        // An unknown account makes submitReading return false and leaves the server's message in
        // ErrorResponse.
        assertFalse(TaltetiaWebAPI.submitReading(cloud.url(), "nobody", location, hht, "user", "t", "1", "2", "C"));
        assertEquals("Unknown account.", JSONParser.ErrorResponse.getString("message"));
        // The same unknown account gives null from getLocations.
        assertNull(TaltetiaWebAPI.getLocations(cloud.url(), "nobody"));
    }

    @Test
    public void answersOfTheWrongKindGiveNull() throws Exception {
        // "OK" is no JSON object, and a login answer no array.
        String account = TaltetiaWebAPI.login(cloud.url(), "demo", "demo123", "1001").getString("account_uuid");
        String location = TaltetiaWebAPI.getLocations(cloud.url(), account).getJSONObject(0).getString("location_uuid");
        String hht = TaltetiaWebAPI.validateHHT(cloud.url(), account, "HHT-2", "SN1").getString("hht_uuid");
        // Carries the same field names that submitReading sends, so the server accepts it and
        // answers with its plain reply.
        String form = "account_uuid=" + account + "&location_uuid=" + location + "&hht_uuid=" + hht
                + "&user_uuid=u&time_stamp=t&channel_1_reading=1&channel_2_reading=2&units=C";
        assertNull(JSONParser.getJSONObjectFromURL(cloud.url() + "/api/postreadings", JSONParser.HttpMethod.POST, null, form, true));
        assertNull(JSONParser.getJSONArrayFromURL(cloud.url() + "/api/datacloudlogin", JSONParser.HttpMethod.POST, null,
                "user_name=demo&user_password=demo123&account_number=1001", true));
    }

    @Test
    public void noServerGivesNullAndFalse() {
        // With no server, the calls that return objects give null and submitReading gives false.
        assertNull(TaltetiaWebAPI.login(NO_SERVER, "demo", "demo123", "1001"));
        assertNull(TaltetiaWebAPI.register(NO_SERVER, "a", "b"));
        assertFalse(TaltetiaWebAPI.submitReading(NO_SERVER, "a", "b", "c", "d", "e", "1", "2", "C"));
    }

    /** A server that answers every request with the same status and body. */
    private static HttpServer answering(int status, String body) throws Exception {
        // Port 0 lets the system choose a free port, which the tests read back with
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The request body is read in full before the answer is sent.
            exchange.getRequestBody().readAllBytes();
            // A length of -1 sends a response with no body, while 0 would mean a chunked body, so
            // the empty answer arrives truly empty.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void putSendsItsBodyAndA400WithoutBodyGivesNull() throws Exception {
        HttpServer answer = answering(200, "{\"status\": \"OK\"}");
        HttpServer refusal = answering(400, "");
        try {
            String url = "http://127.0.0.1:" + answer.getAddress().getPort();
            // PUT is handled like POST, both for parsing an object and for the OK check.
            assertEquals("OK", JSONParser.getJSONObjectFromURL(url, JSONParser.HttpMethod.PUT, null, "a=1", true).getString("status"));
            assertTrue(JSONParser.getOKFromURL(url, JSONParser.HttpMethod.PUT, null, "a=1"));

            String refused = "http://127.0.0.1:" + refusal.getAddress().getPort();
            assertNull(JSONParser.getJSONObjectFromURL(refused, JSONParser.HttpMethod.POST, null, "a=1", true));
            assertNull(JSONParser.getJSONArrayFromURL(refused, JSONParser.HttpMethod.POST, null, "a=1", true));
            // On a 400 with no body, getIntegerFromURL gives -1, the object and array calls give
            // null, and getOKFromURL gives false.
            assertEquals(-1, JSONParser.getIntegerFromURL(refused, JSONParser.HttpMethod.POST, null, "a=1", true));
            assertFalse(JSONParser.getOKFromURL(refused, JSONParser.HttpMethod.POST, null, "a=1"));
        } finally {
            answer.stop(0);
            refusal.stop(0);
        }
    }

    @Test
    public void accountManagerReportsMessagesAndMissingUuids() throws Exception {
        // AccountManager needs the running activity as its context, and its toasts show there.
        AppRun app = new AppRun().start(true);
        AccountManager accounts = AccountManager.getInstance(app.main);
        HttpServer message = answering(200, "{\"message\": \"Account locked.\"}");
        HttpServer empty = answering(200, "{}");
        String messageUrl = "http://127.0.0.1:" + message.getAddress().getPort();
        String emptyUrl = "http://127.0.0.1:" + empty.getAddress().getPort();
        try {
            accounts.login(app.main, messageUrl, "demo", "demo123", "1001");
            // The result is only checked after Phone.pass(1).
            Phone.pass(1);
            assertEquals("Account locked.", AppRun.toast());

            accounts.login(app.main, emptyUrl, "demo", "demo123", "1001");
            Phone.pass(1);
            // An answer without the uuids gives the "(2)" message, while an unreachable server
            // gives "(1)".
            assertEquals("An error occurred during login. (2)", AppRun.toast());
            assertFalse(accounts.loggedIn());

            accounts.validateHHT(app.main, emptyUrl, "a", "HHT-2", "SN1");
            Phone.pass(1);
            assertEquals("An error occurred during HHT validation. (2)", AppRun.toast());
            accounts.validateHHT(app.main, NO_SERVER, "a", "HHT-2", "SN1");
            Phone.pass(1);
            assertEquals("An error occurred during HHT validation. (1)", AppRun.toast());
            assertFalse(accounts.HHTValidated());

            accounts.register(app.main, emptyUrl, "a", "b");
            Phone.pass(1);
            assertEquals("An error occurred during registration. (2)", AppRun.toast());
        } finally {
            message.stop(0);
            empty.stop(0);
            app.finish();
        }
    }
}
