// Stand-in for the code-scanner library's AutoFocusMode (a camera library, not served).
package com.budiyev.android.codescanner;

public enum AutoFocusMode {
    SAFE
}
