package uk.co.galdanor.alertme.utils;

import uk.co.galdanor.alertme.R;

/**
 * Utilities for working with currencies
 * 
 *
 */
public class CurrencyUtils {

    public static final String CURRENCY_GBP = "\u00a3";
    public static final String CURRENCY_USD = "$";
    public static final String CURRENCY_EURO = "\u20ac";

    public static final String GBP = "GBP";
    public static final String USD = "USD";
    public static final String EUR = "EUR";

    /**
     * @param apiResponse Currency from API
     * @return Symbol for currency, default is GBP
     */
    public static String getCurrencySymbol(String apiResponse) {
        // Any code other than USD or EUR, including null and lowercase codes, falls back to GBP.
        // Calling equals on the constant keeps null from throwing.
        return GBP.equals(apiResponse) ? CURRENCY_GBP : USD.equals(apiResponse) ? CURRENCY_USD
                : EUR.equals(apiResponse) ? CURRENCY_EURO : CURRENCY_GBP;
    }

    /**
     * @param apiResponse Currency from API
     * @return Cost drawable resource depending on the currency
     */
    public static int getCostResource(String apiResponse) {
        // Same fallback rule as getCurrencySymbol: unknown codes get the GBP drawable.
        return GBP.equals(apiResponse) ? R.drawable.cost : USD.equals(apiResponse) ? R.drawable.cost_us
                : EUR.equals(apiResponse) ? R.drawable.cost_eu : R.drawable.cost;
    }

    /**
     * @param apiResponse Currency from API
     * @return Cost drawable resource depending on the currency
     */
    public static int getCostElectricityResource(String apiResponse) {
        return GBP.equals(apiResponse) ? R.drawable.cost_electricity : USD.equals(apiResponse) ? R.drawable.cost_electricity_us
                : EUR.equals(apiResponse) ? R.drawable.cost_electricity_eu
                        : R.drawable.cost_electricity;
    }

    /**
     * @param apiResponse Currency from API
     * @return Cost drawable resource depending on the currency
     */
    public static int getCostGasResource(String apiResponse) {
        return GBP.equals(apiResponse) ? R.drawable.cost_gas : USD.equals(apiResponse) ? R.drawable.cost_gas_us
                : EUR.equals(apiResponse) ? R.drawable.cost_gas_eu : R.drawable.cost_gas;
    }
}
