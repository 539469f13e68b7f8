// Stand-in for Firebase Auth: signs in with a phone credential checked against the codes
// issued by PhoneAuthProvider, and keeps the current user in memory.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String[] issued = credential == null || credential.getVerificationId() == null
                ? null : PhoneAuthProvider.ISSUED.get(credential.getVerificationId());
        if (issued == null) {
            return Tasks.forException(new FirebaseException("Unknown verification id."));
        }
        // The code is checked against PhoneAuthProvider's in-memory map, not Firebase's servers,
        // and a matched id is removed, so each credential signs in only once.
        if (!issued[0].equals(credential.getSmsCode())) {
            return Tasks.forException(new FirebaseException("The sms verification code is invalid."));
        }
        PhoneAuthProvider.ISSUED.remove(credential.getVerificationId());
        FirebaseUser user = new FirebaseUser(issued[1]);
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    synchronized void clearUser(FirebaseUser user) {
        if (currentUser == user) currentUser = null;
    }
}
