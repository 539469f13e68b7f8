// Stand-in for Firebase Auth: the signed-in user, identified by phone number.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Task<Void> delete() {
        FirebaseAuth.getInstance().clearUser(this);
        return Tasks.forResult(null);
    }
}
