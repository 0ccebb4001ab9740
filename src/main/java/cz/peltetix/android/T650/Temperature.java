package cz.peltetix.android.T650;

import android.content.Context;

/**
 * Holds a temperature in degrees Celsius and formats it in the unit selected by unitIndex.
 */
public class Temperature
{
	public static final String TEMPERATURE_UNIT = "temperature_unit";
	/**
	 * Index 0, which is °C in the unit table below.
	 */
	public static final String TEMPERATURE_UNIT_DEFAULT = "0";

	public int unitIndex = 0;
	public double value = 20.0;

	Context context;

	Temperature(Context c)
	{
		this.context = c;
	}

	String unitStr()
	{
		String unitStr = "---";

		// Unit index: 0 °C, 1 °F, 2 K
		switch (unitIndex)
		{
			case 0 -> unitStr = "°C";
			case 1 -> unitStr = "°F";
			case 2 -> unitStr = "K";
		}

		return unitStr;
	}

	/**
	 * Converts degrees Celsius to the selected unit; an unknown index keeps °C.
	 */
	double toUnit(double v)
	{
		switch (unitIndex)
		{
			case 1 -> v = v * 1.8 + 32.0;
			case 2 -> v = v + 273.15;
		}
		return v;
	}

	double fromUnit(double v)
	{
		switch (unitIndex)
		{
			case 1 -> v = (v - 32.0) / 1.8;
			case 2 -> v = v - 273.15;
		}
		return v;
	}

	String valueStr()
	{
		return valueStr(this.value);
	}

	String valueStr(double v)
	{
		return String.format("%3.1f", toUnit(v));
	}

	/**
	 * The inverse of valueStr: "68" in °F gives 20 °C, which is also stored in value. Input that
	 * is not a number throws NumberFormatException.
	 */
	double fromStr(String s)
	{
		double v = fromUnit(Double.valueOf(s.replace(',', '.')));

		this.value = v;

		return v;
	}

	public String captionStr()
	{
		return context.getString(R.string.temperature) + " [" + unitStr() + "]";
	}
}
