/*
 * Sends and receives JSON over HTTP using the per-host basic-auth clients from HttpClientManager.
 * GET replies are parsed into a JSONObject or JSONArray, and DELETE, PUT and POST report a
 * SendResponse. Each request first gets the shared header information, and only a status from 200
 * to 299 counts as success. A 403 calls the script function "SessionLossDetected". Once a response
 * exists, its content is consumed in a finally block. The GET path passes exceptions on to its
 * callers, while the send methods catch them and return a failed SendResponse.
 */
package net.dorroria.ccps.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import net.dorroria.ccps.http.BasicAuthHttpClientWrapper;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.http.HttpClientManager;
import net.dorroria.ccps.http.HttpDelete;
import net.dorroria.ccps.http.HttpEntityEnclosingRequest;
import net.dorroria.ccps.http.HttpGet;
import net.dorroria.ccps.http.HttpHost;
import net.dorroria.ccps.http.HttpResponse;
import net.dorroria.ccps.http.multipart.HttpMultipartEntity;
import net.dorroria.ccps.http.multipart.MultipartContent;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.function.Functions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

	private static final Logger LOG = LoggerFactory.IMPL;

	/**
	 * Returns null for a non-2xx reply and an empty JSONObject for an empty body. A body that is
	 * not a JSON object makes the constructor throw JSONException.
	 */
	public static JSONObject getJsonObject(HttpHost targetHost, String completeUrlString) throws HttpClientException,
			IOException, JSONException {
		return (JSONObject) getJsonValue(targetHost, completeUrlString, false);
	}

	/**
	 * Same contract as getJsonObject, but the body must parse as a JSON array.
	 */
	public static JSONArray getJsonArray(HttpHost targetHost, String completeUrlString) throws HttpClientException,
			IOException, JSONException {
		return (JSONArray) getJsonValue(targetHost, completeUrlString, true);
	}

	/**
	 * Returns null when the request did not get a 2xx reply. An empty body yields an empty value of
	 * the expected type.
	 */
	private static Object getJsonValue(HttpHost targetHost, String completeUrlString, boolean expectingJsonArray)
			throws HttpClientException, IOException, JSONException {

		String jsonString = getJsonString(targetHost, completeUrlString);
		if (jsonString != null) {
			if (jsonString.length() <= 0) {
				return expectingJsonArray ? new JSONArray() : new JSONObject();
			}
			if (expectingJsonArray) {
				return new JSONArray(jsonString);
			} else {
				return new JSONObject(jsonString);
			}
		}
		return null;
	}

	private static String getJsonString(HttpHost targetHost, String completeUrlString) throws HttpClientException,
			IOException, JSONException {

		// Stays null unless the status is 2xx, and getJsonValue then returns null as well.
		String result = null;
		HttpResponse response = null;
		try {
			BasicAuthHttpClientWrapper httpClientWrapper = HttpClientManager.getBasicAuthHttpClient(targetHost);

			HttpGet request = HttpClientFactory.createHttpGet(completeUrlString);
			HttpClientManager.addHeaderInformation(request);

			// Set the Host header explicitly
			request.addHeader("host", targetHost.getHostName());
			request.addHeader("Accept", "application/json");
			response = httpClientWrapper.httpClient.execute(targetHost, request);
			// A null response is treated as status 500, so it takes the failure branch.
			int statusCode = 500;
			if (response != null) {
				statusCode = response.getStatusCode();
			}
			// The range is inclusive. For example, a 204 with an empty body gives an empty string,
			// which getJsonValue maps to an empty JSON value.
			if (statusCode >= 200 && statusCode <= 299) {
				result = HttpResponse.convertStreamToString(response.getContentAsStream());
			} else {

				if (statusCode == 403) {
					LOG.warn(JsonHelper.class, "Auth failure - implies PKI session timeout on the server!");
					// The result stays null, so the caller receives null after the script function
					// has run.
					Functions.callFunction("SessionLossDetected");
				} else {
					LOG.warn(JsonHelper.class, "Bad response from server in getJson. URL: " + completeUrlString);
					// Only failures other than 403 hand the wrapper to
					// removeFailedRequestFromCache; a 403 leaves it alone.
					HttpClientManager.removeFailedRequestFromCache(httpClientWrapper);
				}
			}

		} finally {
			// Runs on every exit path, including when execute or reading the body throws, so a
			// received response is always consumed.
			if (response != null) {
				response.consumeContent();
			}
		}
		return result;
	}

	/**
	 * Does not throw HttpClientException or IOException. Either one raises an alert through
	 * errorShowAlert and returns success false with a null response.
	 */
	public static SendResponse deleteJsonForResponse(HttpHost targetHost, String completeUrlString) {
		SendResponse result = new SendResponse();
		HttpResponse response = null;
		try {
			BasicAuthHttpClientWrapper httpClientWrapper = HttpClientManager.getBasicAuthHttpClient(targetHost);
			HttpDelete request = HttpClientFactory.createHttpDelete(completeUrlString);
			HttpClientManager.addHeaderInformation(request);

			response = httpClientWrapper.httpClient.execute(targetHost, request);
			int statusCode = 500;
			if (response != null) {
				statusCode = response.getStatusCode();
			}
			if (statusCode >= 200 && statusCode <= 299) {
				String theResponse = HttpResponse.convertStreamToString(response.getContentAsStream());
				result.success = true;
				result.response = theResponse;
			} else {
				if (statusCode == 403) {
					LOG.warn(JsonHelper.class, "Auth failure - implies PKI session timeout on the server!");
					Functions.callFunction("SessionLossDetected");
				} else {
					LOG.warn(JsonHelper.class, "Bad response from server in deleteJson.");
				}
				if (response != null) {
					// The failure text has the form "code - reason", for example "404 - Not
					// Found".
					result.response = response.getStatusCode() + " - " + response.getReasonPhrase();
				}
			}
		} catch (HttpClientException e) {
			LOG.errorShowAlert(JsonHelper.class, "Error occurred in deleteJson():", e);
		} catch (IOException e) {
			LOG.errorShowAlert(JsonHelper.class, "Error occurred in deleteJson():", e);
		} finally {
			if (response != null) {
				response.consumeContent();
			}
		}
		return result;
	}

	/**
	 * When optionalMultipartData is non-null, it becomes the body and the JSON string is ignored.
	 * Without it, a null JSON string ends in a failed SendResponse.
	 */
	public static SendResponse postJsonStringForResponse(String optionalJsonString, HttpHost targetHost,
			String completeUrlString, ContainsMultipartData optionalMultipartData) {
		return putOrPostJsonString(optionalJsonString, targetHost, completeUrlString, optionalMultipartData, true);
	}

	/**
	 * PUT never carries multipart data, so the JSON string is always the body.
	 */
	public static SendResponse putJsonStringForResponse(String optionalJsonString, HttpHost targetHost,
			String completeUrlString) {
		return putOrPostJsonString(optionalJsonString, targetHost, completeUrlString, null, false);
	}

	private static SendResponse putOrPostJsonString(String json, HttpHost targetHost, String completeUrlString,
			ContainsMultipartData multipartData, boolean post) {
		// Starts as a failure with success false and response null; only the 2xx branch sets
		// success.
		SendResponse result = new SendResponse();

		HttpResponse response = null;

		try {

			BasicAuthHttpClientWrapper httpClientWrapper = HttpClientManager.getBasicAuthHttpClient(targetHost);

			HttpEntityEnclosingRequest theMessage;
			if (post) {
				theMessage = HttpClientFactory.createHttpPost(completeUrlString);
			} else {
				theMessage = HttpClientFactory.createHttpPut(completeUrlString);
			}
			HttpClientManager.addHeaderInformation(theMessage);

			// Multipart data takes priority. Its entries are copied key by key into a new entity,
			// and no JSON Content-Type header is added.
			if (multipartData != null) {
				HttpMultipartEntity multipartEntity = new HttpMultipartEntity();
				HashMap<String, MultipartContent> actualData = multipartData.getMultpartData();
				for (Iterator<String> iterator = actualData.keySet().iterator(); iterator.hasNext();) {
					String key = iterator.next();
					MultipartContent content = actualData.get(key);
					multipartEntity.content.put(key, content);
				}
				theMessage.setMultipartEntity(multipartEntity);
			} else {

				theMessage.addHeader("Content-Type", "application/json");

				// The size is measured in UTF-8 bytes rather than characters, so multibyte text
				// reaches the threshold sooner.
				byte[] unzippedBytes = json.getBytes("UTF-8");
				// Bodies longer than the HTTP_REQUEST_COMPRESSION_THRESHOLD property (default 200)
				// are gzipped. For example, 200 bytes are sent as plain text and 201 bytes are
				// compressed.
				if (unzippedBytes.length > PropertyManager.integerValueForKey("HTTP_REQUEST_COMPRESSION_THRESHOLD", 200)) {
					// gzip it
					theMessage.addHeader("Content-Encoding", "gzip");
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					GZIPOutputStream zipstream = new GZIPOutputStream(bos);
					zipstream.write(unzippedBytes);
					// finish() writes the remaining compressed data and the gzip trailer into bos,
					// so toByteArray returns a complete stream.
					zipstream.finish();
					byte[] zippedBytes = bos.toByteArray();
					zipstream.close();
					LOG.debug(JsonHelper.class, "Zipped:" + zippedBytes.length + " Unzipped: " + unzippedBytes.length);
					theMessage.setRequestBytes(zippedBytes);
				} else {
					// Just set as it is
					theMessage.setRequestString(json);
				}
			}

			response = httpClientWrapper.httpClient.execute(targetHost, theMessage);

			LOG.info(JsonHelper.class, response.getStatusCode() + " - " + response.getReasonPhrase());

			int statusCode = 500;
			if (response != null) {
				statusCode = response.getStatusCode();
			}
			if (statusCode >= 200 && statusCode <= 299) {
				String theResponse = HttpResponse.convertStreamToString(response.getContentAsStream());
				result.success = true;
				result.response = theResponse;
			} else {
				if (statusCode == 403) {
					LOG.warn(JsonHelper.class, "Auth failure - implies PKI session timeout on the server!");
					Functions.callFunction("SessionLossDetected");
				} else {
					// Failures other than 403 log the URL, the request JSON when one was given,
					// and the response body.
					LOG.warn(JsonHelper.class, "Bad response from server in putOrPostJsonString. URL: "
							+ completeUrlString +
							(json != null ? "\nJSON Request:\n" + json : "") +
							"\nResponse Content:\n" + HttpResponse.convertStreamToString(response.getContentAsStream()));
				}
				// Both failure kinds return the "code - reason" text, with success still false.
				result.response = response.getStatusCode() + " - " + response.getReasonPhrase();
			}
		} catch (Exception e) {
			// Any exception, including one raised while encoding or compressing, is logged as a
			// warning and returns the default failed result.
			LOG.warn(JsonHelper.class, "Error occurred in postJsonString(), this method will return a failed status. Caller should be handling.:", e);
		} finally {
			if (response != null) {
				response.consumeContent();
			}
		}
		return result;
	}
}
