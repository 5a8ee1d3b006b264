package co.lanterel.android.admin.classes;

import android.app.Application;

/**
 * GlobalBattery.java:
 *
 * The application. MainActivity tells it when it shows, so the dashboard and infos refresh loops
 * run only while the activity is visible.
 */

public class GlobalBattery extends Application {

  private boolean activityVisible = false;

  public boolean isActivityVisible() {
    return activityVisible;
  }

  public void activityResumed() {
    activityVisible = true;
  }

  public void activityPaused() {
    activityVisible = false;
  }
}
