// Stand-in for the Crashlytics kit (crash reporting is not rebuilt): nothing is reported.
package com.crashlytics.android;

public class Crashlytics {
}
