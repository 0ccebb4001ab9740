package cz.peltetix.android.T650;

import android.content.Context;

/**
 * Holds a flow in litres per hour, the unit Valve.calculateFlow returns, and formats it in the
 * unit selected by unitIndex.
 */
public class Flow
{
	public static final String OUTOFRANGE = "-----";

	public static final String FLOW_UNIT = "flow_unit";
	/**
	 * Index 5, which is m³/h in the unit table below.
	 */
	public static final String FLOW_UNIT_DEFAULT = "5";

	public int unitIndex = 5;
	public double value = 0.0;

	Context context;

	Flow(Context c)
	{
		this.context = c;
	}

	String unitStr()
	{
		String unitStr = "---";

		// Unit index: 0 l/s, 1 l/min, 2 l/h, 3 m³/min, 4 GPM (US gallons per minute), 5 m³/h
		switch (unitIndex)
		{
			case 0 -> unitStr = "l/s";
			case 1 -> unitStr = "l/min";
			case 2 -> unitStr = "l/h";
			case 3 -> unitStr = "m³/min";
			case 4 -> unitStr = "GPM";
			case 5 -> unitStr = "m³/h";
		}

		return unitStr;
	}

	byte unitDm()
	{
		byte unitDm = 3;

		// Number of decimal places shown for each unit
		switch (unitIndex)
		{
			case 1, 4 -> unitDm = 2;
			case 2 -> unitDm = 0;
			case 3 -> unitDm = 4;
		}

		return unitDm;
	}

	double unitKoef()
	{
		// An unknown index keeps 1.0, so the value is shown in l/h.
		double unitKoef = 1.0;

		// Conversion factor from l/h to the selected unit
		switch (unitIndex)
		{
			case 0 -> unitKoef = 1.0 / 3600.0;
			case 1 -> unitKoef = 1.0 / 60.0;
			case 3 -> unitKoef = 1.0 / 60000.0;
			case 4 -> unitKoef = 1.0 / (3.785411784 * 60.0);
			case 5 -> unitKoef = 0.001;
		}
		return unitKoef;
	}

	String valueStr()
	{
		return valueStr(this.value);
	}

	/**
	 * A negative flow, such as Valve.NOFLOW, has no value to show.
	 */
	String valueStr(double v)
	{
		if (v < 0)
			return OUTOFRANGE;

		return String.format("%1." + unitDm() + "f", v * unitKoef());
	}

	/**
	 * The inverse of valueStr: "1.5" in m³/h gives 1500 l/h, which is also stored in value. Input
	 * that is not a number throws NumberFormatException.
	 */
	double fromStr(String s)
	{
		double v = Double.valueOf(s.replace(',', '.')) / unitKoef();

		this.value = v;

		return v;
	}

	public String captionStr()
	{
		return context.getString(R.string.flow) + " [" + unitStr() + "]";
	}
}
