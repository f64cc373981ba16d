// Stand-in for Firebase Authentication's AuthResult, used under Robolectric here: the user a
// sign-in or sign-up of the FirebaseAuth stand-in produced.
package com.google.firebase.auth;

public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
