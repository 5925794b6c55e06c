/*
 * Static pass-through returning the process-wide NetworkSecurityPolicy, which
 * CleartextTrafficHelper can then query.
 */
package com.zenvira.library.utils;

import android.security.NetworkSecurityPolicy;

public abstract class NetworkSecurityPolicyHelper {
  public static NetworkSecurityPolicy getPolicy() {
    return NetworkSecurityPolicy.getInstance();
  }
}
