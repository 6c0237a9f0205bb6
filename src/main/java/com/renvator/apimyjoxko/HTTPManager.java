package com.renvator.apimyjoxko;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.renvator.apimyjoxko.apiobjects.Login;
import com.renvator.apimyjoxko.apiobjects.Status;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Class used to handle the HTTP transactions with the API server.
 */
public class HTTPManager
{
	// API Errors //
	/** The API code when the user tries to log in with an invalid SMS authorisation code. */
	public static final int API_CODE_LOGIN_SMS_CODE_INVALID = 447;
	/** The API code when the request asks for an SMS code, even if the user still has a valid one. */
	public static final int API_CODE_LOGIN_SMS_CODE_REQUIRED = 457;
	
	/** The API code when the user tries to log in with an invalid Email authorisation code. */
	public static final int API_CODE_LOGIN_EMAIL_CODE_INVALID = 448;
	/** The API code when the request asks for an email code, even if the user still has a valid one. */
	public static final int API_CODE_LOGIN_EMAIL_CODE_REQUIRED = 458;
	
	/** The API code when the user tries to add or edit a favourite number, but it is invalid. */
	public static final int API_CODE_INVALID_NUMBER_FAVORITE_ADD_EDIT = 446;
	/** The API code when the user tries to do an operation on his account, but the code he gave is wrong. */
	public static final int API_CODE_INVALID_PIN_CODE_ACCOUNT_CREDIT = 404;
	
	/** The API code when the user's credit is not high enough to perform the operation on his account. */
	public static final int API_CODE_SOLDE_TOO_LOW = 420;
	
	// Methods //
	/** The HTTP method "GET" */
	public static final String METHOD_GET = "GET";
	/** The HTTP method "POST" */
	public static final String METHOD_POST = "POST";
	/** The HTTP method "PUT" */
	public static final String METHOD_PUT = "PUT";
	/** The HTTP method "DELETE" */
	public static final String METHOD_DELETE = "DELETE";
	// Others //
	/** The timeout for a request. */
	private static final int TIMEOUT_MS = 10000;
	
	// loaded via setAuthorization()
	private Login loginAuthorisation = null;
	
	/**
	 * Saves locally the authorisation for the HTTP requests.
	 *
	 * @param authorisation The object with the authorisation codes.
	 */
	public void setAuthorization(@NonNull final Login authorisation) { this.loginAuthorisation = authorisation; }
	
	/**
	 * Sends an HTTP request to the API server, using the given parameter.
	 *
	 * @param url    The url to send the request
	 * @param method The HTTP method to send (GET, POST, ...)
	 * @param data   The JSON-formatted data to add to the request
	 *
	 * @return The JSON-formatted response code
	 *
	 * @throws APIExceptions If there is an error while performing the request.
	 */
	public String sendRequest(@NonNull final String url, @NonNull String method, @Nullable JSONObject data) throws APIExceptions
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) (new URL(url)).openConnection();
			// Connect and read are timed separately, so one call can wait about 20 s before
			// failing.
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json, text/plain, */*");
			String responseJSON;
			
			// Credentials go into every body, so once authorised even a null body becomes
			// non-empty. The caller's object is modified in place.
			if (this.loginAuthorisation != null)
			{
				if (data == null)
					data = new JSONObject();
				data.put("signature", this.loginAuthorisation.getSignature());
				data.put("token", this.loginAuthorisation.getToken());
			}
			
			// Parameters travel only in the body, so any non-empty data, including the
			// credentials, turns a GET into a POST.
			if (data != null && (data.length() > 0 && method.equals(METHOD_GET)))
			{
				// don't need a get request if there are parameters!
				Log.d(API.LOG_TAG, "HTTPManager: WARNING: switching to POST instead of GET (some params are passed to the route)");
				method = METHOD_POST;
			}
			connection.setRequestMethod(method);
			Log.d(API.LOG_TAG, "HTTPManager: sending " + method + " command to URL: " + url);
			
			connection.setUseCaches(false);
			connection.setDoInput(true);
			if (data != null)
			{
				// the credentials are kept out of the log
				final JSONObject loggedData = new JSONObject(data.toString());
				loggedData.remove("signature");
				loggedData.remove("token");
				Log.d(API.LOG_TAG, "HTTPManager: using data: " + loggedData.toString());
				
				connection.setDoOutput(true);
				
				final OutputStreamWriter outputStream = new OutputStreamWriter(connection.getOutputStream());
				outputStream.write(data.toString());
				outputStream.flush();
				outputStream.close();
			}
			else
			{
				Log.d(API.LOG_TAG, "HTTPManager: using data: NONE");
			}
			
			// This sends the request; HTTP error codes do not throw here, their body is returned
			// instead.
			final int responseCode = connection.getResponseCode();
			try
			{
				// 2xx reads the normal stream, anything else the error stream. A missing error
				// stream or empty body falls back to the status line message below.
				final BufferedReader reader = (((responseCode >= HttpURLConnection.HTTP_OK) && (responseCode < 300)) ? new BufferedReader(new InputStreamReader(connection.getInputStream())) : new BufferedReader(new InputStreamReader(connection.getErrorStream())));
				final StringBuilder result = new StringBuilder();
				String line;
				// readLine drops line breaks, so lines are joined with no separator.
				while ((line = reader.readLine()) != null)
				{
					result.append(line);
				}
				if (!(result.length() > 0))
					throw (new Exception());
				responseJSON = result.toString();
			}
			catch (final Exception ignore)
			{
				responseJSON = connection.getResponseMessage();
			}
			connection.disconnect();
			
			// Non-JSON text is wrapped with the HTTP code, so callers always get JSON, e.g. 404
			// with "Not Found".
			final String jsonResponse = (Functions.isJSONValid(responseJSON) ? responseJSON : (new Gson()).toJson(new Status(responseCode, responseJSON)));
			Log.d(API.LOG_TAG, "HTTPManager: received response (code " + responseCode + "): " + jsonResponse);
			return (jsonResponse);
		}
		catch (final Exception error)
		{
			Log.d(API.LOG_TAG, "HTTPManager: ERROR while sending command: " + error.getMessage());
			if (connection != null)
				connection.disconnect();
			// Any failure, including timeouts and malformed URLs, becomes an APIExceptions
			// carrying a localized message.
			throw (new APIExceptions(API.getContext().getResources().getString(R.string.httpManager_errorContactingServer, error.getMessage())));
		}
	}
	
	
}
