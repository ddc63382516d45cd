// Stand-in for Firebase Remote Config (not served here): a key is true when the Java system property
// of that name is "true" (for example -Dis_restore_list_state=true), false when it is absent.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Case-insensitive: TRUE or True also read as true.
     */
    public boolean getBoolean(String key) {
        return Boolean.getBoolean(key);
    }
}
