package cz.peltetix.android.T650;

import android.content.Context;

/**
 * Holds the concentration of glycol in a water mixture, in percent by volume.
 */
public class Concentration
{
	public static final double MIN = 0.0;
	public static final double MAX = 60.0;

	public double value = 25.0;

	Context context;

	Concentration(Context c)
	{
		this.context = c;
	}

	String unitStr()
	{
		return "%";
	}

	String valueStr()
	{
		return String.format("%1.0f", value);
	}
}
