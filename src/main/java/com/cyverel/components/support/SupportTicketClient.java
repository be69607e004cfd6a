/*
 * Sends three kinds of support requests (email ticket, callback, help question) as key/value
 * payloads to the same "/support-ticket" path through ApiClient.sendPost, telling them apart by
 * the "type" key. Email and callback payloads carry the same keys, with fields the other kind uses
 * set to null; help questions carry a different set. Errors from sendPost are not caught.
 */
package com.cyverel.components.support;

import com.cyverel.io.ApiClient;

import java.util.HashMap;
import java.util.Map;

public class SupportTicketClient {

    public void sendEmailTicket(String name, String email, String message,
                                String backupUrl, String appVersion, String platform) throws Exception {
        // HashMap accepts the null values put below.
        Map<String, Object> payload = new HashMap<>();
        payload.put("type", "email");
        payload.put("name", name);
        payload.put("email", email);
        payload.put("message", message);
        payload.put("backup_url", backupUrl);
        payload.put("app_version", appVersion);
        payload.put("platform", platform);
        // Callback-only fields are sent as null so both ticket kinds share one key set.
        payload.put("phone", null);
        payload.put("availability", null);
        payload.put("time_zone", null);
        payload.put("note", null);

        ApiClient.sendPost("/support-ticket", payload);
    }

    public void sendCallbackTicket(String name, String email, String phone,
                                   String availability, String timeZone, String note,
                                   String backupUrl, String appVersion, String platform) throws Exception {
        Map<String, Object> payload = new HashMap<>();
        payload.put("type", "callback");
        payload.put("name", name);
        payload.put("email", email);
        payload.put("phone", phone);
        payload.put("availability", availability);
        payload.put("time_zone", timeZone);
        payload.put("note", note);
        payload.put("backup_url", backupUrl);
        payload.put("app_version", appVersion);
        payload.put("platform", platform);
        // A callback's text travels under "note", so "message" is null here.
        payload.put("message", null);

        ApiClient.sendPost("/support-ticket", payload);
    }

    public void sendHelpQuestion(String name, String email, String question,
                                 String componentContext, String appVersion, String platform) throws Exception {
        // No backup_url, phone or callback fields; the question goes under "message", and
        // "component_context" appears only in this type.
        Map<String, Object> payload = new HashMap<>();
        payload.put("type", "help_question");
        payload.put("name", name);
        payload.put("email", email);
        payload.put("message", question);
        payload.put("component_context", componentContext);
        payload.put("app_version", appVersion);
        payload.put("platform", platform);

        // Any exception from the request reaches the caller through the declared throws clause.
        ApiClient.sendPost("/support-ticket", payload);
    }
}
