package com.renvator.apimyjoxko.apiobjects;

import android.util.Log;

import com.renvator.apimyjoxko.API;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Object which is fetched when using the API.
 */
public class Status implements Serializable {
    int code;
    String message;
    String dataJson;

    public Status() {

    }

    /**
     * Creates a new instancde of an API Status.
     * @param code the status code.
     * @param message the status string that describes the status code.
     */
    public Status(int code, String message) {
        this.code = code;
        this.message = message;
        this.dataJson = null;
    }

    /**
     * Creates a new instancde of an API Status.
     * @param message the status string that describes the status code. The status code is set to -1 by this function.
     */
    public Status(String message) {
        // -1 marks a status that carries only a message.
        this.code = -1;
        this.message = message;
        this.dataJson = null;
    }

    /**
     * Sets the raw JSON data.
     * @param dataJson the JSON object from the API request.
     */
    public void setDataJson(String dataJson) {
        this.dataJson = dataJson;
    }

    /**
     * Gets a JSON Object value of the status.
     * This function allows to extract some of the data send by the API.
     * @param name the name of the JSON field to extract.
     * @return the JSON object extracted from the dataJson field. Null if not found or error occurs.
     */
    public Object getDataValue(String name) {
        try {
            if (dataJson != null) {
                // Parses dataJson again on every call; nothing is cached.
                JSONObject dataJsonObject = new JSONObject(dataJson);
                if (dataJsonObject.has(name)) {
                    // A field present with a JSON null returns JSONObject.NULL, not Java null.
                    return dataJsonObject.get(name);
                }
            }
            // A missing field and absent data both give null, so callers cannot tell them apart.
            return null;
        } catch (Exception e) {
            // Parse errors are logged and reported as null.
            Log.d(API.LOG_TAG, "Status.getDataValue(): ERROR: " + e.getMessage());
            return null;
        }
    }

    /**
     * Gets the status code.
     * @return the status code.
     */
    public int getCode() {
        return code;
    }

    /**
     * Gets the status message.
     * @return the status message.
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
