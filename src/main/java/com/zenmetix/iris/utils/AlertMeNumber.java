/*
 * Wraps a reading that is either a parsed double or raw text, chosen once in the constructor by a
 * plain decimal pattern. The numeric getters fall back to 0 when the text form holds, and the
 * string getter falls back to "--" when the numeric form holds.
 */
package com.zenmetix.iris.utils;

import android.text.TextUtils;

public class AlertMeNumber
{
  private Double numericValue;
  private  String nonNumericValue;
  private boolean numeric;

  private static boolean isNumeric(String value)
  {
    // Accepts an optional minus sign and digits with an optional fraction, e.g. "-3.5", but not
    // "+3", "3." or "1e2".
    return (!TextUtils.isEmpty(value) && value.matches("-?\\d+(\\.\\d+)?"));
  }

  public AlertMeNumber(String temperature)
  {
    numeric = isNumeric(temperature);
    if (numeric)
    {
      numericValue = Double.parseDouble(temperature);
    } else
    {
      nonNumericValue = temperature;
    }
  }

  public boolean isNumeric()
  {
    return numeric;
  }

  public Integer getIntegerValue()
  {
    return numericValue != null ? numericValue.intValue() : 0;
  }

  public Double getDoubleValue()
  {
    return numericValue != null ? numericValue.doubleValue() : 0;
  }

  public String getStringValue()
  {
    return (TextUtils.isEmpty(nonNumericValue)) || "null".equals(nonNumericValue) ? "--" : nonNumericValue;
  }

}
