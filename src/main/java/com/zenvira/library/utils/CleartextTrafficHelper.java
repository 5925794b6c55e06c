/*
 * Static pass-through asking a network security policy whether unencrypted cleartext network
 * traffic is permitted.
 */
package com.zenvira.library.utils;

import android.security.NetworkSecurityPolicy;

public abstract class CleartextTrafficHelper {
  public static boolean isCleartextPermitted(NetworkSecurityPolicy policy) {
    return policy.isCleartextTrafficPermitted();
  }
}
