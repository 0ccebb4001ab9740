package cz.peltetix.android.T650;

import android.content.Context;

/**
 * The heat-transfer medium: water, or a water mixture with ethylene or propylene glycol. Gives
 * the factors Valve uses to turn a Kv and a differential pressure into a flow.
 */
public class Medium
{
	public static final int WATER = 0;
	public static final int ETHYLENE_GLYCOL = 1;
	public static final int PROPYLENE_GLYCOL = 2;

	/**
	 * The selected medium's index into R.array.media.
	 */
	public int unitIndex = WATER;

	Context context;

	Medium(Context c)
	{
		this.context = c;
	}

	String[] names()
	{
		return context.getResources().getStringArray(R.array.media);
	}

	String nameStr()
	{
		String[] names = names();
		return (unitIndex >= 0 && unitIndex < names.length) ? names[unitIndex] : "---";
	}

	boolean isMixture()
	{
		return unitIndex == ETHYLENE_GLYCOL || unitIndex == PROPYLENE_GLYCOL;
	}

	/**
	 * The lowest temperature in °C the medium is used at: water freezes at 0 °C, the glycol
	 * mixtures are taken down to the app's lower limit of -20 °C.
	 */
	double minTemperature()
	{
		return isMixture() ? -20.0 : 0.0;
	}

	/**
	 * Density of water in kg/m³ (Thiesen's formula), 998.2 at 20 °C.
	 */
	static double waterDensity(double t)
	{
		return 1000.0 * (1.0 - (t + 288.9414) / (508929.2 * (t + 68.12963)) * (t - 3.9863) * (t - 3.9863));
	}

	/**
	 * Density in kg/m³ at temperature t (°C) and concentration c (%). The glycol mixtures add to
	 * water's density about 1.35 (ethylene) or 0.9 (propylene) kg/m³ per percent at 20 °C, and
	 * expand a little more than water when warmed: 30 % ethylene glycol gives 1039 kg/m³ at 20 °C.
	 */
	double density(double t, double c)
	{
		double rho = waterDensity(t);
		switch (unitIndex)
		{
			case ETHYLENE_GLYCOL -> rho += c * (1.35 - 0.0015 * (t - 20.0));
			case PROPYLENE_GLYCOL -> rho += c * (0.9 - 0.0015 * (t - 20.0));
		}
		return rho;
	}

	/**
	 * Relative density (to 1000 kg/m³) that Valve's flow formula Kv·sqrt(10·Δp/koef) divides by.
	 */
	double koef(Temperature temperature, Concentration concentration)
	{
		return density(temperature.value, concentration.value) / 1000.0;
	}

	/**
	 * Factor on the nominal flow of a flow-controlling valve, whose set flow is given for water:
	 * the mixture's flow at the same mass is water's density over the mixture's.
	 */
	double koefABQM(Temperature temperature, Concentration concentration)
	{
		return waterDensity(temperature.value) / density(temperature.value, concentration.value);
	}
}
