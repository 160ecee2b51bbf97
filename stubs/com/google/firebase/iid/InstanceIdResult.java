// Stand-in for Firebase Instance ID: the result of getInstanceId().
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
