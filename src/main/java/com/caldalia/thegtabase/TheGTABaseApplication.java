/*
 * Runs when the process starts, before any activity: crash reporting is set up from the class
 * annotation, then logging to a file begins.
 */
package com.caldalia.thegtabase;

import android.app.Application;

import com.caldalia.logging.LogIt;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Starts crash reporting, which LogIt's breadcrumbs feed, and file logging.
 */
@ReportsCrashes(formKey = "", mailTo = TheGTABaseApplication.REPORT_EMAIL)
public class TheGTABaseApplication extends Application {

  /** Where crash reports and the debug log are sent. */
  public static final String REPORT_EMAIL = "reports@example.com";

  @Override
  public void onCreate() {
    super.onCreate();
    // Called after super.onCreate, so crashes are reported from this point on.
    ACRA.init(this);
    LogIt.enableLogToFile(this);
  }
}
