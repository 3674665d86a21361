// Stand-in for the code-scanner library's ScanMode (not served): SINGLE stops the preview after a
// decode, CONTINUOUS keeps decoding, PREVIEW decodes nothing.
package com.budiyev.android.codescanner;

public enum ScanMode {
    SINGLE, CONTINUOUS, PREVIEW
}
