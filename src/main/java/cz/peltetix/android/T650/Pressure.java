/*
 * Holds a pressure in pascals and formats or parses it in one of eleven units chosen by unitIndex.
 * Each of the three switches (name, decimals and factor) keys on the same index 0 to 10. valueStr
 * checks the range in pascals, multiplies by the factor and formats with the unit's decimal count.
 * valueFromStr and fromStr do the reverse, dividing by the factor and storing the result.
 */
package cz.peltetix.android.T650;

import android.content.Context;

public class Pressure
{
	/**
	 * Limits are in pascals and are checked before conversion; NOPRESS lies below MINPRESS, so it
	 * always displays as OUTOFRANGE.
	 */
	public static final double MINPRESS = -200000.0;
	public static final double MAXPRESS = 2.2E6;
	public static final double NOPRESS = -1.0E9;

	public static final String OUTOFRANGE = "-----";

	public static final String PRESSURE_UNIT = "pressure_unit";
	public static final String PRESSURE_UNIT_DEFAULT = "2";

	/**
	 * Selects the unit in every switch below; value itself is always in pascals.
	 */
	public int unitIndex = 0;
	public double value = 0.0;

	Context context;

	void setValue(double value)
	{
		this.value = value;
	}

	Pressure(Context c)
	{
		this.context = c;
	}

	String unitStr()
	{
		// An index outside 0 to 10 yields "---".
		String unitStr = "---";

		// Unit index:
		// 0 Pa, 1 hPa, 2 kPa, 3 MPa, 4 mbar, 5 bar, 6 psi, 7 at, 8 mWs, 9 mmWs, 10 mmHg
		switch (unitIndex)
		{
			case 0 -> unitStr = "Pa";
			case 1 -> unitStr = "hPa";
			case 2 -> unitStr = "kPa";
			case 3 -> unitStr = "MPa";
			case 4 -> unitStr = "mbar";
			case 5 -> unitStr = "bar";
			case 6 -> unitStr = "psi";
			case 7 -> unitStr = "at";
			case 8 -> unitStr = "mWs";
			case 9 -> unitStr = "mmWs";
			case 10 -> unitStr = "mmHg";
		}

		return unitStr;
	}

	byte unitDm()
	{
		// The default of 1 covers kPa (index 2) and any unknown index.
		byte unitDm = 1;

		// Number of decimal places shown for each unit
		switch (unitIndex)
		{
			case 0, 1 -> unitDm = 0; // Pressure in Pa, hPa
			case 3 -> unitDm = 4; // Pressure in MPa
			case 4 -> unitDm = 0; // Pressure in mBar
			case 5 -> unitDm = 3; // Pressure in Bar
			case 6 -> unitDm = 2; // Pressure in PSI
			case 7 -> unitDm = 3; // Pressure in at
			case 8 -> unitDm = 2; // Pressure in mWs
			case 9 -> unitDm = 0; // Pressure in mmWs
			case 10 -> unitDm = 0; // Pressure in mmHg
		}


		return unitDm;
	}

	double unitKoef()
	{
		// Multiplies pascals into the selected unit; an unknown index keeps 1.0, leaving the value
		// in pascals.
		double unitKoef = 1.0;

		// Conversion factor from Pa to the selected unit
		switch (unitIndex)
		{
			case 0 -> unitKoef = 1;
			case 1 -> unitKoef = 0.01f;
			case 2 -> unitKoef = 0.001f;
			case 3 -> unitKoef = 0.000001f;
			case 4 -> unitKoef = 0.01f;
			case 5 -> unitKoef = 0.00001f;
			case 6 -> unitKoef = 0.000145f;
			case 7 -> unitKoef = 0.0000102f;
			case 8 -> unitKoef = 0.000102f;
			case 9 -> unitKoef = 0.102f;
			case 10 -> unitKoef = 0.0075010000f;
		}
		return unitKoef;
	}


	String doubleToStr(double v, byte dm)
	{
		// A decimal count outside 0 to 4 yields OUTOFRANGE; String.format uses the default locale,
		// so the separator may be a comma.
		String str = OUTOFRANGE;

		switch (dm)
		{
			default -> str = OUTOFRANGE;
			case 0 -> str = String.format("%1.0f", v);
			case 1 -> str = String.format("%3.1f", v);
			case 2 -> str = String.format("%4.2f", v);
			case 3 -> str = String.format("%5.3f", v);
			case 4 -> str = String.format("%6.4f", v);
		}

		return str;
	}

	String valueStr()
	{
		if ((this.value < MINPRESS) || (this.value > MAXPRESS))
		{
			return OUTOFRANGE;
		}

		// Example: 101325 Pa in kPa gives 101.325, which has 1 decimal and prints as "101.3".
		double v = this.value * unitKoef();

		return doubleToStr(v, unitDm());
	}

	String valueStr(double v)
	{
		if ((v < MINPRESS) || (v > MAXPRESS))
		{
			return OUTOFRANGE;
		}

		v = v * unitKoef();

		return doubleToStr(v, unitDm());
	}

	double valueFromStr(String s)
	{
		// Example: "1.5" in bar gives 1.5 / 0.00001 = 150000 Pa. No range check is made here, and
		// non-numeric text throws NumberFormatException.
		double v = Double.valueOf(s) / unitKoef();

		this.value = v;

		return v;
	}

	double valueMax()
	{
		// The upper limit in the selected unit, for example 2200 in kPa.
		return MAXPRESS * unitKoef();
	}

	public String captionStr(String name)
	{
		String string = name + " [";

		string = string + unitStr();

		string = string + "]";

		return string;
	}

	public String captionStr()
	{
		// The localized pressure label followed by the unit in brackets.
		String string = context.getString(R.string.pressure) + " [";

		string = string + unitStr();

		string = string + "]";

		return string;
	}

	double fromStr(String s)
	{
		// Same conversion as valueFromStr; it also overwrites value.
		double v = Double.valueOf(s) / unitKoef();

		this.value = v;

		return v;
	}
}
