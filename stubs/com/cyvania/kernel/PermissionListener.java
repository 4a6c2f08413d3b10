/*
 * Stand-in for com.cyvania.kernel's permission callback (the maker's library, which no registry
 * serves): told whether a permission request was granted or denied.
 */
package com.cyvania.kernel;

public interface PermissionListener {
    void onGranted();

    void onDenied();
}
