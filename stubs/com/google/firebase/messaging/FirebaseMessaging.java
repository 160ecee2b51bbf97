// Stand-in for Firebase Cloud Messaging: topic subscriptions are only remembered.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final Set<String> topics = Collections.synchronizedSet(new TreeSet<>());

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** For tests and runs: the topics subscribed to so far. */
    public static Set<String> subscribedTopics() {
        return topics;
    }

    public Task<Void> subscribeToTopic(String topic) {
        if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}"))
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        topics.add(topic);
        return Tasks.forResult(null);
    }
}
