package com.caldalia.logging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.androidquery.util.AQUtility;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.preferences.AppPreferences;
import com.caldalia.storage.Cache;
import com.caldalia.thegtabase.ui.Launch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.acra.ACRA;

/**
 * LogIt - log+ concept.
 *
 * Putting some android things into a single class.
 *
 *  - Can be used to log to logcat and optionally to a rotating set of files
 *  - Log file rotation is handled in cycleLogFilesIfRequired().
 *  - To fetch the full debug log, use sendDebugLog(...)
 *
 */
public class LogIt
{
    // Logging To File Parameters
    private static String logFileLocation = null;
    private static boolean shouldLogToFile = true;
    private static SimpleDateFormat ukDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z ");
    static
    {
        // File timestamps are always written in Europe/London time, whatever the device's own time
        // zone is.
        ukDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
    }

    // Log File Rotation
    private static final long MAX_LOG_FILE_SIZE = 200000;

    /**
     * The frame at this index is meant to be the caller of whereAmI. It depends on the exact call
     * depth: getStackTrace, whereAmISub, whereAmI, caller. Adding or removing a wrapper level
     * changes which frame gets reported.
     */
    private static final int STACKTRACE_WHEREAMI_OFFSET = 4;

    /**
     * Java logger string
     * @param what what to debug to logcat
     * @param e Throwable to log
     */
    public static void logD(String what, Exception e)
    {
        // Logcat always gets the message; the log file gets a copy only while shouldLogToFile is
        // set.
        Log.d(EncappConfig.getTAG(),what,e);
        if (shouldLogToFile)
            logToFile(what,e);
    }

    /**
     * Log a debug message to the logger
     * @param what the message to log
     */
    public static void logD(String what)
    {
        Log.d(EncappConfig.getTAG(),what,null);
        if (shouldLogToFile)
            logToFile(what);
    }

    /**
     * Log an error to the logger
     * @param what String describing the error
     * @param e Throwable to log
     */
    public static void logE(String what, Exception e)
    {
        Log.e(EncappConfig.getTAG(),what,e);
        if (shouldLogToFile)
            logToFile(what,e);
    }

    /**
     * Log an error to the logger
     * @param what String describing the error
     */
    public static void logE(String what)
    {
        Log.e(EncappConfig.getTAG(),what,null);
        if (shouldLogToFile)
            logToFile(what);
    }

    /**
     * Log the calling class, method and line number
     */
    public static void whereAmI()
    {
        whereAmISub(null);
    }

    /**
     * Log the calling class, method and line number
     * @param info String to add to WhereAmI info
     */
    public static void whereAmI(String info)
    {
        whereAmISub(info);
    }

    /**
     * Called by WhereAmI Methods
     * @param info String to add to WhereAmI info
     */
    private static void whereAmISub(String info)
    {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if ( stackTrace == null )
            logD("LogIt.WhereAmI(), Failed To Get Stack Trace");
        else
            logD("WHEREAMI: "+
                    stackTrace[STACKTRACE_WHEREAMI_OFFSET].getClassName()+"." +
                    stackTrace[STACKTRACE_WHEREAMI_OFFSET].getMethodName() + ":" +
                    stackTrace[STACKTRACE_WHEREAMI_OFFSET].getLineNumber() +
                    (info != null ? " ["+info+"]" : "")
            );
    }

    /**
     * Java logger string
     * @param what what to debug to logcat
     * @param tr Throwable to log
     */
    public static void logW(String what, Exception tr)
    {
        Log.w(EncappConfig.getTAG(),what,tr);
        if (shouldLogToFile)
            logToFile(what,tr);
    }

    /**
     * Java logger string
     * @param what what to debug to logcat
     */
    public static void logW(String what)
    {
        Log.w(EncappConfig.getTAG(),what,null);
        if (shouldLogToFile)
            logToFile(what);
    }

    /**
     * Java logger string
     * @param what what to debug to logcat
     * @param tr Throwable to log here
     */
    public static void logV(String what, Exception tr)
    {
        Log.v(EncappConfig.getTAG(), what, tr);
        if (shouldLogToFile)
            logToFile(what,tr);
    }

