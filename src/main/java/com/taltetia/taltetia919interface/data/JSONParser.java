/*
 * Sends one HTTP request with HttpURLConnection and turns the reply into a JSONObject, a
 * JSONArray, an int or a yes/no flag, depending on which of the four static methods is called.
 * Each method runs the same steps in order: open the connection, set method and headers, write any
 * body, read the status, read the body if needed, record a 400 body in ErrorResponse, and
 * disconnect. Failures are logged and reported through the return value (null, -1 or false) rather
 * than thrown. ErrorResponse is one static field shared by every method, so after a call it
 * reflects only that most recent request. All the calls block on network I/O, so on Android they
 * belong off the main thread.
 */
package com.taltetia.taltetia919interface.data;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
    private static String TAG = JSONParser.class.getSimpleName();

    /**
     * Selects the switch branch that sets the request method, headers and whether a body is
     * written.
     */
    public enum HttpMethod {
        GET,
        POST,
        DELETE,
        PUT
    }
    // Parsed body of the most recent 400 response; cleared by any other response
    public static JSONObject ErrorResponse = null;

    /**
     * Return a JSONObject containing the result of issuing the given HTTP request
     * @param httpRequest the request URL
     * @param method the HTTP method
     * @param jsonBody the JSON message body, used when formatBody is empty
     * @param formatBody the form-encoded message body
     * @param readResult true to read and return the contents, false to skip reading the response
     * @return JSONObject containing the results of the HTTP request
     */
    public static JSONObject getJSONObjectFromURL(String httpRequest, HttpMethod method, JSONObject jsonBody, String formatBody, boolean readResult) {
        // Stays empty unless the response body is read, which happens only for a 400 status or
        // when readResult is true; an empty buffer later yields a null result.
        StringBuffer sb = new StringBuffer();
        JSONObject jReturn = null;
        // Filled only by the POST and PUT branches, which are the only ones that write a body.
        byte[] bytes = null;

        // Create an HTTP connection
        URL url;
        HttpURLConnection conn;

        // Opening the connection does not contact the server yet; network errors surface later, at
        // getOutputStream or getResponseCode.
        try {
            url = new URL(httpRequest);
            Log.i(TAG,"creating connection to "+httpRequest);
            conn = (HttpURLConnection) url.openConnection();
        } catch (MalformedURLException e) {
            Log.e(TAG,"Malformed URL from getJSONObjectFromURL(...)");
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            Log.e(TAG, "IOException from getJSONObjectFromURL(...)");
            e.printStackTrace();
            return null;
        }

        try {
            // Switching on a null method throws NullPointerException, which the IOException
            // handler below does not catch. Every enum constant has its own case, so the default
            // branch only logs.
            switch (method) {
                default:
                    Log.e(TAG, "Invalid HTTP request");
                    break;
                // GET sends no body, so the Content-type header here only declares which body
                // format was passed in.
                case GET:
                    Log.i(TAG,"Sending GET request from getJSONObjectFromURL(...)");
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Accept", "application/json");
                    if (formatBody != null && !formatBody.equals("")) {
                        conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    } else {
                        conn.setRequestProperty("Content-type", "application/json");
                    }
                    break;
                case POST:
                    Log.i(TAG,"Sending POST request from getJSONObjectFromURL(...)");
                    // A non-empty formatBody takes priority over jsonBody. When formatBody is null
                    // or empty, jsonBody must be non-null, or toString throws
                    // NullPointerException.
                    if (formatBody != null && !formatBody.equals("")) {
                        bytes = formatBody.getBytes("UTF-8");
                    }else {
                        bytes = jsonBody.toString().getBytes("UTF-8");
                    }
                    // The request method is left at its default here; with doOutput set,
                    // HttpURLConnection sends the request as POST.
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Accept", "application/json");
                    if (formatBody != null && !formatBody.equals("")) {
                        conn.setRequestProperty("Content-type","application/x-www-form-urlencoded");
                    } else {
                        conn.setRequestProperty("Content-type", "application/json");
                    }
                    // This must come before getOutputStream. It sends a Content-Length equal to
                    // the UTF-8 byte count, so the body is streamed rather than buffered; for
                    // example, "a=1&b=2" gives 7 bytes.
                    conn.setFixedLengthStreamingMode(bytes.length);
                    OutputStream outputPost = new BufferedOutputStream(conn.getOutputStream());
                    outputPost.write(bytes);
                    // Flushing pushes the buffered bytes out. The stream is not closed here;
                    // getResponseCode below completes the request.
                    outputPost.flush();
                    break;
                case DELETE:
                    Log.i(TAG,"Sending DELETE request from getJSONObjectFromURL(...)");
                    conn.setRequestMethod("DELETE");
                    conn.setRequestProperty("Accept", "application/json");
                    if (formatBody != null && !formatBody.equals("")) {
                        conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    } else {
                        conn.setRequestProperty("Content-type", "application/json");
                    }
                    break;
                // PUT builds its body the same way as POST, but it sets the method explicitly
                // because doOutput alone would make the request a POST.
                case PUT:
                    Log.i(TAG,"Sending PUT request from getJSONObjectFromURL(...)");
                    if(formatBody != null && !formatBody.equals("")) {
                        bytes = formatBody.getBytes("UTF-8");
                    }else {
                        bytes = jsonBody.toString().getBytes("UTF-8");
                    }
                    // setRequestMethod must run before getOutputStream opens the connection, or it
                    // throws.
                    conn.setRequestMethod("PUT");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Accept", "application/json");
                    if (formatBody != null && !formatBody.equals("")) {
                        conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    } else {
                        conn.setRequestProperty("Content-type", "application/json");
                    }
                    OutputStream outputPut = new BufferedOutputStream(conn.getOutputStream());
                    outputPut.write(bytes);
                    outputPut.flush();
            }

            // This sends the request if it has not gone out yet, then blocks until the status line
            // arrives. It is the first point at which a GET or DELETE contacts the server.
            int iResponseCode = conn.getResponseCode();
            BufferedReader br;
            InputStream is = null;
            Log.i(TAG,"getJSONObjectFromURL(...) response code: "+String.valueOf(iResponseCode));
            if(iResponseCode == 400 || readResult){
                // HttpURLConnection.getInputStream throws IOException for error statuses, so a 400
                // body is only reachable through getErrorStream, which gives null for an empty body.
                // Any other status of 400 or higher with readResult set ends up in the catch below
                // and returns null.
                if (iResponseCode == 400) {
                    is = conn.getErrorStream();
                    if (is == null) {
                        is = new ByteArrayInputStream(new byte[0]);
                    }
                } else {
                    is = conn.getInputStream();
                }
                br = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer responseBuffer = new StringBuffer();
                // readLine strips line terminators and each line gets '\n' back, so a body of
                // "{\"id\":5}" becomes "{\"id\":5}\n". JSON parsing ignores the trailing
                // whitespace.
                while((line = br.readLine()) != null) {
                    responseBuffer.append(line + '\n');
                }
                br.close();
                sb = responseBuffer;
            }
            // If a 400 body is not valid JSON, the parse fails and ErrorResponse keeps whatever
            // value an earlier call left in it.
            if(iResponseCode==400){
                try
                {
                    ErrorResponse = new JSONObject(sb.toString());
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "Error parsing data for ErrorResponse object " + e.toString());
                }
            }
            else{
                ErrorResponse = null;
            }
            // Disconnecting releases the connection and its streams; the catch below does it too.
            conn.disconnect();
        } catch (IOException e) {
            Log.e(TAG,"IOException from getJSONObjectFromURL(...)");
            conn.disconnect();
            e.printStackTrace();
            return null;
        }

        // Return the result of the HTTP request
        if (readResult) {
            // Starts as "" so that a failed conversion still counts as an empty result below.
            String result = "";
            try
            {
                result = sb.toString();
            }
            catch(Exception e)
            {
                Log.e(TAG, "Error converting result " + e.toString());
            }

            // An empty body, for example a 400 status with readResult false that skipped reading,
            // leaves jReturn null.
            if (result.compareTo("") != 0)
            {
                try
                {
                    // The body must be a JSON object. A body such as "[1,2]" throws JSONException
                    // here, which is logged, and the method returns null.
                    jReturn = new JSONObject(result);
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "Error parsing data for object " + e.toString());
                }
            }
        }

        return jReturn;
    }

    /**
     * Return a JSONArray containing the result of issuing the given HTTP request
     * @param httpRequest the request URL
     * @param method the HTTP method
     * @param jsonBody the JSON message body, used when formatBody is empty
     * @param formatBody the form-encoded message body
     * @param readResult true to read and return the contents, false to skip reading the response
     * @return JSONArray containing the results of the HTTP request
     */
    public static JSONArray getJSONArrayFromURL(String httpRequest, HttpMethod method, JSONObject jsonBody, String formatBody, boolean readResult) {
        // The same request and read sequence as getJSONObjectFromURL; only the final parse
        // differs.
        StringBuffer sb = new StringBuffer();
        JSONArray jReturn = null;
        byte[] bytes = null;

        // Create an HTTP connection
        URL url;
        HttpURLConnection conn;

        // A malformed URL or an openConnection failure returns null before any request is made.
        try {
            url = new URL(httpRequest);
            conn = (HttpURLConnection) url.openConnection();
        } catch (MalformedURLException e) {
            Log.e(TAG,"Malformed URL from getJSONArrayFromURL(...)");
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            Log.e(TAG, "IOException from getJSONArrayFromURL(...)");
            e.printStackTrace();
            return null;
        }
        // IOExceptions from writing the body, the status or the read all land in the catch below,
        // which disconnects and returns null.
        try {
            switch (method) {
                default:
                    Log.e(TAG, "Invalid HTTP request");
                    break;
                case GET:
                    Log.i(TAG,"Sending GET request from getJSONArrayFromURL(...)");
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Accept", "application/json");
                    if (formatBody != null && !formatBody.equals("")) {
                        conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    } else {
                        conn.setRequestProperty("Content-type", "application/json");
                    }
                    break;
                case POST:
                    Log.i(TAG,"Sending POST request from getJSONArrayFromURL(...)");
                    if (formatBody != null && !formatBody.equals("")) {
                        bytes = formatBody.getBytes("UTF-8");
                    }else {
                        bytes = jsonBody.toString().getBytes("UTF-8");
                    }
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Accept", "application/json");
                    if (formatBody != null && !formatBody.equals("")) {
                        conn.setRequestProperty("Content-type","application/x-www-form-urlencoded");
                    } else {
                        conn.setRequestProperty("Content-type", "application/json");
                    }
                    // Fixed-length streaming is set only on the POST path, before the output
                    // stream is opened.
                    conn.setFixedLengthStreamingMode(bytes.length);
                    OutputStream outputPost = new BufferedOutputStream(conn.getOutputStream());
                    outputPost.write(bytes);
                    outputPost.flush();
                    break;
                case DELETE:
                    Log.i(TAG,"Sending DELETE request from getJSONArrayFromURL(...)");
                    conn.setRequestMethod("DELETE");
                    conn.setRequestProperty("Accept", "application/json");
                    if (formatBody != null && !formatBody.equals("")) {
                        conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    } else {
                        conn.setRequestProperty("Content-type", "application/json");
                    }
                    break;
                case PUT:
                    Log.i(TAG,"Sending PUT request from getJSONArrayFromURL(...)");
                    if(formatBody != null && !formatBody.equals("")) {
                        bytes = formatBody.getBytes("UTF-8");
                    }else {
                        bytes = jsonBody.toString().getBytes("UTF-8");
                    }
                    conn.setRequestMethod("PUT");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Accept", "application/json");
                    if (formatBody != null && !formatBody.equals("")) {
                        conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    } else {
                        conn.setRequestProperty("Content-type", "application/json");
                    }
                    OutputStream outputPut = new BufferedOutputStream(conn.getOutputStream());
                    outputPut.write(bytes);
                    outputPut.flush();
            }

            // Even when readResult is false, the status is fetched so that ErrorResponse is
            // updated and the request actually completes.
            int iResponseCode = conn.getResponseCode();
            BufferedReader br;
            InputStream is = null;
            Log.i(TAG,"getJSONArrayFromURL(...) response code: "+String.valueOf(iResponseCode));
            // A 400 body is read even when readResult is false, because ErrorResponse needs it.
            if(iResponseCode == 400 || readResult){
                if (iResponseCode == 400) {
                    is = conn.getErrorStream();
                    if (is == null) {
                        is = new ByteArrayInputStream(new byte[0]);
                    }
                } else {
                    is = conn.getInputStream();
                }
                br = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer responseBuffer = new StringBuffer();
                while((line = br.readLine()) != null) {
                    responseBuffer.append(line + '\n');
                }
                br.close();
                sb = responseBuffer;
            }
            // ErrorResponse is overwritten here as well, so a call to this method clears an error
            // left by any other method.
            if(iResponseCode==400){
                try
                {
                    ErrorResponse = new JSONObject(sb.toString());
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "Error parsing data for ErrorResponse object " + e.toString());
                }
            }
            else{
                ErrorResponse = null;
            }
            conn.disconnect();
        } catch (IOException e) {
            Log.e(TAG, "IOException from getJSONArrayFromURL(...)");
            conn.disconnect();
            e.printStackTrace();
            return null;
        }

        // Return the result of the HTTP request
        if (readResult) {
            String result = "";
            try
            {
                result = sb.toString();
            }
            catch(Exception e)
            {
                Log.e(TAG, "Error converting result " + e.toString());
            }

            if (result.compareTo("") != 0)
            {
                try
                {
                    // The body must be a JSON array, for example "[{\"a\":1}]\n" gives one
                    // element. An object body fails to parse and the method returns null.
                    jReturn = new JSONArray(result);
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "Error parsing data for array " + e.toString());
                }
            }
        }

        return jReturn;
    }

    /**
     * Return an integer containing the result of issuing the given HTTP request
     * @param httpRequest the request URL
     * @param method the HTTP method
     * @param jsonBody the JSON message body, used when formatBody is empty
     * @param formatBody the form-encoded message body
     * @param readResult true to read and return the contents, false to skip reading the response
     * @return the integer returned by the HTTP request, or -1 on failure
     */
    public static int getIntegerFromURL(String httpRequest, HttpMethod method, JSONObject jsonBody, String formatBody, boolean readResult) {

        StringBuffer sb = new StringBuffer();
        // -1 is returned for every failure: bad URL, I/O error, readResult false, or a body that
        // is not an integer.
        int iReturn = -1;
        byte[] bytes = null;

        // Create an HTTP connection
        URL url;
        HttpURLConnection conn;

        // Setup failures return -1 here, the same value used for a body that cannot be parsed.
        try {
            url = new URL(httpRequest);
            conn = (HttpURLConnection) url.openConnection();
        } catch (MalformedURLException e) {
            Log.e(TAG,"Malformed URL from getIntegerFromURL(...)");
            e.printStackTrace();
            return -1;
        } catch (IOException e) {
            Log.e(TAG, "IOException from getIntegerFromURL(...)");
            e.printStackTrace();
            return -1;
        }
        try {
            switch (method) {
                default:
                    Log.e(TAG, "Invalid HTTP request");
                    break;
                case GET:
                    Log.i(TAG,"Sending GET request from getIntegerFromURL(...)");
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Accept", "application/json");
                    if (formatBody != null && !formatBody.equals("")) {
                        conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    } else {
                        conn.setRequestProperty("Content-type", "application/json");
                    }
                    break;
                case POST:
                    Log.i(TAG,"Sending POST request from getIntegerFromURL(...)");
                    if (formatBody != null && !formatBody.equals("")) {
                        bytes = formatBody.getBytes("UTF-8");
                    }else {
                        bytes = jsonBody.toString().getBytes("UTF-8");
                    }
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Accept", "application/json");
                    if (formatBody != null && !formatBody.equals("")) {
                        conn.setRequestProperty("Content-type","application/x-www-form-urlencoded");
                    } else {
                        conn.setRequestProperty("Content-type", "application/json");
                    }
                    conn.setFixedLengthStreamingMode(bytes.length);
                    OutputStream outputPost = new BufferedOutputStream(conn.getOutputStream());
                    outputPost.write(bytes);
                    outputPost.flush();
                    break;
                case DELETE:
                    Log.i(TAG,"Sending DELETE request from getIntegerFromURL(...)");
                    conn.setRequestMethod("DELETE");
                    conn.setRequestProperty("Accept", "application/json");
                    if (formatBody != null && !formatBody.equals("")) {
                        conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    } else {
                        conn.setRequestProperty("Content-type", "application/json");
                    }
                    break;
                case PUT:
                    Log.i(TAG,"Sending PUT request from getIntegerFromURL(...)");
                    if(formatBody != null && !formatBody.equals("")) {
                        bytes = formatBody.getBytes("UTF-8");
                    }else {
                        bytes = jsonBody.toString().getBytes("UTF-8");
                    }
                    conn.setRequestMethod("PUT");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Accept", "application/json");
                    if (formatBody != null && !formatBody.equals("")) {
                        conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    } else {
                        conn.setRequestProperty("Content-type", "application/json");
                    }
                    OutputStream outputPut = new BufferedOutputStream(conn.getOutputStream());
                    outputPut.write(bytes);
                    outputPut.flush();
            }

            int iResponseCode = conn.getResponseCode();
            BufferedReader br;
            InputStream is = null;
            Log.i(TAG,"getIntegerFromURL(...) response code: "+String.valueOf(iResponseCode));
            // Only this block fills sb, so with readResult false the conversion below is skipped
            // and -1 is returned.
            if(iResponseCode == 400 || readResult){
                if (iResponseCode == 400) {
                    is = conn.getErrorStream();
                    if (is == null) {
                        is = new ByteArrayInputStream(new byte[0]);
                    }
                } else {
                    is = conn.getInputStream();
                }
                br = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer responseBuffer = new StringBuffer();
                while((line = br.readLine()) != null) {
                    responseBuffer.append(line + '\n');
                }
                br.close();
                sb = responseBuffer;
            }
            if(iResponseCode==400){
                try
                {
                    ErrorResponse = new JSONObject(sb.toString());
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "Error parsing data for ErrorResponse object " + e.toString());
                }
            }
            else{
                ErrorResponse = null;
            }
            conn.disconnect();
        } catch (IOException e) {
            Log.e(TAG, "IOException from getIntegerFromURL(...)");
            conn.disconnect();
            e.printStackTrace();
            return -1;
        }

        // Return the result of the HTTP request
        if (readResult) {
            try
            {
                // trim removes the '\n' added while reading, so a body of "42" becomes "42\n" and
                // then 42. An empty or non-numeric body throws, is logged, and leaves -1.
                iReturn = Integer.valueOf(sb.toString().trim()).intValue();
            }
            catch(Exception e)
            {
                Log.e(TAG, "Error converting result " + e.toString());
            }
        }

        return iReturn;
    }
    /**
     * Issues the request and reports whether the response body contains the text "OK". The body is
     * always read, since there is no readResult parameter, and it also updates ErrorResponse. It
     * returns false on any connection or I/O failure.
     */
    public static boolean getOKFromURL(String httpRequest, HttpMethod method, JSONObject jsonBody, String formatBody) {

        StringBuffer sb = new StringBuffer();
        byte[] bytes = null;

        // Create an HTTP connection
        URL url;
        HttpURLConnection conn;

        try {
            url = new URL(httpRequest);
            conn = (HttpURLConnection) url.openConnection();
        } catch (MalformedURLException e) {
            Log.e(TAG,"Malformed URL from getOKFromURL(...)");
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Log.e(TAG, "IOException from getOKFromURL(...)");
            e.printStackTrace();
            return false;
        }

        try {
            switch (method) {
                default:
                    Log.e(TAG, "Invalid HTTP request");
                    break;
                case GET:
                    Log.i(TAG,"Sending GET request from getOKFromURL(...)");
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Accept", "application/json");
                    if (formatBody != null && !formatBody.equals("")) {
                        conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    } else {
                        conn.setRequestProperty("Content-type", "application/json");
                    }
                    break;
		        // The body choice and headers match the POST path of the other methods; jsonBody
		        // must be non-null when formatBody is null or empty.
		        case POST:
                    Log.i(TAG,"Sending POST request from getOKFromURL(...)");
                    if (formatBody != null && !formatBody.equals("")) {
                        bytes = formatBody.getBytes("UTF-8");
                    }else {
                        bytes = jsonBody.toString().getBytes("UTF-8");
                    }
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Accept", "application/json");
                    if (formatBody != null && !formatBody.equals("")) {
                        conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    } else {
                        conn.setRequestProperty("Content-type", "application/json");
                    }
                    conn.setFixedLengthStreamingMode(bytes.length);
                    OutputStream outputPost = new BufferedOutputStream(conn.getOutputStream());
                    outputPost.write(bytes);
                    outputPost.flush();
                    break;
                case DELETE:
                    Log.i(TAG,"Sending DELETE request from getOKFromURL(...)");
                    conn.setRequestMethod("DELETE");
                    conn.setRequestProperty("Accept", "application/json");
                    if (formatBody != null && !formatBody.equals("")) {
                        conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    } else {
                        conn.setRequestProperty("Content-type", "application/json");
                    }
                    break;
                case PUT:
                    Log.i(TAG,"Sending PUT request from getOKFromURL(...)");
                    if(formatBody!=null && !formatBody.equals("")) {
                        bytes = formatBody.getBytes("UTF-8");
                    }else {
                        bytes = jsonBody.toString().getBytes("UTF-8");
                    }
                    conn.setRequestMethod("PUT");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Accept", "application/json");
                    if (formatBody != null && !formatBody.equals("")) {
                        conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    } else {
                        conn.setRequestProperty("Content-type", "application/json");
                    }
                    OutputStream outputPut = new BufferedOutputStream(conn.getOutputStream());
                    outputPut.write(bytes);
                    outputPut.flush();
            }

            BufferedReader br;
            InputStream is = null;
            // The status is read after the body is written, which is what sends a POST or PUT.
            int iResponseCode = conn.getResponseCode();
            Log.i(TAG,"getOKFromURL(...) response code: "+String.valueOf(iResponseCode));
            // Any status other than 400 reads getInputStream, which throws for other error
            // statuses; that exception is handled below and the method returns false.
            if(iResponseCode==400){
                is = conn.getErrorStream();
                if (is == null) {
                    is = new ByteArrayInputStream(new byte[0]);
                }
            }
            else{
                is = conn.getInputStream();
            }
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuffer responseBuffer = new StringBuffer();
            while((line = br.readLine()) != null) {
                responseBuffer.append(line + '\n');
            }
            br.close();
            sb = responseBuffer;
            if(iResponseCode==400){
                try
                {
                    ErrorResponse = new JSONObject(sb.toString());
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "Error parsing data for ErrorResponse object " + e.toString());
                }
            }
            else{
                ErrorResponse = null;
            }
            conn.disconnect();
        } catch (UnknownHostException e) {
            Log.e(TAG, "Unable to connect to "+httpRequest);
            return false;
        } catch (IOException e) {
            Log.e(TAG, "IOException from v(...)");
            conn.disconnect();
            e.printStackTrace();
            return false;
        }

        // Return the result of the HTTP request
        return (sb.toString().contains("OK"));
    }
}
