/*
 * Polls the dashboard for the hub's upgrade status while a spinner rotates. After a first delay,
 * m_statusChecker starts CheckHubUpgradeTask and reposts itself on m_handler every m_interval
 * until stopRepeatingTask removes it. Each check reads HOME_STATUS.systemStatus.hub from the JSON
 * reply: ELIGIBLE sends the upgrade PUT again through HubUpgradeTask, INELIGIBLE with an
 * already-latest reason opens HubUpgradeComplete, and INELIGIBLE with a deactivated or missing hub
 * opens HubUpgradeFailed. The polling flag is shared with the other upgrade screens through
 * WidgetsHostActivity.
 */
package uk.co.galdanor.alertme.hubupgrade;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.WidgetsHostActivity;
import uk.co.galdanor.alertme.dal.cache.UserManager;

public class HubUpgradeUpgrading extends ActionBarActivity {

  private ActionBar actionBar;
  private View upgradeCloseButton;
  private UserManager userManager;
  /**
   * Written by CheckHubUpgradeTask on its background thread from the hub JSON.
   */
  private String upgradeStatus;
  private String upgradeStatusReason;
  /**
   * Created on the main thread in onCreate, so reposted checks run on the main looper; it must
   * exist before the first check reposts itself.
   */
  private Handler m_handler;
  /**
   * Milliseconds between status checks.
   */
  private int m_interval = 5000;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_hubupgrade_upgrading);
    userManager =
        AlertMeApplication.getApplication(this.getBaseContext()).getUserManager();

    // One full turn about the view's centre every 2000 ms, at constant speed, repeating until the
    // view's animation is cleared.
    RotateAnimation anim =
        new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
    anim.setInterpolator(new LinearInterpolator());
    anim.setRepeatCount(Animation.INFINITE);
    anim.setDuration(2000);
    final ImageView loading = (ImageView) findViewById(R.id.hub_upgrade_loading);
    loading.startAnimation(anim);

    actionBar = getSupportActionBar();
    actionBar.show();
    actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.header_bg));
    actionBar.setLogo(getResources().getDrawable(R.drawable.ab_logo));
    actionBar.setTitle("Hub Upgrading");
    actionBarTitleFont();

    upgradeCloseButton = findViewById(R.id.hub_upgrade_close);
    upgradeCloseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Finishes and detaches the spinner's animation.
        finish();
        loading.setAnimation(null);
      }
    });

    m_handler = new Handler();
    // Polling is only started when no status check has run yet
    if (!WidgetsHostActivity.hubUpgrading) {
      // After this first wait m_statusChecker spaces checks m_interval apart, so checks start at
      // about 5 s, 10 s and 15 s after creation.
      new Handler().postDelayed(new Runnable() { // === waits 5 seconds before polling

        @Override
        public void run() {
          startRepeatingTask();
        }
      }, 5000);
    }

    if (upgradeStatus != null && upgradeStatus.equals("INELIGIBLE")) {
      stopRepeatingTask();
    }

  }

  private void actionBarTitleFont() {
    int titleId = 0;

    if (Build.VERSION.SDK_INT >= 11) {
      String packageName = "android";
      titleId = getResources().getIdentifier("action_bar_title", "id", packageName);
    } else {
      titleId = R.id.action_bar_title;
    }

    if (titleId > 0 && findViewById(titleId) != null) {
      Typeface helveticaFont =
          Typeface.createFromAsset(getBaseContext().getAssets(), "font/helvetica_neue_lt_pro.otf");

      TextView title = (TextView) findViewById(titleId);
      title.setTypeface(helveticaFont);
      title.setTextSize(25.0f);

    }
  }

  protected void checkHubStatus() {
    new CheckHubUpgradeTask().execute();
  }

  /**
   * Starts one check, then schedules itself again; removing its pending post is the only way the
   * loop ends.
   */
  Runnable m_statusChecker = new Runnable() {
    @Override
    public void run() {
      checkHubStatus();
      m_handler.postDelayed(m_statusChecker, m_interval);
    }
  };

  /**
   * Runs the first check right away on the calling thread, here the main thread through the
   * delayed Runnable.
   */
  void startRepeatingTask() {
    m_statusChecker.run();
  }

  /**
   * Removes only a pending post, so a check already under way still runs to its end.
   */
  void stopRepeatingTask() {
    m_handler.removeCallbacks(m_statusChecker);
  }

  class CheckHubUpgradeTask extends AsyncTask<String, Integer, Boolean> {

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Boolean doInBackground(String... params) {
      HttpClient client = null;
      try {
        // Set at the start of every check, even when the request then fails, and cleared only by
        // HubUpgradeComplete or HubUpgradeFailed; while true, a new instance of this screen starts
        // no polling.
        WidgetsHostActivity.hubUpgrading = true;
        String Android =
            "Lowes/" + AlertMeApplication.versionName + " (Android; OS "
                + AlertMeApplication.OSVersion + " )";
        client = new DefaultHttpClient();
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, Android);

        /*
         * Setup status url request.
         */
        String URL = userManager.getServerUrl() + "/users/" + userManager.getUsername() + "/widgets/dashboard";
        // GET serverUrl/users/username/widgets/dashboard with the same ApiSession cookie as the
        // upgrade request.
        HttpGet get = new HttpGet(URL);
        get.setHeader(
            "Cookie",
            "ApiSession="
                + AlertMeApplication.getApplication(getBaseContext()).getUserManager()
                    .getSessionId() + ";");

        /*
         * Execute status url request.
         */

        HttpResponse response = client.execute(get);
        // Only a 200 reply is parsed; any other status stops polling and opens the failed screen.
        if (response.getStatusLine().getStatusCode() == 200) {

          String responseBody = EntityUtils.toString(response.getEntity());
          JSONObject root = new JSONObject(responseBody);
          // getJSONObject and getString throw JSONException when a key is missing; the catch below
          // absorbs it, so that check ends with no screen change and polling continues.
          JSONObject homeStatus = root.getJSONObject("HOME_STATUS");
          JSONObject systemStatus = homeStatus.getJSONObject("systemStatus");
          JSONObject hub = systemStatus.getJSONObject("hub");
          upgradeStatus = hub.getString("upgradeStatus");
          upgradeStatusReason = hub.getString("upgradeStatusReason");

          /*
           * ELIGIBLE requests the upgrade; INELIGIBLE ends polling with either the complete or
           * the failed screen, depending on the reason.
           */

          if (upgradeStatus != null) {
            // Any other status, or INELIGIBLE with another reason, changes nothing and the next
            // check runs as scheduled. Because polling keeps running after ELIGIBLE, each check
            // that still sees ELIGIBLE sends another PUT.
            if (upgradeStatus.equals("ELIGIBLE")) {
              new HubUpgradeTask().execute();
            } else if ((upgradeStatus.equals("INELIGIBLE") && upgradeStatusReason
                .equals("ALREADY_AT_LATEST_VERSION"))
                || (upgradeStatus.equals("INELIGIBLE") && upgradeStatusReason
                    .equals("ALREADY_LAST_VERSION"))) {
              // Already at the latest version: marks no upgrade available and ends on the complete
              // screen.
              WidgetsHostActivity.hubUpgradeAvailable = false;

              stopRepeatingTask();
              Intent intent = new Intent(HubUpgradeUpgrading.this, HubUpgradeComplete.class);
              startActivity(intent);
              finish();

            } else if ((upgradeStatus.equals("INELIGIBLE") && upgradeStatusReason
                .equals("HUB_DEACTIVATED"))
                || (upgradeStatus.equals("INELIGIBLE") && upgradeStatusReason
                    .equals("HUB_NOT_PRESENT"))) {
              // A deactivated or missing hub keeps the upgrade marked available and ends on the
              // failed screen.
              WidgetsHostActivity.hubUpgradeAvailable = true;
              
              stopRepeatingTask();
              Intent intent = new Intent(HubUpgradeUpgrading.this, HubUpgradeFailed.class);
              startActivity(intent);
              finish();

            }
          }

        } else {
          stopRepeatingTask();
          Intent intent = new Intent(HubUpgradeUpgrading.this, HubUpgradeFailed.class);
          startActivity(intent);
          finish();
        }
      } catch (Exception e) {
      } finally {
        if (client != null) {
          client.getConnectionManager().shutdown();
        }
      }
      // The result is always null and onPostExecute does nothing with it.
      return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
    }
  }

  /**
   * Sends the same PUT of version=LATEST as HubUpgradeAvailable, but a 202 here only leaves
   * polling running to watch for the new version.
   */
  class HubUpgradeTask extends AsyncTask<String, Integer, Boolean> {

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(String... params) {
      HttpClient client = null;
      try {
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
        HttpPut put = new HttpPut(URL);
        put.setHeader(
            "Cookie",
            "ApiSession="
                + AlertMeApplication.getApplication(getBaseContext()).getUserManager()
                    .getSessionId() + ";");
        put.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        /*
         * Execute upgrade url request.
         */
        HttpResponse response = client.execute(put);
        // A non-202 reply stops polling and opens the failed screen; exceptions are absorbed and
        // polling continues.
        if (response.getStatusLine().getStatusCode() != 202) {
          stopRepeatingTask();
          Intent intent = new Intent(HubUpgradeUpgrading.this, HubUpgradeFailed.class);
          startActivity(intent);
          finish();
        }
      } catch (Exception e) {
      } finally {
        // Runs on every path, releasing the client's connections.
        if (client != null) {
          client.getConnectionManager().shutdown();
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
    }
  }
}
