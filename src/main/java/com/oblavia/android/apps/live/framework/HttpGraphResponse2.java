package com.oblavia.android.apps.live.framework;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the response from a server in response to a
 * HttpGraphRequest.  It contains data associated with the response
 * and the actual text of the response for use parsing any other data
 * that wasn't already extracted automatically.
 *
 */
public class HttpGraphResponse2 {
    private HttpGraphRequest mRequest;
    private Exception mException;
    private String mStatus;
    private JSONObject mData;
    private String mContent;

    /**
     * Creates a new response object.
     *
     * @param request The request that prompted this response
     * @param e The exception (if any) caused by the response
     * @param content The full text of the server response
     */
    public HttpGraphResponse2(HttpGraphRequest request, Exception e, String content) {
        // Parsing happens here, so status and data are fixed at construction. request must be
        // non-null, because every parse path logs through it.
        mRequest = request;
        mException = e;
        mContent = content;
        mStatus = null;
        mData = null;
        parseContent();
    }

    /**
     * Convenience method to check if HttpResponse is valid. Checks for
     * validity in the following order:
     * <br><br>
     * 1. Non-Null<br>
     * 2. Valid Request Type<br>
     * 3. Valid "OK" Status<br>
     * 4. Non-Null Data<br>
     *
     * @param response The response to validate
     * @param requestType The type of the request that prompted the response
     * @param noResults Not used by the check
     * @return True for a valid response, false for an invalid response
     */
    public static boolean isValid(HttpGraphResponse2 response,
                                  int requestType,
                                  boolean noResults) {
        // 1. Non-Null
        if (response == null)
            return false;

        // 2. Valid Request Type
        if (!response.validateRequestType(requestType))
            return false;

        // 3. Valid "OK" Status
        if (!Utility.stringEquals(response.getStatus(), "OK"))
            return false;

        // 4. Non-Null Data
        if (response.getData() == null)
            return false;

        // If we made it here, the response is valid.
        return true;
    }

    /**
     * Parses content of server response and populates appropriate fields.
     * If parsing fails for any reason the mStatus field will always be set
     * to null to allow overall request validity to be determined by simply
     * checking for a non-null status.
     *
     * @return True if content successfully parsed, otherwise false
     */
    private boolean parseContent() {
        // Parse the result
        if (Utility.isEmpty(mContent)) {
            // Empty or null content leaves status and data null, so isValid fails at the status
            // check.
            DebugLog.log(DebugLog.LogCategory.HTTP, "HttpGraphResponse", mRequest.getRequestId() + ": Empty content received for "
                    + mRequest.getUrl() + " time=" + mRequest.getElapsedTime() + "ms");
            return false;
        } else {
            try {
                JSONObject jsonObj = new JSONObject(mContent);
                // Status is read before data. If "data" is missing or is not an object, the catch
                // clears the status that was already set, and the response then counts as invalid.
                mStatus = jsonObj.getString("status");
                mData = jsonObj.getJSONObject("data");
                DebugLog.log(DebugLog.LogCategory.HTTP, "HttpGraphResponse", mRequest.getRequestId() + ": Received response for "
                        + mRequest.getUrl() + " time=" + mRequest.getElapsedTime() + "ms, status="+mStatus);

                return true;
            }
            catch (JSONException e) {
                // If the JSON object is formatted incorrectly then fail out
                DebugLog.log(DebugLog.LogCategory.HTTP, "HttpGraphResponse", mRequest.getRequestId() + ": Error parsing JSON for "
                        +  mRequest.getUrl() + " time=" + mRequest.getElapsedTime() + "ms");
                mStatus = null;
                mData = null;
                return false;
            }
        }
    }

    /**
     * @return The full text content of the response
     */
    public String getContent() {
        return mContent;
    }

    /**
     * @return The exception that occurred during the response, if any
     */
    public Exception getException() {
        return mException;
    }

    /**
     * @return The data packaged in the response, if any (may be null)
     */
    public JSONObject getData() {
        return (mData == null) ? null : mData;
    }

    /**
     * @return The status message sent in the response, if any (may be null)
     */
    public String getStatus() {
        return (mStatus == null) ? null : mStatus;
    }

    /**
     * Verifies that the response type of a response matches the expected
     * type passed into this method.
     *
     * @param expectedType The expected type of the input response
     * @return True if response type matches, else false
     */
    public boolean validateRequestType(int expectedType) {
        // A response built without a request can never validate.
        if (mRequest == null) {
            DebugLog.log(DebugLog.LogCategory.HTTP, "HttpGraphResponse", "Failed to validate response - mRequest is null");
            return false;
        }

        // Compares against the type fixed when the request was constructed.
        if (mRequest.getRequestType() != expectedType) {
            DebugLog.log(DebugLog.LogCategory.HTTP, "HttpGraphResponse", mRequest.getRequestId() + ": Failed to validate response - Invalid Request Type");
            return false;
        }

        // Response was valid
        return true;
    }

    /**
     * Optional hook for the result of the request; does nothing by default.
     *
     * @param success True if the request completed successfully, otherwise
     *                false
     * @param connectionNumber The number associated with the connection
     */
    public void onResult(boolean success, long connectionNumber) {

    }

}
