// Stand-in for Crashlytics (a crash-reporting service that cannot be had here): a kit that reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
