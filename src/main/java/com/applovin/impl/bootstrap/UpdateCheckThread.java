/*
 * Runs a one-shot background check that asks a remote endpoint whether a newer implementation file
 * exists, downloads it into a private app directory, and records it in shared preferences only
 * when the returned digest matches the server's checksum header. The request carries the fixed
 * interface version and the stored implementation version as query parameters, and the response
 * headers supply the file name, checksum, event id and the next-check interval. Whatever the
 * response code, a non-empty interval header schedules the next check time in the same
 * preferences. Failures are logged rather than thrown, and the stream and connection are released
 * in the finally block.
 */
package com.applovin.impl.bootstrap;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SDK auto-update checker
 */
class UpdateCheckThread extends Thread {
  final SdkBoostrapTasksImpl tasks;
  private final Context context;

  public UpdateCheckThread(SdkBoostrapTasksImpl tasks, Context context) {
    super();
    this.tasks = tasks;
    this.context = context;
    this.setName("AppLovinUpdateThread");
  }

  @Override
  public void run() {
    InputStream in = null;
    HttpURLConnection conn = null;
    SharedPreferences prefs = this.context.getSharedPreferences("applovin.sdk.boostrap", Context.MODE_PRIVATE);
    // An absent or empty stored version means no downloaded implementation has been recorded, so
    // the bundled interface version is reported instead.
    String currentImpVersion = prefs.getString("version", "");
    if ((currentImpVersion == null) || (currentImpVersion.length() < 1))
      currentImpVersion = "4.7.0";
    try
    {
      this.tasks.log("Checking for an update for the SDK interface: " + "4.7.0" + ", implementation: " + currentImpVersion + "...");

      String updateUrl = UpdateEndpoint.getEndpoint(this.context);
      StringBuffer urlBuilder = new StringBuffer(updateUrl);
      // On a first run this builds endpoint?interface=4.7.0&implementation=4.7.0; the values are
      // appended without URL encoding.
      urlBuilder.append("?").append("interface").append("=").append("4.7.0");
      urlBuilder.append("&").append("implementation").append("=").append(currentImpVersion);

      URL url = new URL(urlBuilder.toString());

      conn = (HttpURLConnection)url.openConnection();
      conn.setRequestMethod("GET");
      conn.setConnectTimeout(20000);
      conn.setReadTimeout(20000);
      conn.setDefaultUseCaches(false);
      conn.setAllowUserInteraction(false);
      conn.setUseCaches(false);
      conn.setInstanceFollowRedirects(true);
      conn.setDoInput(true);
      // getResponseCode sends the request, and the header reads after it work on the received
      // response.
      int responseCode = conn.getResponseCode();
      String updatedImpVersion = conn.getHeaderField("AppLovin-Sdk-Implementation");
      String checksum = conn.getHeaderField("AppLovin-Sdk-Implementation-Checksum");
      String checkInterval = conn.getHeaderField("AppLovin-Sdk-Update-Interval");
      String eventId = conn.getHeaderField("AppLovin-Event-ID");

      this.tasks.log("Auto-update info: {code: " + responseCode + ", eventId: " + eventId + ", fileName: " + updatedImpVersion + ", checksum: " + checksum + ", interval: " + checkInterval + "}");
      if (responseCode == 200)
      {
        File implDir = this.context.getDir("al_sdk", Context.MODE_PRIVATE);
        // Canonical paths collapse names such as ../x, so a header pointing outside the directory
        // is rejected before anything is written.
        if ((updatedImpVersion != null) && (updatedImpVersion.length() > 0)
            && !isInsideDir(implDir, new File(implDir, updatedImpVersion))) {
          this.tasks.log("Unable to receive SDK update: " + urlBuilder + " has returned a file name outside of the SDK folder: " + updatedImpVersion);
        }
        else if ((updatedImpVersion != null) && (updatedImpVersion.length() > 0)) {
          File implPath = new File(implDir, updatedImpVersion);
          in = conn.getInputStream();

          // Stores the downloaded implementation and returns its checksum
          String digest = SdkBoostrapTasksImpl.saveWithChecksum(in, implPath);
          // Preferences change only on a non-null digest that matches, so a failed or mismatched
          // download leaves the previously recorded version in place.
          if ((digest != null) && (digest.equals(checksum))) {
            SharedPreferences.Editor e = prefs.edit();
            e.putString("version", updatedImpVersion);
            e.putString("interface", "4.7.0");
            e.putString("ServerEventId", eventId);
            e.putString("ServerChecksum", digest);
            e.commit();

            this.tasks.log("New update processed: " + updatedImpVersion);
          } else {
            this.tasks.log("SDK update checksum does not match. Expected " + checksum + ", but got " + digest);
          }
        }
        else {
          this.tasks.log("Unable to receive SDK update: " + urlBuilder + " has not returend a file name");
        }
      } else if (responseCode == 404)
      {
        this.tasks.log("No new updates available from \"" + urlBuilder + "\", will check again in " + checkInterval + " seconds");
      } else
      {
        this.tasks.log("Unknown response code recieved from \"" + urlBuilder + "\": " + responseCode);
      }

      if ((checkInterval != null) && (checkInterval.length() > 0)) {
        SharedPreferences.Editor e = prefs.edit();
        try {
          // The interval is in seconds and may be fractional: "1.6" rounds to 2, giving now plus
          // 2000 ms; an unparsable value is skipped, and the commit then writes nothing new.
          long nextCheckTime = Math.round(Double.parseDouble(checkInterval)) * 1000L + System.currentTimeMillis();

          e.putLong("NextAutoupdateTime", nextCheckTime);
          this.tasks.log("Next update is at: \"" + nextCheckTime + "\"");
        }
        catch (Exception ignored) {
        }
        e.commit();
      }
    }
    catch (Throwable th)
    {
      this.tasks.logError("Unable to receive SDK update", th);
    } finally {
      if (in != null)
        try {
          in.close();
        }
        catch (IOException ignored)
        {
        }
      if (conn != null)
        conn.disconnect();
    }
  }

  private static boolean isInsideDir(File dir, File file) throws IOException {
    String dirPath = dir.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    // Appending the separator stops a sibling whose name merely starts with the directory name
    // from matching, and the directory itself also fails the test.
    return filePath.startsWith(dirPath + File.separator);
  }
}
