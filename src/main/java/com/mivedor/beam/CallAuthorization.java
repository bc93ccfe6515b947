/*
 * Reports the user's answer to a call as a POST to the app server's call_authorization path for
 * that call id. The request carries the session token, a result code, and device values read by
 * property name through PropertyAccessor.
 */
package com.mivedor.beam;

import com.mivedor.util.PropertyAccessor;
import com.mivedor.util.UploadClient;

public class CallAuthorization {

    public static final String TAG = CallAuthorization.class.getName();

    /**
     * The result is sent as its ordinal (REJECTED 0, ACCEPTED 1, WRONG_PROJECT 2, IGNORED 3), so
     * reordering these constants changes what the server receives.
     */
    public static enum CallAuthorizationResult {
        REJECTED,
        ACCEPTED,
        WRONG_PROJECT,
        IGNORED
    }
    // *sends* the call authorization response
    public static Integer sendCallAuthResponse(String appserver, String callid, CallAuthorizationResult result, String sessionToken, boolean isWebsocket) {
        String url = "https://" + appserver + "/call_authorization/" + callid + "/";
        UploadClient client = new UploadClient(url, isWebsocket);
        client.setMethod("POST");

        client.addParam("sessiontoken", sessionToken);
        client.addParam("result", Integer.toString(result.ordinal()));
        client.addParam("devicehash", PropertyAccessor.get(GcmInfo.PROPERTY_DEVICEHASH));
        client.addParam("key", PropertyAccessor.get(GcmInfo.PROPERTY_DEVICEKEY));

        // The config token is withheld when the call came in for the wrong project.
        if (result == CallAuthorizationResult.WRONG_PROJECT) {
            client.addParam("configtoken", "HIDDEN");
        }
        else {
            client.addParam("configtoken", PropertyAccessor.get(GcmInfo.PROPERTY_CONFIGTOKEN));
        }

        return client.doUpload();
    }

}
