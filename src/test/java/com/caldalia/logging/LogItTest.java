/*
 * Tests the log file rotation and the breadcrumb trail that is attached to crash reports.
 */
package com.caldalia.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LogItTest {

  /**
   * setLength pads the file to the given size without writing log lines.
   */
  private static void grow(File file, long size) throws Exception {
    RandomAccessFile f = new RandomAccessFile(file, "rw");
    f.setLength(size);
    f.close();
  }

  @Test
  public void logFileRotatesPastItsSizeKeepingOnePrevious() throws Exception {
    File current = LogIt.getLogFileNameCurrent();
    File previous = LogIt.getLogFileNamePrevious();
    grow(current, 200000);
    // At exactly 200000 bytes the line is appended without rotating. The next write, with the file
    // now past that size, moves it to previous and starts a new current file.
    LogIt.logI("at the limit");
    long grown = current.length();
    assertTrue(grown > 200000);
    LogIt.logI("past the limit");
    assertEquals(grown, previous.length());
    assertTrue(new String(Files.readAllBytes(current.toPath())).endsWith(" past the limit\r\n"));

    // A second rotation replaces the old previous file with the 300000-byte one, so the directory
    // holds only the two files.
    grow(current, 300000);
    LogIt.logI("again");
    assertEquals(300000, previous.length());
    assertEquals(2, current.getParentFile().list().length);
  }

  @Test
  public void breadcrumbsAreTrimmedIntoCrashReports() {
    // Clears the static trail so that earlier tests' breadcrumbs don't count toward its length.
    ReflectionHelpers.setStaticField(LogIt.class, "breadcrumbs", "");
    LogIt.breadcrumb("first");
    assertEquals("|first", ACRA.getErrorReporter().getCustomData("breadcrumbs"));
    StringBuilder crumb = new StringBuilder();
    for (int i = 0; i < 298; i++)
      crumb.append(i % 10);
    LogIt.breadcrumb(crumb.toString());
    String trail = ACRA.getErrorReporter().getCustomData("breadcrumbs");
    // "|first|" plus 298 digits is 305 characters. The trail keeps 305 - 80 = 225 of them,
    // dropping the oldest 80 from the front.
    assertEquals(305 - 80, trail.length());
    assertEquals(("|first|" + crumb).substring(80), trail);
  }
}
