/*
 * Asks the backend about this install and links a user to a mid value. getDownloadIdentity makes a
 * blocking GET to "/installed". When the reply's "found" flag is true it returns the visitor id
 * and email; otherwise it throws an IOException carrying the server's message. setMid posts
 * user_id and mid from a daemon thread. If the server reports success, or that the link already
 * exists, it clears the download id in the user preferences held by the application controller.
 */
package com.cyverel.utils;

import com.cyverel.ApplicationController;
import com.cyverel.io.ApiClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Analytics {

    /**
     * Holds the two identity values from one response; either may be null when the response lacked
     * that key.
     */
    public static class DownloadIdentity {
        public final String downloadId;
        public final String email;
        
        public DownloadIdentity(String downloadId, String email) {
            this.downloadId = downloadId;
            this.email = email;
        }
    }

    public static DownloadIdentity getDownloadIdentity() throws IOException {
        String endpoint = "/installed";

        String jsonResponse = ApiClient.sendGet(endpoint);
        Map<String, Object> responseMap = ApiClient.parseJsonResponse(jsonResponse);

        Object foundObj = responseMap.get("found");
        // Only a real Boolean true counts as found; a missing key, a string "true" or any other
        // type takes the failure path below.
        boolean isFound = (foundObj instanceof Boolean) && (Boolean) foundObj;

        if (isFound) {
            String downloadId = null;
            String email = null;

            Object visitorId = responseMap.get("visitor_id");
            if (visitorId != null) {
                // String.valueOf turns whatever value type the parser produced into its text form,
                // so a numeric id is still returned as a string.
                downloadId = String.valueOf(visitorId);
            }

            Object emailObj = responseMap.get("email");
            if (emailObj != null) {
                email = String.valueOf(emailObj);
            }

            return new DownloadIdentity(downloadId, email);
        }

        // The default text is used only when the "message" key is absent, not when it is present
        // with a null value.
        String message = (String) responseMap.getOrDefault("message", "Unknown error occurred during user identification.");
        throw new IOException("User Identification Failed: " + message);
    }

    public static void setMid(String userId, String mid) {
        // The request runs off the caller's thread, so setMid returns at once; an IOException is
        // only logged and no result reaches the caller.
        Thread linkThread = new Thread(() -> {
            try {
                String endpoint = "/set-mid";
                
                Map<String, Object> payload = new HashMap<>();
                payload.put("user_id", userId);
                payload.put("mid", mid);

                String response = ApiClient.sendPost(endpoint, payload);

                boolean isSuccess = false;
                boolean clearDownloadId = false;
                
                Map<String, Object> responseMap = ApiClient.parseJsonResponse(response);

                if (responseMap.containsKey("success") && responseMap.get("success") instanceof Boolean) {
                    isSuccess = (Boolean) responseMap.get("success");
                    // A success reply both marks the call as done and asks for the stored download
                    // id to be cleared.
                    clearDownloadId = isSuccess;
                }

                // alreadyExists is read only when success was not true; a true value there also
                // clears the id, so an existing link is handled like a new one.
                if (!isSuccess && responseMap.containsKey("alreadyExists") && responseMap.get("alreadyExists") instanceof Boolean) {
                    clearDownloadId = (Boolean) responseMap.get("alreadyExists");
                }

                if (clearDownloadId) {
                    UserPreferences prefs = ApplicationController.getInstance().getUserPreferences();
                    prefs.setDownloadId(null);
                }

            } catch (IOException e) {
                System.err.println("Failed to set mid: " + e.getMessage());
            }
        });

        // A daemon thread does not keep the JVM running at exit, so a pending request may simply
        // be dropped on shutdown.
        linkThread.setDaemon(true);
        linkThread.start();
    }
}
