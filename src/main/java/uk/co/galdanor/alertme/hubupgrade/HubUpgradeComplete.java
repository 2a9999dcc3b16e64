/*
 * Shows the upgrade-complete screen, reached from HubUpgradeUpgrading when the hub reports it is
 * already at the latest version. On creation it clears the hubUpgrading and hubUpgradingStatus
 * flags on WidgetsHostActivity, then styles the action bar as the other upgrade screens do;
 * onCloseClick only finishes it.
 */
package uk.co.galdanor.alertme.hubupgrade;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.WidgetsHostActivity;

public class HubUpgradeComplete extends ActionBarActivity {

  private ActionBar actionBar;
  private View upgradeCloseButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_hubupgrade_complete);
    // With hubUpgrading false again, a later HubUpgradeUpgrading starts its polling, since it
    // polls only while this flag is false.
    WidgetsHostActivity.hubUpgrading = false;
    WidgetsHostActivity.hubUpgradingStatus = false;
    
    actionBar = getSupportActionBar();
    actionBar.show();
    actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.header_bg));
    actionBar.setLogo(getResources().getDrawable(R.drawable.ab_logo));
    actionBar.setTitle("Hub Complete");
    actionBarTitleFont();

    upgradeCloseButton = findViewById(R.id.hub_upgrade_close);
  }

  public void onCloseClick(View view) {
    finish();
  }

  private void actionBarTitleFont() {
    int titleId = 0;

    // The platform action bar title is looked up by name on API 11+; the font is skipped when the
    // lookup returns 0 or AppCompat's own action bar has no view with that ID.
    if (Build.VERSION.SDK_INT >= 11) {
      String packageName = "android";
      titleId = getResources().getIdentifier("action_bar_title", "id", packageName);
    } else {
      titleId = R.id.action_bar_title;
    }

    if (titleId > 0 && findViewById(titleId) != null) {
      // The typeface is read from the app's assets on every call; 25.0f below is in scaled pixels.
      Typeface helveticaFont =
          Typeface.createFromAsset(getBaseContext().getAssets(), "font/helvetica_neue_lt_pro.otf");

      TextView title = (TextView) findViewById(titleId);
      title.setTypeface(helveticaFont);
      title.setTextSize(25.0f);

    }
  }
}
