// Stand-in for Firebase Auth: phone verification that issues a random 6-digit code per request,
// "sends" it by logging it under tag FirebaseSms, and keeps issued codes in memory.
package com.google.firebase.auth;

import android.util.Log;
import com.google.firebase.FirebaseException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** verification id -> {code, phone number} */
    static final Map<String, String[]> ISSUED = new ConcurrentHashMap<>();

    private PhoneAuthProvider() {
    }

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    /**
     * This ignores timeout and unit, logs the code instead of texting it, and never calls
     * onVerificationCompleted, which the real provider can call after reading the SMS itself.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Executor executor,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            executor.execute(() -> callbacks.onVerificationFailed(
                    new FirebaseException("The phone number is empty.")));
            return;
        }
        final String code = String.format("%06d", RANDOM.nextInt(1000000));
        final String verificationId = UUID.randomUUID().toString();
        ISSUED.put(verificationId, new String[] {code, phoneNumber});
        Log.i("FirebaseSms", code);
        executor.execute(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);
    }

    public static class ForceResendingToken {
    }
}
