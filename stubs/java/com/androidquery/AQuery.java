package com.androidquery;

import android.content.Context;

import com.androidquery.util.AQUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the fork of android-query that the app was built with: only the synchronous fetch
 * that the feed worker and the image cache call.
 */
public class AQuery {

  private static final int TIMEOUT_MS = 15000;

  /**
   * The Context is ignored here, unlike android-query, whose AQuery constructor keeps it for the
   * calls made afterwards.
   */
  public AQuery(Context context) {
  }

  /**
   * Fetches a URL with the given User-Agent. Any status but 200 fails; a failure is kept in
   * AQUtility.mNetworkError and thrown as an IOException.
   */
  public byte[] fetch(String url, String userAgent) throws IOException {
    try {
      HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setConnectTimeout(TIMEOUT_MS);
      conn.setReadTimeout(TIMEOUT_MS);
      conn.setRequestProperty("User-Agent", userAgent);
      try {
        int status = conn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK)
          throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;)
          out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
      } finally {
        conn.disconnect();
      }
    } catch (IOException e) {
      AQUtility.mNetworkError = url + ": " + e;
      throw e;
    }
  }
}
