/*
 * Exposes script-callable operations for talking to a sync server: setting the server address and
 * basic credentials, logging in and out, generic JSON GET, POST, PUT and DELETE calls, and sync
 * posts for location data, inspection data and photos. State is shared through static fields,
 * namely serverUrl here and BasicCredentials.HARDCODED_HOST, USERNAME and PASSWORD, which the
 * request methods read, so the server URL and credentials need to be set before requests are made.
 * The sync methods post to "/REL/sync", either through JsonHelper or through the private
 * postJsonStringForResponse helper. They then parse the reply and report the outcome by calling a
 * named script function through Functions.callFunction. The generic request methods instead return
 * converted JSON, or null on failure.
 */
package net.dorroria.ccps.script;

import android.util.Log;

import java.io.IOException;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.hardware.network.NetworkStatus;
import net.dorroria.ccps.http.BasicAuthHttpClientWrapper;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.http.HttpClientManager;
import net.dorroria.ccps.http.HttpGet;
import net.dorroria.ccps.json.JSONConverter;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.json.SendResponse;
import net.dorroria.ccps.obj.dialog.WebViewDialogFragment;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.tasks.TaskBoss;
import net.dorroria.ccps.util.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SPServerCommunication {
    /**
     * Raw URL string as last passed to setServerUrl, null until then; the host object built from
     * it is kept separately in BasicCredentials.HARDCODED_HOST.
     */
    private static String serverUrl;

    @ScriptCallable
    public static LoginResponse doUsernamePasswordLogin(String username, String password) {
        // Credentials are stored globally before the request is made, so they stay in effect for
        // later calls even when this login fails.
        setUsernamePasswordCredentials(username, password);

        // Starts as UNKNOWN_ERROR and is overwritten by one of the branches below; locationArray
        // stays empty unless the sync GET returns an array.
        LoginResponse.LoginStatus loginStatus = LoginResponse.LoginStatus.UNKNOWN_ERROR;
        JSONArray locationArray = new JSONArray();

        if (NetworkStatus.getInstance().isNetworkAvailable()) {
            try {
                // A non-null array from the sync path counts as a successful login and becomes the
                // returned location list; a null array is read as rejected credentials.
                JSONArray jsonArray = JsonHelper.getJsonArray(BasicCredentials.HARDCODED_HOST, "/REL/sync");
                if (jsonArray != null) {
                    locationArray = jsonArray;
                    loginStatus = LoginResponse.LoginStatus.SUCCESS;
                } else {
                    loginStatus = LoginResponse.LoginStatus.INVALID_CREDENTIALS;
                }
            } catch (IOException connEx) {
                loginStatus = LoginResponse.LoginStatus.CONNECTION_FAILED;
            } catch (Exception unknownEx) {
                loginStatus = LoginResponse.LoginStatus.UNKNOWN_ERROR;
            }
        } else {
            // No request is attempted when the network check reports no connection.
            loginStatus = LoginResponse.LoginStatus.NO_CONNECTION_DETECTED;
        }

        return new LoginResponse(loginStatus, locationArray);
    }

    @ScriptCallable
    public static void setUsernamePasswordCredentials(String username, String password) {
        BasicCredentials.USERNAME = username;
        BasicCredentials.PASSWORD = password;
    }

    @ScriptCallable
    public static void doLogout() {
        // Running tasks are finished and cleared before the HTTP clients are shut down.
        TaskBoss.getInstance().finishAndClearTasks();
        try {
            // Shutdown runs on its own thread, and the join below blocks the caller until it
            // completes, so the reset steps further down run only after shutdownAll has returned.
            Thread avoidNetworkErrorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpClientManager.shutdownAll();
                }
            }, "Shutdown HttpClientManager Thread");

            avoidNetworkErrorThread.start();
            avoidNetworkErrorThread.join();
        } catch (InterruptedException ex) {
            // If the wait is interrupted, the error is logged and shown, and logout still
            // continues with the reset steps below.
            ErrorLogger.getInstance().logErrorShowAlert(SPServerCommunication.class, "Failed to doLogout: ", ex);
        }

        // After the clients are shut down, the client manager is switched via setUseCert, the
        // displayed map panel is reset, and the WebView cookie flag is cleared.
        HttpClientManager.setUseCert();
        MapPanel.getDisplayedMapPanel().resetToDefaults();

        WebViewDialogFragment.clientCookiesSet = false;
    }

    @ScriptCallable
    public static void setServerUrl(String url) {
        // Both forms are stored: request methods read only the host object, while getServerUrl and
        // the null test in checkServerUrl read the string.
        serverUrl = url;
        BasicCredentials.HARDCODED_HOST = HttpClientFactory.createHttpHost(url);
    }

    @ScriptCallable
    public static String getServerUrl() {
        return serverUrl;
    }

    /**
     * Basically checks if http(s)://url/REL/sync is returning a reply.
     *
     * @return true if http(s)://url/REL/sync is returning a reply, false otherwise
     */
    @ScriptCallable
    public static boolean checkServerUrl() {
        boolean serverUrlCorrect = false;

        // The guard checks the string, but the request below goes to
        // BasicCredentials.HARDCODED_HOST.
        if (null != serverUrl) {
            BasicAuthHttpClientWrapper basicAuthHttpClientWrapper = HttpClientManager.getBasicAuthHttpClient(BasicCredentials.HARDCODED_HOST);
            HttpGet httpget = HttpClientFactory.createHttpGet("/REL/sync");

            HttpClientManager.addHeaderInformation(httpget);
            // A host header carrying the host name is added after the shared header information.
            httpget.addHeader("host", BasicCredentials.HARDCODED_HOST.getHostName());

            try {
                // Any non-null response object counts as reachable, whatever its status code; an
                // HttpClientException is logged with an alert and leaves the result false, while
                // other exceptions are not caught here.
                Object httpResponse = basicAuthHttpClientWrapper.httpClient.execute(BasicCredentials.HARDCODED_HOST, httpget);

                if (httpResponse != null) {
                    serverUrlCorrect = true;
                }
            } catch (HttpClientException ex) {
                ErrorLogger.getInstance().logErrorShowAlert(SPServerCommunication.class, "Failed to check server status.", ex);
            }
        }

        return serverUrlCorrect;
    }

    @ScriptCallable
    public static String getPxServiceEndpoint() {
        String result = null;
        // Returns null when no host has been set; otherwise the host's URI string followed by
        // "/REL".
        if (null != BasicCredentials.HARDCODED_HOST) {
            result = (new StringBuilder()).append(BasicCredentials.HARDCODED_HOST.toURI().toString()).append("/REL").toString();
        }
        return result;
    }

    /**
     * Fetches the path as a JSON array, falling back to a JSON object.
     */
    @ScriptCallable
    public Object jsonGetRequest(String jsonUrl) {
        // Unlike the other request methods, jsonUrl is used as given, with no "/REL" prefix. Any
        // exception from the array attempt, such as a reply that is an object, triggers a second
        // request for an object. A null array returned without an exception is passed back as null
        // with no retry. Results are raw org.json values, not converted.
        Object result = null;

        try {
            result = JsonHelper.getJsonArray(BasicCredentials.HARDCODED_HOST, jsonUrl);
        } catch (Exception ex) {
            try {
                result = JsonHelper.getJsonObject(BasicCredentials.HARDCODED_HOST, jsonUrl);
            } catch (Exception ex2) {
                ErrorLogger.getInstance().logErrorShowAlert(SPServerCommunication.class, "Failed to run jsonGetRequest.", ex2);
            }
        }

        return result;
    }

    @ScriptCallable
    public Object jsonPostRequest(String serviceUrl, Map<String, Object> jsonDictionaryToSend) {
        // The path gets a "/REL" prefix, so a serviceUrl of "/items" is sent to "/REL/items"; the
        // final null means that no media item is attached.
        JSONObject jsonToSend = DictionaryUtils.dictionaryAsJson(jsonDictionaryToSend);
        SendResponse sendResponse = JsonHelper.postJsonStringForResponse(jsonToSend.toString(), BasicCredentials.HARDCODED_HOST, "/REL" + serviceUrl, null);
        return convertResponseToJson(sendResponse);
    }

    @ScriptCallable
    public Object jsonPutRequest(String serviceUrl, Map<String, Object> jsonDictionaryToSend) {
        JSONObject jsonToSend = DictionaryUtils.dictionaryAsJson(jsonDictionaryToSend);
        SendResponse sendResponse = JsonHelper.putJsonStringForResponse(jsonToSend.toString(), BasicCredentials.HARDCODED_HOST, "/REL" + serviceUrl);
        return convertResponseToJson(sendResponse);
    }

    @ScriptCallable
    public Object jsonDeleteRequest(String serviceUrl) {
        SendResponse sendResponse = JsonHelper.deleteJsonForResponse(BasicCredentials.HARDCODED_HOST, "/REL" + serviceUrl);
        return convertResponseToJson(sendResponse);
    }

    /**
     * Returns null when the request was not successful. Otherwise it tries an array and then an
     * object. If neither parses, Boolean true is returned, so a successful reply with a non-JSON
     * body still yields a non-null result.
     */
    private static Object convertResponseToJson(SendResponse response) {
        Object result = null;
        if (response.success) {
            try {
                result = JSONConverter.convert(new JSONArray(response.response));
            } catch (JSONException ex) {
                try {
                    result = JSONConverter.convert(new JSONObject(response.response));
                } catch (JSONException ex2) {
                    Log.e(JsonHelper.class.getSimpleName(), "Failed to parse as json: " + response.response);
                    result = true;
                }
            }
        }
        return result;
    }

    private static ServerSyncResponse getServerSyncResponse(JSONObject jsonSyncResponse) {
        // A missing responseCode becomes "" through optString, and valueOf then throws
        // IllegalArgumentException, as it does for any unknown code; callers catch this as a
        // generic Exception and take their failure path.
        return new ServerSyncResponse(ResponseCodeType.valueOf(jsonSyncResponse.optString("responseCode")),
                jsonSyncResponse.optString("requestId"),
                jsonSyncResponse.optString("message"),
                jsonSyncResponse.optString("dataType"));
    }

    @ScriptCallable
    public void loadLocationData(int locationID, String lastTS, String onSuccess, String onFailure) {
        // response doubles as the failure flag: every failure path leaves or sets it to null, and
        // the check at the end then calls onFailure once.
        JSONObject response = null;
        try {
            JSONObject json = new JSONObject();
            json.put("locationID", locationID);
            json.put("lastTS", lastTS);
            // The request body carries the location id, the last timestamp and an empty items
            // array.
            json.put("items", new JSONArray());

            SendResponse sendResponse = JsonHelper.postJsonStringForResponse(json.toString(), BasicCredentials.HARDCODED_HOST, "/REL/sync", null);

            if (sendResponse.success) {
                response = new JSONObject(sendResponse.response);
                // optLong yields 0 when lastTS is missing from the reply.
                long newLastTS = response.optLong("lastTS");
                JSONArray newItems = response.optJSONArray("items");
                JSONObject idMap = response.optJSONObject("idmap");
                // If the reply has no "items" array, newItems is null and the lookup throws a
                // NullPointerException, which the generic handler turns into a failure.
                JSONArray jsonSyncResponses = getJSONObjectsByKey(newItems, "dataType", "syncResponse");
                if (jsonSyncResponses.length() > 0) {
                    // Any syncResponse item marks the request as failed; only the first one is
                    // read, for the log message.
                    response = null;
                    JSONObject jsonSyncResponse = jsonSyncResponses.getJSONObject(0);
                    ServerSyncResponse serverSyncResponse = getServerSyncResponse(jsonSyncResponse);

                    Log.e(SPServerCommunication.class.getSimpleName(), "loadLocationData: Location request failed - responseCode = '" + serverSyncResponse.responseCode + "' message: " + serverSyncResponse.getMessage());
                } else {
                    Log.i(SPServerCommunication.class.getSimpleName(), "Before success callback: received " + ((newItems == null) ? "null" : newItems.length()) + " items from sync");
                    // The success callback receives the location id plus the new timestamp, items
                    // and id map.
                    Functions.callFunction(onSuccess, locationID, new SyncResponse(newLastTS, newItems, idMap));
                }
            } else {
                Log.e(SPServerCommunication.class.getSimpleName(), "Server responded with an error: " + sendResponse.response);
            }
        } catch (JSONException jsonEx) {
            response = null;
            Log.e(SPServerCommunication.class.getSimpleName(), "loadLocationData: Failed to parse response as JSON: " + jsonEx);
        } catch (Exception ex) {
            response = null;
            Log.e(SPServerCommunication.class.getSimpleName(), "loadLocationData: Location request failed: " + ex);
        }

        if (null == response) {
            Functions.callFunction(onFailure, locationID);
        }
    }

    @ScriptCallable
    public void postServerRequest(Map<String, Object> jsonDictionaryToSend, String onSuccess, String onFailure) {
        JSONObject jsonToSend = DictionaryUtils.dictionaryAsJson(jsonDictionaryToSend);
        // Here the top-level reply itself is read as the server response, rather than an item
        // inside "items".
        JSONObject response = postJsonStringForResponse(jsonToSend.toString(), null);

        if (null != response) {
            try {
                ServerSyncResponse serverSyncResponse = getServerSyncResponse(response);
                // Only a Success code counts; any other code, or an exception while reading the
                // reply, nulls response, so onFailure is called with no arguments.
                if (serverSyncResponse.responseCode.equals(ResponseCodeType.Success)) {
                    Log.i(SPServerCommunication.class.getSimpleName(), "The server has successfully processed the request.");
                    Functions.callFunction(onSuccess, serverSyncResponse);
                } else {
                    response = null;
                    Log.e(SPServerCommunication.class.getSimpleName(), "postServerRequest: Request failed - responseCode = '" + serverSyncResponse.responseCode + "' message: " + serverSyncResponse.getMessage());
                }
            } catch (Exception ex) {
                response = null;
                Log.e(SPServerCommunication.class.getSimpleName(), "postServerRequest: request failed: " + ex);
            }
        }

        if (null == response) {
            Functions.callFunction(onFailure);
        }
    }

    @ScriptCallable
    public void postNewInspectionData(Map<String, Object> jsonDictionaryToSend, String onSyncSuccess, String onSyncFailure) {
        JSONObject jsonToSend = DictionaryUtils.dictionaryAsJson(jsonDictionaryToSend);
        // Follows the same steps as loadLocationData, but goes through the shared helper. The
        // success callback gets only the SyncResponse, and the failure callback gets no arguments.
        JSONObject response = postJsonStringForResponse(jsonToSend.toString(), null);

        if (null != response) {
            long newLastTS = response.optLong("lastTS");
            JSONArray newItems = response.optJSONArray("items");
            JSONObject idMap = response.optJSONObject("idmap");
            try {
                JSONArray jsonSyncResponses = getJSONObjectsByKey(newItems, "dataType", "syncResponse");
                if (jsonSyncResponses.length() > 0) {
                    response = null;
                    JSONObject jsonSyncResponse = jsonSyncResponses.getJSONObject(0);
                    ServerSyncResponse serverSyncResponse = getServerSyncResponse(jsonSyncResponse);

                    Log.e(SPServerCommunication.class.getSimpleName(), "postNewInspectionData: Sync request failed - responseCode = '" + serverSyncResponse.responseCode + "' message: " + serverSyncResponse.getMessage());
                } else {
                    Log.i(SPServerCommunication.class.getSimpleName(), "After successfully syncing inspection: received " + ((newItems == null) ? "null" : newItems.length()) + " items from sync.");
                    Functions.callFunction(onSyncSuccess, new SyncResponse(newLastTS, newItems, idMap));
                }
            } catch (JSONException jsonEx) {
                response = null;
                Log.e(SPServerCommunication.class.getSimpleName(), "postNewInspectionData: Error processing JSON response: " + jsonEx);
            } catch (Exception ex) {
                response = null;
                Log.e(SPServerCommunication.class.getSimpleName(), "postNewInspectionData: Sync request failed: " + ex);
            }
        }

        if (null == response) {
            Functions.callFunction(onSyncFailure);
        }
    }

    @ScriptCallable
    public void postNewInspectionPhoto(SPMediaItem spMediaItem, String onMultipartSyncSuccess, String onMultipartSyncFailure) {
        // Only the media item is posted, with a null JSON string. The defaults below mean that the
        // failure callback gets a lastTS of -1 and null items and id map when no reply was parsed.
        JSONObject response = postJsonStringForResponse(null, spMediaItem);
        long newLastTS = -1;
        JSONObject idMap = null;
        JSONArray newItems = null;

        if (null != response) {
            newLastTS = response.optLong("lastTS");
            idMap = response.optJSONObject("idmap");
            newItems = response.optJSONArray("items");
            try {
                // A multipartSyncResponse item is required here: with none, getJSONObject(0)
                // throws JSONException and the failure path runs. Its responseCode decides the
                // outcome, unlike the inspection sync, where any syncResponse item means failure.
                JSONArray multipartResponses = getJSONObjectsByKey(newItems, "dataType", "multipartSyncResponse");
                JSONObject multipartSyncResponse = multipartResponses.getJSONObject(0);
                ServerSyncResponse baseResponse = getServerSyncResponse(multipartSyncResponse);
                // optInt yields 0 for either id when it is missing.
                MultipartSyncResponse multipartResponse = new MultipartSyncResponse(baseResponse.responseCode,
                        baseResponse.requestId,
                        baseResponse.getMessage(),
                        baseResponse.dataType,
                        multipartSyncResponse.optInt("inspectedEquipmentDeficiencyId"),
                        multipartSyncResponse.optInt("newInspectedEquipmentDeficiencyFilesId"));

                if (multipartResponse.responseCode.equals(ResponseCodeType.Success)) {
                    Functions.callFunction(onMultipartSyncSuccess, new SyncResponse(newLastTS, newItems, idMap), spMediaItem);
                } else {
                    response = null;
                    Log.e(SPServerCommunication.class.getSimpleName(), "postNewInspectionPhoto: Photo sync request failed - responseCode = '" + multipartResponse.responseCode + "' message: " + multipartResponse.getMessage());
                }
            } catch (JSONException jsonEx) {
                response = null;
                Log.e(SPServerCommunication.class.getSimpleName(), "postNewInspectionPhoto: Error processing 'multipartSyncResponse' JSON response: " + jsonEx);
            } catch (Exception ex) {
                response = null;
                Log.e(SPServerCommunication.class.getSimpleName(), "postNewInspectionPhoto: Sync photo request failed: " + ex);
            }
        }

        if (null == response) {
            // The failure callback receives whatever timestamp, items and id map were parsed, so a
            // parsed but rejected reply still carries the server values, together with the media
            // item.
            Functions.callFunction(onMultipartSyncFailure, new SyncResponse(newLastTS, newItems, idMap), spMediaItem);
        }
    }

    /**
     * Logs the full response body, then returns the reply parsed as a JSON object. It returns null
     * when the request was unsuccessful, when the body is not an object (for example, a JSON
     * array), or when the post itself throws.
     */
    private static JSONObject postJsonStringForResponse(final String optionalJSONString, SPMediaItem spMediaItem) {
        JSONObject response = null;
        try {
            SendResponse sendResponse = JsonHelper.postJsonStringForResponse(optionalJSONString, BasicCredentials.HARDCODED_HOST, "/REL/sync", spMediaItem);

            Log.i(SPServerCommunication.class.getSimpleName(), "postJsonStringForResponse: Server response: " + sendResponse.response);
            if (sendResponse.success) {
                try {
                    response = new JSONObject(sendResponse.response);
                } catch (JSONException jsonEx) {
                    Log.e(SPServerCommunication.class.getSimpleName(), "postJsonStringForResponse: Failed to parse response as JSON: " + jsonEx);
                }
            } else {
                Log.e(SPServerCommunication.class.getSimpleName(), "Server responded with an error: " + sendResponse.response);
            }
        } catch (Exception ex) {
            Log.e(SPServerCommunication.class.getSimpleName(), "postJsonStringForResponse: Failed posting JSON request: " + ex);
        }

        return response;
    }

    /**
     * Returns, in their original order, the elements whose value under key equals value; an empty
     * input gives an empty array. A null input throws NullPointerException, and an element that is
     * not an object makes getJSONObject throw JSONException.
     */
    private static JSONArray getJSONObjectsByKey(JSONArray jsonItems, String key, String value) throws JSONException {
        JSONArray jsonArrayByKey = new JSONArray();
        for (int i = 0; i < jsonItems.length(); i++) {
            final JSONObject jsonObject = jsonItems.getJSONObject(i);

            // The null fallback makes elements lacking the key fail the test instead of being
            // compared as a default string.
            String itemDataType = jsonObject.optString(key, null);
            if ((null != itemDataType) && itemDataType.equals(value)) {
                jsonArrayByKey.put(jsonItems.getJSONObject(i));
            }
        }
        return jsonArrayByKey;
    }
}
