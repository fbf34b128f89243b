package org.apache.http;

/**
 * Stand-in for the legacy Apache HTTP {@code org.apache.http.Header} (not in the Android 15 framework):
 * one response header. The app only names the type, in the Tencent search stand-in's response
 * listener, and reads no header, so it has no members here.
 */
public interface Header {
}
