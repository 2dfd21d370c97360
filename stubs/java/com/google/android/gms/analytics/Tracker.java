// Stand-in for a Google Analytics tracker (Play services, not served here).
package com.google.android.gms.analytics;

public class Tracker {
}
