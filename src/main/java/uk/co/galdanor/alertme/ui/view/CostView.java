/*
 * Displays a cost summary panel for electricity, gas or overall cost. createView inflates
 * view_cost into this layout and caches its child views. setMode then fills the icon, title, side
 * labels and currency prefixes for the chosen mode and the current currency, and the value setters
 * fill the numbers through HandyUtils.formatCostValue. currency and mode are shared state:
 * setCurrency reapplies the current mode when the currency actually changes, so labels and icons
 * keep up with the symbol.
 */
package uk.co.galdanor.alertme.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.ui.widgets.CostWidget;
import uk.co.galdanor.alertme.utils.CurrencyUtils;
import uk.co.galdanor.alertme.utils.HandyUtils;

public class CostView extends RelativeLayout {

    public static final int MODE_ELECTRICITY = 0;
    public static final int MODE_GAS = 1;
    public static final int MODE_COST = 2;

    /**
     * Threshold, in the units passed to setPredictedFooterValue, inside which the prediction
     * counts as unchanged; both ends, -10 and 10, count as unchanged.
     */
    private static final int MIN_COST_DIFF = 10;

    private TextView title;

    private TextView costPredictedCurrencyLabel;

    private TextView costLowerRightPre;

    private TextView costLowerLeftPre;

    private TextView costLowerRightLabel;

    private TextView costLowerLeftLabel;

    private TextView costLowerRightValue;

    private TextView costLowerLeftValue;

    private TextView predictedCost;

    private TextView mCostMissingText;

    private ImageView costIcon;

    /**
     * Currency code given to CurrencyUtils for the symbol and icons; only replaced by a non-null
     * value that differs from the current one.
     */
    private String currency = "GBP";

    /**
     * Last mode passed to setMode, kept so setCurrency can redraw the same mode.
     */
    private int mode = 0;

    private TextView costBottomLabel;

    public CostView(Context context) {
        super(context);
        createView();
    }

    public CostView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createView();
    }

    private void createView() {
        // Attaching to this view makes v this layout itself, so each lookup below searches the
        // inflated children.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.view_cost, this, true);

        mCostMissingText = (TextView) v.findViewById(R.id.cost_missing);
        costIcon = (ImageView) v.findViewById(R.id.cost_icon);
        predictedCost = (TextView) v.findViewById(R.id.cost_predicted_cost);
        costLowerLeftValue = (TextView) v.findViewById(R.id.cost_lower_left_value);
        costLowerRightValue = (TextView) v.findViewById(R.id.cost_lower_right_value);
        costLowerLeftLabel = (TextView) v.findViewById(R.id.cost_lower_left_label);
        costLowerRightLabel = (TextView) v.findViewById(R.id.cost_lower_right_label);
        costLowerLeftPre = (TextView) v.findViewById(R.id.cost_lower_left_pre);
        costLowerRightPre = (TextView) v.findViewById(R.id.cost_lower_right_pre);
        costPredictedCurrencyLabel = (TextView) v.findViewById(R.id.cost_predicted_currency_label);
        title = (TextView) v.findViewById(R.id.cost_title);
        costBottomLabel = (TextView) v.findViewById(R.id.cost_bottom_label);
    }

    public void setCurrency(String currency) {
        if (currency != null) {
            if (!currency.equals(this.currency)) {
                this.currency = currency;
                setMode(mode);
            }
        }
    }

    /**
     * The symbol goes on the predicted value and both lower prefixes first, since every branch
     * uses the same currency.
     */
    public void setMode(int mode) {
        this.mode = mode;
        String currencySymbol = CurrencyUtils.getCurrencySymbol(currency);

        costPredictedCurrencyLabel.setText(currencySymbol);
        costLowerLeftPre.setText(currencySymbol);
        costLowerRightPre.setText(currencySymbol);

        if (mode == MODE_ELECTRICITY) {
            costIcon.setImageResource(CurrencyUtils.getCostElectricityResource(currency));
            costLowerLeftLabel.setText(R.string.widget_cost_electricity_left_label);
            costLowerRightLabel.setText(R.string.widget_cost_electricity_right_label);
            title.setText(R.string.widget_usage_title_electricity);
            costLowerLeftPre.setVisibility(View.VISIBLE);
            costLowerRightPre.setVisibility(View.VISIBLE);
        } else if (mode == MODE_GAS) {
            costIcon.setImageResource(CurrencyUtils.getCostGasResource(currency));
            costLowerLeftLabel.setText(R.string.widget_cost_gas_left_label);
            costLowerRightLabel.setText(R.string.widget_cost_gas_right_label);
            title.setText(R.string.widget_usage_title_gas);
            costLowerLeftPre.setVisibility(View.VISIBLE);
            costLowerRightPre.setVisibility(View.VISIBLE);
        } else {
            costIcon.setImageResource(CurrencyUtils.getCostResource(currency));
            costLowerLeftLabel.setText(R.string.wiget_cost_left_label);
            costLowerRightLabel.setText(R.string.widget_cost_right_label);
            title.setText(R.string.widget_usage_title_cost);
            costLowerLeftPre.setVisibility(View.VISIBLE);
            costLowerRightPre.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks one of four footer states: null gives the no-data text, a value below -10 the less
     * text with a green down arrow, above 10 the more text with an orange up arrow, and anything
     * from -10 to 10 the same text; the yellow circle marks both no data and same.
     */
    public void setPredictedFooterValue(Double costSaving) {
        if (costSaving == null) {
            costBottomLabel.setText(R.string.widget_cost_no_data_last_month);
            // add yellow dot icon to label
            costBottomLabel.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.yellow_circle), null, null, null);
        }
        else {
            String currencySymbol = CurrencyUtils.getCurrencySymbol(currency);

            if (costSaving < -MIN_COST_DIFF) {
                // The amount is negated so the message shows a positive figure; for example -15.5
                // is formatted as 15.5 after the currency symbol.
                costBottomLabel.setText(getContext().getString(R.string.widget_cost_predicted_less_label, currencySymbol, formatCostValue(-costSaving)));
                costBottomLabel.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.arrow_down_green), null, null, null);
            } else if (costSaving > MIN_COST_DIFF) {
                costBottomLabel.setText(getContext().getString(R.string.widget_cost_predicted_more_label, currencySymbol, formatCostValue(costSaving)));
                costBottomLabel.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.arrow_up_orange), null, null, null);
            } else {
                // Reached for any value from -10 to 10 inclusive, so exactly 10 still reads as the
                // same.
                costBottomLabel.setText(R.string.widget_cost_predicted_same_label);
                costBottomLabel.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.yellow_circle), null, null, null);
            }
        }
    }

    public void setHowAmIDoing(int howAmIDoing) {
        costIcon.setImageLevel(howAmIDoing);
    }

    /**
     * Besides the value, this shows or hides the missing-cost note from the static
     * CostWidget.costMissing flag, so that flag must be set before this call to take effect.
     */
    public void setLeftValue(double value) {
        costLowerLeftValue.setText(formatCostValue(value));

        if (CostWidget.costMissing) {
            mCostMissingText.setVisibility(View.VISIBLE);
        } else {
            mCostMissingText.setVisibility(View.GONE);
        }
    }

    public void setRightValue(double value) {
        costLowerRightValue.setText(formatCostValue(value));
    }

    public void setPredictedCost(double value) {
        predictedCost.setText(formatCostValue(value));
    }

    private String formatCostValue(double value) {
        return HandyUtils.formatCostValue(value);
    }
}