    /**
     * Java logger string
     * @param what what to debug to logcat
     */
    public static void logV(String what)
    {
        Log.v(EncappConfig.getTAG(), what, null);
        if (shouldLogToFile)
            logToFile(what);
    }

    /**
     * Java logger string
     * @param what what to debug to logcat
     * @param tr Throwable to log
     */
    public static void logI(String what, Exception tr)
    {
        Log.i(EncappConfig.getTAG(), what, tr);
        if (shouldLogToFile)
            logToFile(what,tr);
    }

    /**
     * Java logger string
     * @param what what to debug to logcat
     */
    public static void logI(String what)
    {
        Log.i(EncappConfig.getTAG(), what, null);
        if (shouldLogToFile)
            logToFile(what);
    }

    /**
     * Output is {blah} is {null} or {not null}
     * @param string String To Output
     * @param var Object Variable to check for null
     */
    public static String isNull(String string, Object var)
    {
        // Example: isNull("ctx", null) returns "ctx is null".
        return string+" is "+((var == null) ? "null" : "not null");
    }


    /**
     * Send the debug log
     * @param ctx
     * @param headerText
     * @param emailAddress
     */
    public static void sendDebugLog(Context ctx, String headerText, String emailAddress)
    {
        // Force enabling the logFile (in case it was not already set up, and to ensure we know the log-file location)
        LogIt.enableLogToFile(ctx);

        // Used in the email subject. It stays "unknown" when the package lookup fails.
        String versionName = "unknown";

        // Get Device and Version Info
        PackageManager pm = ctx.getPackageManager();
        try
        {
            PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), 0);
            versionName = "V" + info.versionName;
        }
        catch (PackageManager.NameNotFoundException e1)
        {
            e1.printStackTrace();
        }
        // This report goes through logI, so it is appended to current.log before the file is
        // attached. The report therefore ends up at the tail of the log.
        logI("Generating Debug Log For "+headerText);
        logI("");
        logI("Breadcrumbs");
        logI(  "===========");
        logI(breadcrumbs);

        // Device Info
        logI("");
        logI("Device Info");
        logI("===========");
        logI("Device: "+ android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
        logI("OS: "+ android.os.Build.VERSION.RELEASE + " (API " + android.os.Build.VERSION.SDK_INT + ")" );

        // Push Info
        logI("");
        logI("Push Info");
        logI("=========");
        logI("Last Msg: "+AppPreferences.getString(ctx,AppPreferences.PREF_PUSH_LAST_MESSAGE,"not set"));
        logI("Last Rslt: "+AppPreferences.getString(ctx,AppPreferences.PREF_PUSH_LAST_RESULT,"not set"));
        logI("Reg Id: "+AppPreferences.getString(ctx,AppPreferences.PREF_PUSH_REG_ID,"not set"));
        logI("Enabled: "+(AppPreferences.getBoolean(ctx, AppPreferences.PREF_PUSH_ENABLED) ? "Enabled" : "Disabled"));

        logI("AQUtility Info\n\n"+AQUtility.mNetworkError);

        // Last network response
        logI("Last Network Response\n\n"+Launch.networkResponsePartial);

        // Attach the log files, both in one list so that neither replaces the other
        File currentLog = LogIt.getLogFileNameCurrent();
        // previous.log holds the lines written before the last rotation.
        File previousLog = LogIt.getLogFileNamePrevious();
        String[] emailAddresses = {emailAddress};
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> logFiles = new ArrayList<Uri>();
        // The message/rfc822 MIME type limits the chooser to email-capable apps.
        emailIntent.setType("message/rfc822");
        if (currentLog != null && currentLog.exists())
            logFiles.add(Uri.fromFile(currentLog));
        if (previousLog != null && previousLog.exists())
            logFiles.add(Uri.fromFile(previousLog));
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, logFiles);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddresses);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Report From " + headerText + " (" + versionName + ")");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,"Send Report To Developer");
        Intent chooserIntent = Intent.createChooser(emailIntent, "Send Report To Developer");

        try
        {
            // An Activity starts the chooser with request code 0. Any other context uses
            // startActivity. A failure is rethrown as a new AndroidRuntimeException with a fixed
            // message.
            if (ctx instanceof Activity)
            {
                ((Activity)ctx).startActivityForResult(chooserIntent,0);
            } else
                ctx.startActivity(chooserIntent);
        }
        catch ( android.util.AndroidRuntimeException e )
        {
            throw new AndroidRuntimeException("Failed to start log reporter");
        }

    }


    /**
     * enableLogToFile from your app class. Log files are written to the "logfiles" cache directory.
     */
    public static void enableLogToFile(Context ctx)
    {
        // Log files go in the "logfiles" cache directory. File logging is switched on only when
        // that path is non-null.
        logFileLocation = Cache.getCacheDir(ctx,"logfiles").getAbsolutePath();

        shouldLogToFile = logFileLocation != null;
        if (shouldLogToFile)
        {
            File f = new File(logFileLocation);
            // mkdir creates a single level only, so the parent cache directory must already exist.
            if (!f.exists())
                f.mkdir();
        }
    }

    public static void logToFile(String logContent)
    {
        logToFile(logContent,null);
    }

    /**
     * Each call opens, appends and closes the file, so nothing is held open between entries.
     * FileNotFoundException and IOException are swallowed, so writing to the file never throws to
     * the caller. Synchronized, as the shared date formatter is not thread-safe.
     */
    public static synchronized void logToFile(String logContent, Throwable tr)
    {
        try
        {
            // Check if we should cycle the log files - Note: the previous file is deleted
            cycleLogFilesIfRequired();

            // Rotation is checked before the file is chosen. Once the limit is passed, this entry
            // lands in a fresh current.log.
            File logFile = getLogFileNameCurrent();
            String dateStr = ukDateFormat.format(GregorianCalendar.getInstance().getTime());

            // Log the file
            FileOutputStream fos = new FileOutputStream(logFile,true);
            PrintStream ps = new PrintStream(fos);
            // Each entry is the date prefix, the message and CRLF. An optional stack trace
            // follows.
            ps.print(dateStr + logContent + "\r\n");
            if (tr != null)
                ps.print(Log.getStackTraceString(tr));
            ps.close();
            fos.close();
        }
        catch (FileNotFoundException fnf)
        {
        } catch (IOException io)
        {
        }
    }

    public static void cycleLogFilesIfRequired()
    {
        File fileCurrent = LogIt.getLogFileNameCurrent();
        long sizeFileCurrent = fileCurrent.exists() ? fileCurrent.length() : 0;
        // Size is checked before each write, so the file can go past the limit by one entry. For
        // example, at 199,990 bytes a 500-byte entry makes 200,490, and the next write rotates.
        if (sizeFileCurrent > MAX_LOG_FILE_SIZE)
        {
            // Handle File-Rotation
            File filePrevious = getLogFileNamePrevious();
            // previous.log is removed first so the rename has a free target. Only one older file
            // is kept.
            if (filePrevious.exists())
                filePrevious.delete();
            fileCurrent.renameTo(filePrevious);
        }
    }

    public static File getLogFileNameCurrent()
    {
        return new File(logFileLocation + "/current.log");
    }

    public static File getLogFileNamePrevious()
    {
        return new File(logFileLocation + "/previous.log");
    }


    /**
     * Once the trail is longer than 300 characters, the oldest 80 are dropped; 305 characters
     * become 225. The cut is by characters, so the first remaining crumb may be partial.
     */
    private static final int BREADCRUMB_LENGTH = 300;
    private static final int BREADCRUMB_TRIM = 80;
    private static String breadcrumbs = "";

    public static void breadcrumb(String nextKey)
    {
        if ( breadcrumbs == null )
            breadcrumbs = "";
        breadcrumbs += "|"+nextKey;
        if ( breadcrumbs.length() > BREADCRUMB_LENGTH )
            breadcrumbs = breadcrumbs.substring(BREADCRUMB_TRIM);
        // Overwrites the "breadcrumbs" entry on every call, so crash reports carry the latest
        // trail.
        ACRA.getErrorReporter().putCustomData( "breadcrumbs", breadcrumbs );
    }
}
