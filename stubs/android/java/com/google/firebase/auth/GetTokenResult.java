// Stand-in for Firebase Authentication's GetTokenResult, used under Robolectric here: the ID token
// of a FirebaseUser stand-in.
package com.google.firebase.auth;

public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
