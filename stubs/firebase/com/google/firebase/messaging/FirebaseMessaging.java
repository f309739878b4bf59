/*
 * A plain stand-in for Firebase Cloud Messaging's client, in place of the firebase-messaging
 * library: the real token comes from Google Play services, which no machine here has. It hands out
 * a token made on this device (random, one per process), so the app's registration of its push
 * token (RegisterPushEffect -> registerDeviceToken) runs against the stand-in server. No push
 * message is ever delivered through it.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = "local-" + UUID.randomUUID();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
