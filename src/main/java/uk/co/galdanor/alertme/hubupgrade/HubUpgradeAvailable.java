/*
 * Offers the user a hub upgrade. Tapping the upgrade button logs an analytics event, sets
 * WidgetsHostActivity.hubUpgradingStatus and runs HubUpgradeTask, which sends a PUT asking for
 * version LATEST using the server URL, username, hub and session ID held by UserManager. A 202
 * reply opens HubUpgradeUpgrading; any other status or an exception opens HubUpgradeFailed, and in
 * every case this activity then finishes. onCloseClick only finishes the activity.
 */
package uk.co.galdanor.alertme.hubupgrade;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.WidgetsHostActivity;
import uk.co.galdanor.alertme.dal.cache.UserManager;

public class HubUpgradeAvailable extends ActionBarActivity {

  private ActionBar actionBar;
  private View upgradeHubButton;
  private View upgradeCloseButton;
  /**
   * Source of the server URL, username and hub for the upgrade request; assigned in onCreate
   * before the button listener is set, so the task can read it.
   */
  private UserManager userManager;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_hubupgrade_available);
    userManager =
        AlertMeApplication.getApplication(this.getBaseContext()).getUserManager();

    actionBar = getSupportActionBar();
    actionBar.show();
    actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.header_bg));
    actionBar.setLogo(getResources().getDrawable(R.drawable.ab_logo));
    actionBar.setTitle("Hub Upgrade");
    actionBarTitleFont();

    upgradeHubButton = findViewById(R.id.hub_upgrade_availavle);
    upgradeHubButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Analytics event with category dashboard, action hub_upgrade, an empty label and value 1.
        EasyTracker.getTracker().sendEvent("dashboard", "hub_upgrade", "", (long) 1);
        // Set before the request runs; HubUpgradeComplete and HubUpgradeFailed set it back to
        // false.
        WidgetsHostActivity.hubUpgradingStatus = true;
        new HubUpgradeTask().execute();
      }
    });

    upgradeCloseButton = findViewById(R.id.hub_upgrade_close);

  }

  public void onCloseClick(View view) {
    finish();
  }

  private void actionBarTitleFont() {
    int titleId = 0;

    // On API 11 and later the title ID is looked up by name in the platform package; older
    // versions use the app's own R.id.action_bar_title.
    if (Build.VERSION.SDK_INT >= 11) {
      String packageName = "android";
      titleId = getResources().getIdentifier("action_bar_title", "id", packageName);
    } else {
      titleId = R.id.action_bar_title;
    }

    // getIdentifier returns 0 when no such ID exists, and AppCompat's own action bar has no view with
    // that ID; in either case the font is left unchanged.
    if (titleId > 0 && findViewById(titleId) != null) {
      // The typeface is read from the app's assets on every call; the 25.0f below is in scaled
      // pixels, the unit setTextSize(float) uses.
      Typeface helveticaFont =
          Typeface.createFromAsset(getBaseContext().getAssets(), "font/helvetica_neue_lt_pro.otf");

      TextView title = (TextView) findViewById(titleId);
      title.setTypeface(helveticaFont);
      title.setTextSize(25.0f);

    }
  }

  /**
   * Inner class, so doInBackground can use the activity's userManager, startActivity and finish.
   */
  class HubUpgradeTask extends AsyncTask<String, Integer, Boolean> {

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(String... params) {
      HttpClient client = null;
      try {
        // User-Agent made of a fixed app prefix, the version and the OS version; e.g. versionName
        // 2.0 and OSVersion 4.4 give prefix/2.0 (Android; OS 4.4 ).
        String Android =
            "Lowes/" + AlertMeApplication.versionName + " (Android; OS "
                + AlertMeApplication.OSVersion + " )";
        client = new DefaultHttpClient();
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, Android);

        /*
         * Setup make upgrade url request.
         */
        String URL =
            userManager.getServerUrl() + "/users/" + userManager.getUsername() + "/hubs/"
                + userManager.getHub() + "/version";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("version", "LATEST"));
        // Target is serverUrl/users/username/hubs/hub/version; e.g. hub h1 of user u1 gives
        // .../users/u1/hubs/h1/version.
        HttpPut put = new HttpPut(URL);
        // The session travels as the ApiSession cookie, read through a fresh application lookup
        // rather than the userManager field.
        put.setHeader(
            "Cookie",
            "ApiSession="
                + AlertMeApplication.getApplication(getBaseContext()).getUserManager()
                    .getSessionId() + ";");
        // UrlEncodedFormEntity sends the pair as the form body version=LATEST.
        put.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        /*
         * Execute upgrade url request.
         */
        HttpResponse response = client.execute(put);
        // Only 202 counts as success; any other code, 200 included, leads to the failed screen.
        if (response.getStatusLine().getStatusCode() == 202) {
          Intent intent = new Intent(HubUpgradeAvailable.this, HubUpgradeUpgrading.class);
          startActivity(intent);
          finish();
        } else {
          Intent intent = new Intent(HubUpgradeAvailable.this, HubUpgradeFailed.class);
          startActivity(intent);
          finish();
        }
      } catch (Exception e) {
        Intent intent = new Intent(HubUpgradeAvailable.this, HubUpgradeFailed.class);
        startActivity(intent);
        finish();
      } finally {
        if (client != null) {
          // Runs on success, failure and exception alike, releasing the client's connections.
          client.getConnectionManager().shutdown();
        }
      }
      // Any exception above leads to the failed screen. The result is always null and
      // onPostExecute ignores it.
      return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
    }
  }
}
