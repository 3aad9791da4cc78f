/*
 * Builds the requests for the remote service's endpoints and hands each to JSONParser as a POST.
 * Every method puts the same fields into a JSONObject and into a URL-encoded form string. Because
 * the form string always contains its literal key names, it is never empty, so JSONParser sends it
 * form-encoded. The endpoint path is appended to the hostname, and the return type follows the
 * JSONParser method used: object, array or OK flag.
 */
package com.taltetia.taltetia919interface.data;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Formatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaltetiaWebAPI {
    private static final String TAG = TaltetiaWebAPI.class.getSimpleName();

    /**
     * These paths are relative; each method joins one to the caller's hostname with exactly one
     * '/' between them.
     */
    private static final String LOGIN = "api/datacloudlogin";
    private static final String REGISTER = "api/app_register_action";
    private static final String LOCATIONS = "api/accountlocations";
    private static final String VALIDATE = "api/validatehht";
    private static final String READINGS = "api/postreadings";

    /**
     * Posts the three credentials to the login endpoint. It returns the parsed JSON object, or
     * null on failure; after a 400 status, the error body is in JSONParser.ErrorResponse.
     */
    public static JSONObject login(String hostname, String user_name, String user_password, String account_number) {

        Formatter requestObject = new Formatter();
        JSONObject jsonRequestObject = null;
        try {
            jsonRequestObject = new JSONObject();
            jsonRequestObject.put("user_name", user_name);
            jsonRequestObject.put("user_password", user_password);
            jsonRequestObject.put("account_number", account_number);
            // URLEncoder escapes each value so that '&' or '=' inside a value cannot split fields;
            // for example, user "a b&c" is sent as "a+b%26c". A null argument makes encode throw
            // NullPointerException.
            requestObject.format("user_name=%s&user_password=%s&account_number=%s", URLEncoder.encode(user_name, "UTF-8"), URLEncoder.encode(user_password, "UTF-8"), URLEncoder.encode(account_number, "UTF-8"));
        } catch (JSONException e) {
            // Both checked exceptions are rethrown unchecked, so callers do not need to declare
            // them.
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        String httpRequest = ((hostname.endsWith("/")) ? hostname : hostname + "/") + LOGIN;
        return JSONParser.getJSONObjectFromURL(httpRequest, JSONParser.HttpMethod.POST, jsonRequestObject, requestObject.toString(), true);
    }

    /**
     * Posts a name and an email to the registration endpoint, logging the request and the
     * response, and returns the response object or null.
     */
    public static JSONObject register(String hostname,String name, String email) {
        Formatter requestObject = new Formatter();
        JSONObject jsonResponse = null;
        JSONObject jsonRequestObject = null;
        try {
            jsonRequestObject = new JSONObject();
            jsonRequestObject.put("name",name );
            jsonRequestObject.put("email", email);
            requestObject.format("name=%s&email=%s", URLEncoder.encode(name, "UTF-8"), URLEncoder.encode(email, "UTF-8"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        String httpRequest = ((hostname.endsWith("/")) ? hostname : hostname + "/") + REGISTER;
        Log.i(TAG,"Register in : " + jsonRequestObject);

        jsonResponse = JSONParser.getJSONObjectFromURL(httpRequest, JSONParser.HttpMethod.POST, jsonRequestObject, requestObject.toString(), true);
        Log.i(TAG,"Register out : " + jsonResponse);

        return jsonResponse;
    }

    /**
     * The reply here is expected to be a JSON array, so this calls getJSONArrayFromURL. A
     * non-array reply or a failure gives null.
     */
    public static JSONArray getLocations(String hostname, String account_uuid) {
        Formatter requestObject = new Formatter();
        JSONObject jsonRequestObject = null;
        try {
            jsonRequestObject = new JSONObject();
            jsonRequestObject.put("account_uuid",account_uuid );
            requestObject.format("account_uuid=%s", URLEncoder.encode(account_uuid, "UTF-8"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        String httpRequest = ((hostname.endsWith("/")) ? hostname : hostname + "/") + LOCATIONS;
        return JSONParser.getJSONArrayFromURL(httpRequest, JSONParser.HttpMethod.POST, jsonRequestObject, requestObject.toString(), true);
    }

    /**
     * Sends the account and the model and serial numbers to the validation endpoint, and returns
     * its JSON object or null.
     */
    public static JSONObject validateHHT(String hostname, String account_uuid, String hht_model_number, String hht_serial_number) {
        Formatter requestObject = new Formatter();
        JSONObject jsonRequestObject = null;
        try {
            jsonRequestObject = new JSONObject();
            jsonRequestObject.put("account_uuid", account_uuid);
            jsonRequestObject.put("hht_model_number", hht_model_number);
            jsonRequestObject.put("hht_serial_number", hht_serial_number);
            requestObject.format("account_uuid=%s&hht_model_number=%s&hht_serial_number=%s", URLEncoder.encode(account_uuid, "UTF-8"), URLEncoder.encode(hht_model_number, "UTF-8"), URLEncoder.encode(hht_serial_number, "UTF-8"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        String httpRequest = ((hostname.endsWith("/")) ? hostname : hostname + "/") + VALIDATE;
        return JSONParser.getJSONObjectFromURL(httpRequest, JSONParser.HttpMethod.POST, jsonRequestObject, requestObject.toString(), true);
    }

    /**
     * Every reading field is passed as a string and sent as-is. The result is true only when the
     * reply body contains "OK", and false on any failure.
     */
    public static boolean submitReading(String hostname, String account_uuid, String location_uuid, String hht_uuid, String user_uuid, String time_stamp, String channel_1_reading, String channel_2_reading, String units) {
        Formatter requestObject = new Formatter();
        JSONObject jsonRequestObject = null;
        try {
            jsonRequestObject = new JSONObject();
            jsonRequestObject.put("account_uuid", account_uuid);
            jsonRequestObject.put("location_uuid", location_uuid);
            jsonRequestObject.put("hht_uuid", hht_uuid);
            jsonRequestObject.put("user_uuid", user_uuid);
            jsonRequestObject.put("time_stamp", time_stamp);
            jsonRequestObject.put("channel_1_reading", channel_1_reading);
            jsonRequestObject.put("channel_2_reading", channel_2_reading);
            jsonRequestObject.put("units", units);
            // The eight values are encoded in the same order as the keys in the format string.
            // Adding a field means adding both a key and an argument at the same position.
            requestObject.format("account_uuid=%s&location_uuid=%s&hht_uuid=%s&user_uuid=%s&time_stamp=%s&channel_1_reading=%s&channel_2_reading=%s&units=%s", URLEncoder.encode(account_uuid, "UTF-8"), URLEncoder.encode(location_uuid, "UTF-8"), URLEncoder.encode(hht_uuid, "UTF-8"), URLEncoder.encode(user_uuid, "UTF-8"), URLEncoder.encode(time_stamp, "UTF-8"), URLEncoder.encode(channel_1_reading, "UTF-8"), URLEncoder.encode(channel_2_reading, "UTF-8"), URLEncoder.encode(units, "UTF-8"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        String httpRequest = ((hostname.endsWith("/")) ? hostname : hostname + "/") + READINGS;

        // getOKFromURL always reads the body, so no readResult flag is passed here.
        return JSONParser.getOKFromURL(httpRequest, JSONParser.HttpMethod.POST, jsonRequestObject, requestObject.toString());
    }
}
