/*
 * Request body holding one FCM token for the token-update call.
 */
package com.zalrivik.app;

public class FcmTokenRequest {
    public String fcm_token;

    public FcmTokenRequest(String fcm_token) {
        this.fcm_token = fcm_token;
    }
}
