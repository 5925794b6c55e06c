// Stand-in for Firebase Remote Config's value (com.google.firebase.remoteconfig).
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {

    /** FirebaseRemoteConfig.VALUE_SOURCE_STATIC, _DEFAULT or _REMOTE. */
    int getSource();
}
