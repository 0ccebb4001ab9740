/*
 * Models one valve: loadValve reads a definition (type code, presetting range nMin..nMax, segment
 * width nDiv and up to twenty coefficients) from a UTF-16 XML asset, and calculateKv turns the
 * current presetting n into kv, kvs and type-specific values such as dp, dp1, dpm, nominalFlow and
 * qSet. calculateFlow, calculatePressure and calculatePressureLoss then combine those fields with
 * a Medium to give a flow or a pressure. The has* predicates and the *Str formatters decide what
 * is shown for the current type and connectionType. All results live in public mutable fields that
 * these methods share, so calculateKv has to run after n, type, connectionType or isDirectKv
 * change and before any flow or pressure call; calculateFlow itself rewrites qSet for several
 * types. Out-of-range results are returned as sentinel values (NOFLOW, NOSETPRESET, -1e9, -1), not
 * as exceptions.
 */
package cz.peltetix.android.T650;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * <p><code>Valve</code> holds a valve definition loaded from the XML asset library and its flow and pressure calculations.</p> 
 */
public class Valve {
	public final static double DIRECT_KV_MIN = 0;
	public final static double DIRECT_KV_MAX = 50000;
	/**
	 * Sentinel that calculateFlow and calculatePressure return when no value can be given; callers
	 * compare against it instead of catching an exception.
	 */
	public final static double NOFLOW = -1000;
	/**
	 * Returned by calculatePressure for the types that have no preset pressure; presettingStr also
	 * prints nothing for any n at or below this value.
	 */
	public final static double NOSETPRESET = -1000;
	/**
	 * Selects whether kvcv, kvcvs, kvcvMax and kvcvStr report the stored Kv values or values
	 * converted by koefKvCv; it is changed only through setFlowCoefficient.
	 */
	private int flowCoefficient = FLOW_COEFFICIENT_KV;
	
	static public final int FLOW_COEFFICIENT_KV = 0;
	static public final int FLOW_COEFFICIENT_CV = 1;

	/**
	 * Public, static and not final, so a change affects every Valve instance; kvcv multiplies by
	 * it and kvFromkvcv divides by it, e.g. kv 10 shows as 11.56 in Cv mode and 11.56 converts
	 * back to 10.
	 */
	public static double koefKvCv = 1.156;

	public final static String CONNECTION_TYPE = "connection_type";
	public final static String CONNECTION_TYPE2 = "connection_type2";
	public final static int NO_CONNECTION_TYPE = 0;
	/**
	 * Equal to the P1P2 connection code 12 below, so a valve left at this default takes the P1P2
	 * branches in the flow, pressure-loss and display methods.
	 */
	public final static int CONNECTION_TYPE_DEFAULT = 12;
	public final static String CONNECTION_P1_P2_STR = "P1P2";
	public final static String CONNECTION_P1_P3_STR = "P1P3";
	public final static String CONNECTION_P2_P3_STR = "P2P3";
	
	public final static String PRESETTING = "presetting";
	public final static String PRESETTING2 = "presetting2";
	public final static float PRESETTING_DEFAULT = 5;
	
	public final static String DIRECT_KV = "direct_kv";
	public final static String DIRECT_KV2 = "direct_kv2";
	public final static float DIRECT_KV_DEFAULT = 1;

	public final static String IS_DIRECT_KV = "is_direct_kv";
	public final static String IS_DIRECT_KV2 = "is_direct_kv2";
	
	public final static String REQUESTED_FLOW = "requested_flow";
	public final static float REQUESTED_FLOW_DEFAULT = 100;

	public final static String VALVE = "valve";
	public final static String MANUFACTURER = "manufacturer";
	public final static String INITIAL_PRESETTING = "initial_presetting";

	/**
	 * Type codes are matched against type, which loadValve parses from the Type tag as an int; a
	 * code without a case in one of the switches takes whatever that switch does after its cases.
	 */
	public final static byte COMMON_VALVE = 0;			//Common valve
	public final static byte RANGE_1_2 = 1;				//Valve with range I / range II
	public final static byte MEASURING_ORIFICE = 2;		//Measuring orifice
	public final static byte SHUT_OFF_VALVE = 3;		//Shut-off valve
	public final static byte VALVE_PLUS_MES_ORF = 4;	//Valve + measuring orifice
	public final static byte BROEN_VALVE = 5;			//Broen dif. press. regulator
	public final static byte REGUL_DANFOSS = 6;			//Danfoss dif. press. regulator
	public final static byte TEST_DANFOSS = 7;			//Danfoss valve
	public final static byte DANFOSS_MSV_BD_TYPE = 8;	//Danfoss valve MSV_BD
	public final static byte DANFOSS_MSV_O_TYPE = 9;		//Danfoss valve MSV_O
	
	public final static byte DIRECT_KV_TYPE = 10;		//Direct Kv assignment
	public final static byte COMMON_STEP_025 = 11;		//Common valve 0,25 div
	public final static byte COMMON_STEP_05 = 12;		//Common valve 0,5 div
	public final static byte COMMON_STEP_1 = 13;		//Common valve 1 div
	public final static byte DIRECT_CV = 14;			//Direct Cv
	public final static byte VALVE_PLUS_MES_ORF_PRESET = 15;	//Valve + measuring orifice with presetting
	public final static byte FLOW_CON_REGULATOR_VALVE = 16;		//Flow controlled regulator valve
	public final static byte DANFOSS_ABQM_V2 = 17;		//Danfoss valve ABQM_V2
	public final static byte DANFOSS_ABQM_DN10_DN32 = 18;	//Danfoss ABQM DN10-DN32
	public final static byte DANFOSS_ABQM_DN40_DN100 = 19;	//Danfoss ABQM DN40-DN100
	public final static byte DANFOSS_ABQM_DN125_DN250 = 20;	//Danfoss ABQM DN125-DN250
	public final static byte MMA_TOV = 21;			 	//MMA TOV
	public final static byte HERZ_SMART_4006 = 22;	//Herz SMART 4006
	/**
	 * Connection codes are only ever compared with connectionType, never with type, so their
	 * values 12, 13 and 23 can equal type codes such as COMMON_STEP_05 without the two clashing.
	 */
	public final static byte DANFOSS_CONNECTION_TYPE_P1P2 = 12;
	public final static byte DANFOSS_CONNECTION_TYPE_P1P3 = 13;
	public final static byte DANFOSS_CONNECTION_TYPE_P2P3 = 23;
	public final static byte TA_MODULATOR = 24;			//TA Modulator
	public final static byte FRESE_OPTIMA = 25;			//Frese Optima
	public final static byte OVENTROP_QTZ = 26;			//Oventrop QTZ
	public final static byte DANFOSS_ABQM40_DN10_DN32 = 27;		//Danfoss ABQM 40 DN10-DN32	
	public final static byte DANFOSS_ABQM40_DN40_DN250 = 28;		//Danfoss ABQM 40 DN40-DN250	
	public final static byte DANFOSS_ABQM_NOVOCON_DN10_DN32 = 29;		//Novocon ABQM DN10-DN32 
	public final static byte DANFOSS_ABQM_NOVOCON_DN40_DN100 = 30;		//Novocon ABQM DN40-DN100 
	public final static byte HYDRONIX_FILTER = 31;		//Hydronix filter
	public final static byte SCHNEIDER_SMARTX_DN10_DN32 = 32;		//Schneider SmartX DN 10-32
	public final static byte SCHNEIDER_SMARTX_DN40_DN250 = 33;		//Schneider SmartX DN 40-250
	public final static byte IVAR_REGULATOR_WITHOUT_PRESET = 34;	//Regulator valve without presetting
	public final static byte HERZ_HERZCON = 35;			//Herz HERZCON
	public final static byte HERZ_F4006 = 36;			//Herz smart F4006
	public final static byte SIEMENS_VPF = 37;			//Siemens VPF
	public final static byte AFRISO_SZF = 23;			//Afriso SZF
	public final static byte FLOW_CON_EJUST = 38;		//Ejust flow controller
	
	/**
	 * Size of koef; loadValve fills only indices 0 to 19, from tags K01 to K20, and initValve
	 * zeroes the whole array before each parse.
	 */
	public final static byte MAX_KOEF = 30;		    	//Max number of coefficients

	public double nominalFlow = 1000;
	public String nominalFlowStr = "";
	
	public double minimalFlow = 1000;
	public String minimalFlowStr = "";

	/**
	 * Set point flow: for several types calculateKv sets it to n percent of nominalFlow, e.g. n 60
	 * with nominalFlow 500 gives 300, and calculateFlow recomputes it for some types as a side
	 * effect.
	 */
	public double qSet = 0;
	public  String qSetStr = "";

	/**
	 * Feeds kv and kvs only while isDirectKv is true; a successful loadValve clears isDirectKv, so
	 * direct mode must be set again after a load.
	 */
	public double directKv = 1000;
	
	/**
	 * Current presetting; checkN clamps it to nMin..nMax after each load, and every polynomial in
	 * calculateKv is evaluated at it.
	 */
	public double n = 1;
	public double kv = 1;
	public double kvMax = 1;
	public double kvs = 1;
	/**
	 * The dp, dp1 and dpm thresholds mean different things per type: calculateKv fills them from
	 * koef or from polynomials, and calculateFlow, flowHasMessage and flowMessage compare a given
	 * pressure difference against them.
	 */
	public double dp = 0;
	public String dpStr = "";
	public double dp1 = 1;
	public double dpm = 0;
	public String dpmStr = "";
	public double nMin = 1;
	public double nMax = 8;
	/**
	 * Width of one coefficient segment: n below nDiv uses the first segment, n below 2*nDiv the
	 * second and anything above that the third; some types shift both bounds by nMin.
	 */
	public double nDiv = 2;
	public String image = "";
	public String valveFileStr = "";
	public String manufacturerStr = "";
	public String group;

	public int type = COMMON_VALVE;
	/**
	 * Exponent of the power-law flow used by two types; calculatePressureLoss divides by it, so it
	 * must not be zero when that branch is used.
	 */
	public double acko = 1;
	public double koef[] = new double[MAX_KOEF];
	public boolean isDirectKv = false;
	public String name;
	public String description = "";
	/**
	 * Single slot for backupPresetting and restorePresetting, so a second backup before a restore
	 * overwrites the first.
	 */
	public double tempN;

	/**
	 * Only the codes 12 (P1P2) and 13 (P1P3) are acted on; any other value gives empty connection
	 * text and, in calculateFlow, the generic kv formula for the connection-dependent types,
	 * except one type that returns NOFLOW.
	 */
	public int connectionType;
	/**
	 * Read by initialPresettingStr; loadValve does not clamp it, only checkNInitial does.
	 */
	public double nInitial;

	Context context;

	/**
	 * <p>Constructor of <code>Valve</code> object.</p><p>Creates valve object.</p> 
	 */
	Valve(Context p_context) {
		context = p_context;
		// initValve runs first so that koef and the range start from known values; nothing is read
		// from the assets until the caller invokes loadValve.
		initValve();
		manufacturerStr = context.getString(R.string.default_manufacturer);
		// Any '@' in the default valve name becomes a space before the name is used in an asset
		// path.
		valveFileStr = context.getString(R.string.default_valve).replace('@', ' ');
		group = context.getString(R.string.default_group);
	}

	void backupPresetting() {
		tempN = n;
	}

	void restorePresetting() {
		n = tempN;
	}

	/**
	 * Maps n linearly onto 0..100 and truncates; with nMin 0, nMax 8 and n 2 the expression is
	 * 25.1, giving 25, and the added 0.1 keeps a result such as 24.9999 from truncating to 24.
	 */
	int presettingToPercent() {
		return (int)((n - nMin) / (nMax - nMin) * 100 + 0.1);
	}
	
	/**
	 * Inverse of presettingToPercent without rounding; with nMin 0 and nMax 8, p 25 gives 0 + 0.08
	 * * 25 = 2.0.
	 */
	double percentToPresetting(int p) {
		return nMin + (nMax - nMin) / 100 * p;
	}
	
	/**
	 * Runs before each parse, so any tag that a file omits leaves a zero coefficient and the
	 * fallback range 0..1000 instead of a value from the previously loaded valve; n is left
	 * unchanged.
	 */
	void initValve() {
		for(int i = 0; i < MAX_KOEF; i++) {
			koef[i] = 0;
		}
		type = COMMON_VALVE;
		nMin = 0;
		nMax = 1000;
		nDiv = 1000;
		image = "";
	}

	/**
	 * Returns false when either name is empty, when none of the asset paths opens, or on an I/O or
	 * XML error; a number tag whose text does not parse throws NumberFormatException, which these
	 * catch blocks do not handle.
	 */
	boolean loadValve() {
		try {
			if(manufacturerStr.length() == 0) return false;
			if(valveFileStr.length() == 0) return false;

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();

			// Three paths are tried in order: Valves/manufacturer/file, then ValvesOld with
			// repeated spaces collapsed, then that path with its first space removed; e.g.
			// "ValvesOld/M/A  B.xml" becomes "ValvesOld/M/A B.xml" and then "ValvesOld/M/AB.xml".
			String s = "Valves/" + manufacturerStr + "/" + valveFileStr;
			// Set before opening, so a failed load still leaves a readable description.
			description = manufacturerStr + " " + valveName();
			AssetManager manager = context.getAssets();
			InputStream input;
			try {
				input = manager.open(s);
			} catch (Exception e) {
				try {
					s = "ValvesOld/" + manufacturerStr + "/" + valveFileStr;
					s = fromOldFileName(s);
					input = manager.open(s);
				} catch (Exception e1) {
					try {
						s = fromOldFileName2(s);
						input = manager.open(s);
					} catch (Exception e2) {
						return false;
					}
				}
			}
			// Cleared only once a file has opened, so a failed load keeps the previous direct-Kv
			// mode.
			isDirectKv = false;
			xpp.setInput(input, "UTF-16");

			// Resetting only after a file has opened keeps the old definition intact when every
			// path fails.
			initValve();
			name = valveName();
			description = manufacturerStr + " - " + valveName();
			int eventType = XmlPullParser.START_DOCUMENT;
			// tag keeps the name of the most recent start tag, so text is assigned to it;
			// whitespace-only text between elements is trimmed to empty and skipped by the length
			// check below.
			String tag = "";
			s = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG) {
					tag = xpp.getName().trim();
					Log.d(toString(), "Tag: " + tag);
		        }
				if(eventType == XmlPullParser.TEXT) {
					s = xpp.getText().trim();
					if(s.length() > 0) {
						Log.d(toString(), "Parse Text " + s);
						if(tag.equals("Name")) name = s;
						if(tag.equals("Desc")) description = addSpaceDN(s);
						if(tag.equals("Img")) image = s;
						if(tag.equals("Type")) type = Integer.valueOf(s);
						// Commas become dots so decimal commas parse, e.g. "2,5" gives 2.5; tags
						// K01 to K20 fill koef[0] to koef[19] in order.
						if(tag.equals("A01")) {
							s = s.replace(',', '.');
							nMin = Double.valueOf(s);
						}
						if(tag.equals("A02")) {
							s = s.replace(',', '.');
							nMax = Double.valueOf(s);
						}
						if(tag.equals("A03")) {
							s = s.replace(',', '.');
							nDiv = Double.valueOf(s);
						}
						if(tag.equals("K01")) {
							s = s.replace(',', '.');
							koef[0] = Double.valueOf(s);
						}
						if(tag.equals("K02")) {
							s = s.replace(',', '.');
							koef[1] = Double.valueOf(s);
						}
						if(tag.equals("K03")) {
							s = s.replace(',', '.');
							koef[2] = Double.valueOf(s);
						}
						if(tag.equals("K04")) {
							s = s.replace(',', '.');
							koef[3] = Double.valueOf(s);
						}
						if(tag.equals("K05")) {
							s = s.replace(',', '.');
							koef[4] = Double.valueOf(s);
						}
						if(tag.equals("K06")) {
							s = s.replace(',', '.');
							koef[5] = Double.valueOf(s);
						}
						if(tag.equals("K07")) {
							s = s.replace(',', '.');
							koef[6] = Double.valueOf(s);
						}
						if(tag.equals("K08")) {
							s = s.replace(',', '.');
							koef[7] = Double.valueOf(s);
						}
						if(tag.equals("K09")) {
							s = s.replace(',', '.');
							koef[8] = Double.valueOf(s);
						}
						if(tag.equals("K10")) {
							s = s.replace(',', '.');
							koef[9] = Double.valueOf(s);
						}
						if(tag.equals("K11")) {
							s = s.replace(',', '.');
							koef[10] = Double.valueOf(s);
						}
						if(tag.equals("K12")) {
							s = s.replace(',', '.');
							koef[11] = Double.valueOf(s);
						}
						if(tag.equals("K13")) {
							s = s.replace(',', '.');
							koef[12] = Double.valueOf(s);
						}
						if(tag.equals("K14")) {
							s = s.replace(',', '.');
							koef[13] = Double.valueOf(s);
						}
						if(tag.equals("K15")) {
							s = s.replace(',', '.');
							koef[14] = Double.valueOf(s);
						}
						if(tag.equals("K16")) {
							s = s.replace(',', '.');
							koef[15] = Double.valueOf(s);
						}
						if(tag.equals("K17")) {
							s = s.replace(',', '.');
							koef[16] = Double.valueOf(s);
						}
						if(tag.equals("K18")) {
							s = s.replace(',', '.');
							koef[17] = Double.valueOf(s);
						}
						if(tag.equals("K19")) {
							s = s.replace(',', '.');
							koef[18] = Double.valueOf(s);
						}
						if(tag.equals("K20")) {
							s = s.replace(',', '.');
							koef[19] = Double.valueOf(s);
						}
					}
				}
				eventType = xpp.next();
				Log.d(toString(), "NEXT " + s);
			}
			input.close();

			System.out.println("End document");
			// A direct Kv type always gets this fixed description, replacing any Desc tag.
			if(type == DIRECT_KV_TYPE) description = "Direct Kv";
			// The n from the previous valve is clamped into the new range before kv is derived, so
			// a presetting that still fits survives the load.
			checkN();
			calculateKv();
		} catch (IOException e) {
			return false;
		} catch (XmlPullParserException e1) {
			return false;
		}
		return true;
	}

	/**
	 * Horner evaluation of koef[p] + koef[p+1]x + ... + koef[p+4]x^4; with koef[p..p+4] = 1, 2, 0,
	 * 0, 0 and x 3 the result is 7. Offsets 0, 5 and 10 select three independent five-coefficient
	 * segments.
	 */
	double polynom5(double x, int p) {
		double y;
		y = 0;
		for (int i = 4; i >= 0; i--) {
			y = y * x + koef[i + p];
		}
		return y;
	}

	/**
	 * Cubic form of polynom5 over koef[p..p+3], so offsets 0, 4, 8 and 12 give four separate
	 * segments.
	 */
	double polynom4(double x, int p) {
		double y;
		y = 0;
		for (int i = 3; i >= 0; i--) {
			y = y * x + koef[i + p];
		}
		return y;
	}

	/**
	 * Rounds up to the next half step unless x is within 0.025 above one: 1.3 gives 2.6 + 0.45 =
	 * 3.05, which rounds to 3 and gives 1.5; 1.0 gives 2.45, which rounds to 2 and gives 1.0.
	 */
	double round05(double x) {
		return Math.round(x * 2 + 0.45) / 2.0;
	}

	/**
	 * Derives kv and kvs, plus acko, dp, dp1, dpm, nominalFlow and qSet where the type uses them,
	 * from koef and the current n; a type without a case here, such as DIRECT_CV, keeps whatever
	 * values these fields already hold.
	 */
	void calculateKv() {
		if (isDirectKv) {
			kvs = kv = directKv;
		} else {
			switch (type) {
			case DANFOSS_MSV_BD_TYPE:
				// kv uses cubic segments 0 and 4 and acko uses 8 and 12, each split at nDiv; kvs
				// is the kv curve evaluated at nMax.
				kv = polynom4(n, (n < nDiv ? 0 : 4));
				acko = polynom4(n, (n < nDiv ? 8 : 12));
				kvs = polynom4(nMax, (nMax < nDiv ? 0 : 4));
				break;
			case DANFOSS_MSV_O_TYPE:
				// Both values are constants from the file, so n has no effect for this type.
				kvs = kv = koef[15];
				acko = koef[14];
				break;
			case TEST_DANFOSS:
				kvs = kv = koef[15];
				break;
			case VALVE_PLUS_MES_ORF:
			case BROEN_VALVE:
				// With nDiv 2, n 1.5 uses koef[0..4], n 3 uses koef[5..9] and n 4.5 uses
				// koef[10..14]; kvs is the fixed koef[15].
				kv = polynom5(n, (n < nDiv ? 0 : (n < 2 * nDiv ? 5 : 10)));
				kvs = koef[15];
				break;
			case VALVE_PLUS_MES_ORF_PRESET:
				// Only kvMax and kvs are set; kv keeps its previous value.
				kvMax = koef[14];
				kvs = koef[15];
				break;
			case TA_MODULATOR:
				// kv and kvs are fixed at 1 because calculateFlow gives this type nominalFlow
				// inside the dp..dpm band.
				dpm = koef[16];
				kv = 1;
				kvs = kv = 1;
				if (n < nDiv) {
					nominalFlow = polynom4(n, 0);
					dp = polynom4(n, 8);
				} else {
					nominalFlow = polynom4(n, 4);
					dp = polynom4(n, 12);
				}
				break;
			case COMMON_VALVE:
				// kvs is the same curve at the top of the range, i.e. the kv value of a fully open
				// presetting nMax.
				kv = polynom5(n, (n < nDiv ? 0 : (n < 2 * nDiv ? 5 : 10)));
				kvs = polynom5(nMax, (nMax < nDiv ? 0 : (nMax < 2 * nDiv ? 5 : 10)));
				break;
			case COMMON_STEP_025:
			case COMMON_STEP_05:
			case COMMON_STEP_1:
				// kvs follows the current n here rather than nMax.
				kvs = kv = polynom5(n, (n < nDiv ? 0 : (n < 2 * nDiv ? 5 : 10)));
				break;
			case FRESE_OPTIMA:
				// One quintic segment each: offset 0 for kv, 5 for nominalFlow and 10 for dp.
				kv = polynom5(n, 0);
				kvs = polynom5(nMax, 0);
				nominalFlow = polynom5(n, 5);
				dp = polynom5(n, 10);
				break;
			case DANFOSS_ABQM_V2:
				// The segment bounds are shifted by nMin: with nMin 1 and nDiv 2, n 2.5 uses
				// offset 0, n 4 uses 5 and n 5 uses 10.
				kv = polynom5(n, (n < nDiv + nMin ? 0 : (n < 2 * nDiv + nMin ? 5 : 10)));
				kvs = polynom5(nMax, (nMax < nDiv + nMin ? 0 : (nMax < 2 * nDiv + nMin ? 5 : 10)));
				break;
			case OVENTROP_QTZ:
				kv = 1;
				kvs = 1;
				// The presetting itself is the flow value; dp comes from two segments split at
				// nDiv.
				dp = polynom5(n, (n < nDiv ? 0 : 5));
				dpm = koef[15];
				nominalFlow = n;
				break;
			case DIRECT_KV_TYPE:
				// n holds the Kv value directly.
				kvs = kv = n;
				break;
			case SCHNEIDER_SMARTX_DN10_DN32:
				// kv and kvs are not set for this type; dpm mirrors dp.
				dp = polynom5(n, 0);
				dp1 = polynom5(n, 5);
				dpm = dp;
				minimalFlow = koef[15];
				nominalFlow = koef[16];
				break;
			case SCHNEIDER_SMARTX_DN40_DN250:
				kvs = kv = polynom5(n, (n < nDiv + nMin ? 0 : (n < 2 * nDiv + nMin ? 5 : 10)));
				dpm = koef[15];
				nominalFlow = koef[16];
				qSet = n * nominalFlow * 0.01;
				break;
			case FLOW_CON_EJUST:
				// The two thresholds are constants, while kv and qSet come from cubic segments
				// split at nDiv.
				dp = koef[16];
				dpm = koef[17];
				if (n < nDiv) {
					kv = polynom4(n, 0);
					qSet = polynom4(n, 8);
				} else {
					kv = polynom4(n, 4);
					qSet = polynom4(n, 12);
				}
				kvs = kv;
				break;
			case SIEMENS_VPF:
				kv = polynom5(n, 0);
				kvs = polynom5(nMax, 0);
				nominalFlow = polynom5(n, 5);
				dp = polynom5(n, 10);
				dpm = koef[15];
				break;
			case HERZ_HERZCON:
				// Both polynomials are scaled by 1000 and qSet is n percent of nominalFlow.
				kvs = kv = polynom5(n, 0) * 1000;
				dpm = dp = polynom5(n, 5) * 1000;
				nominalFlow = koef[15];
				qSet = n * nominalFlow * 0.01;
				break;
			case FLOW_CON_REGULATOR_VALVE:
				dp = koef[15];
				dp1 = koef[14];
				kv = 1;
				kvs = 1;
				// Below 2*nDiv a quintic segment at offset 0 or 5 is used; otherwise n is at least
				// 2*nDiv, so the cubic always takes offset 10.
				if(n < nDiv * 2) nominalFlow = polynom5(n, n < nDiv ? 0 : 5);
				else nominalFlow = polynom4(n, n < nDiv ? 0 : 10);
				break;
			case IVAR_REGULATOR_WITHOUT_PRESET:
				// Only the first three coefficients are used and n does not affect the result.
				dp = koef[1];
				dpm = dp;
				dp1 = koef[2];
				nominalFlow = koef[0];
				break;
			case HYDRONIX_FILTER:
				// The two filter thresholds that flowMessage uses to grade a pressure difference.
				dp = koef[15];
				dp1 = koef[16];
				break;
			case DANFOSS_ABQM40_DN10_DN32:
			case DANFOSS_ABQM40_DN40_DN250:
				kv = polynom5(n, (n < nDiv ? 0 : (n < 2 * nDiv ? 5 : 10)));
				kvs = polynom5(nMax, (nMax < nDiv ? 0 : (nMax < 2 * nDiv ? 5 : 10)));
				nominalFlow = koef[15];
				dpm = koef[16];
				qSet = n * nominalFlow * 0.01;
				break;
			case HERZ_F4006:
				kv = polynom5(n, (n < nDiv + nMin ? 0 : (n < 2 * nDiv + nMin ? 5 : 10)));
				// kvs is rounded with round05, e.g. 2.3 becomes 2.5.
				kvs = round05(polynom5(nMax, (nMax < nDiv + nMin ? 0 : (nMax < 2 * nDiv + nMin ? 5 : 10))));
				nominalFlow = koef[15];
				dp = koef[16];
				qSet = n * nominalFlow * 0.01;
				// dpm is fixed rather than read from the file.
				dpm = 400000.0;
				break;
			case DANFOSS_ABQM_NOVOCON_DN40_DN100:
			case DANFOSS_ABQM_DN40_DN100:
			case DANFOSS_ABQM_DN125_DN250:
				kv = polynom5(n, (n < nDiv + nMin ? 0 : (n < 2 * nDiv + nMin ? 5 : 10)));
				kvs = round05(polynom5(nMax, (nMax < nDiv + nMin ? 0 : (nMax < 2 * nDiv + nMin ? 5 : 10))));
				nominalFlow = koef[15];
				dpm = koef[16];
				qSet = n * nominalFlow * 0.01;
				break;
			case SHUT_OFF_VALVE:
				kvs = kv = koef[15];
				break;
			case MEASURING_ORIFICE:
				kvs = kv = koef[15];
				break;
			case REGUL_DANFOSS:
			case DANFOSS_ABQM_NOVOCON_DN10_DN32:
			case DANFOSS_ABQM_DN10_DN32:
				kvs = kv = koef[15];
				// The dp polynomials use only koef[0..9], which leaves koef[10] for nominalFlow.
				nominalFlow = koef[10];
				dp = polynom5(n, 0) * 1000;
				dp1 = polynom5(n, 5) * 1000;
				break;
			case RANGE_1_2:
				// Linear in n: with n 1, kv is koef[0] + koef[1].
				kvs = kv = n * koef[1] + koef[0];
				break;
			case MMA_TOV:
				kvs = kv = koef[15];
				nominalFlow = polynom5(n, 0);
				dp = polynom5(n, 5) * 1000;
				break;
			case HERZ_SMART_4006:
				kvs = kv = koef[15];
				nominalFlow = polynom5(n, (n < nDiv ? 0 : 5));
				dp = polynom5(n, 10) * 1000;
				break;
			}
		}
	}

	/**
	 * Returns text only for the connection-dependent types: codes 12 and 13 give P1P2 and P1P3,
	 * any other code gives ""; two types always report P1P2 and three always report P2P3, whatever
	 * connectionType holds.
	 */
	String connectionStr() {
		switch (type) {
		case DANFOSS_ABQM40_DN10_DN32:
		case DANFOSS_ABQM40_DN40_DN250:
			return CONNECTION_P1_P2_STR;
		case DANFOSS_ABQM_DN40_DN100:
		case DANFOSS_ABQM_DN125_DN250:
		case DANFOSS_ABQM_NOVOCON_DN40_DN100:
		case SCHNEIDER_SMARTX_DN40_DN250:
		case HERZ_HERZCON:
		case HERZ_F4006:
		case SIEMENS_VPF:
			switch(connectionType) {
			case DANFOSS_CONNECTION_TYPE_P1P2: 
				return (CONNECTION_P1_P2_STR); 
			case DANFOSS_CONNECTION_TYPE_P1P3: 
				return(CONNECTION_P1_P3_STR);
			}
			return "";
		case DANFOSS_ABQM_DN10_DN32: 
		case DANFOSS_ABQM_NOVOCON_DN10_DN32:
		case SCHNEIDER_SMARTX_DN10_DN32:
			return(CONNECTION_P2_P3_STR);
		}
		return "";
	}
	
	double na2(double x) {
		return x * x;
	}

	/**
	 * Checks run in order: negative or above 2.2e6 gives NOFLOW, exactly zero gives 0, the filter
	 * type gives NOFLOW, then direct Kv, then the per-type rule; any case that breaks out of the
	 * switch falls to the generic kv formula at the end.
	 */
	double calculateFlow(double deltap, Medium medium, Temperature temperature, Concentration concentration) {
		if(deltap < 0) return NOFLOW;
		if(deltap > 2.2e6) return NOFLOW;			//Out of graph data
		if (deltap <= 0) return 0;
		if(type == HYDRONIX_FILTER) return NOFLOW;	//filter type doesn't calculate flow
		// With kvs 2, deltap 10000 and medium.koef returning 1 this gives 2 * sqrt(100000), about
		// 632.5.
		if (isDirectKv) {
			return  kvs * Math.sqrt(deltap * 10.0 / medium.koef(temperature, concentration));		
		} else {
			switch (type) {
			case FLOW_CON_REGULATOR_VALVE:
				// Flow is held at nominalFlow only strictly inside the dp..dp1 band; at either
				// bound or outside it the result is NOFLOW.
				if(deltap > dp && deltap < dp1) return nominalFlow * medium.koefABQM(temperature, concentration);
				else return NOFLOW;
			case TA_MODULATOR:
				if(deltap > dp && deltap < dpm) return nominalFlow * medium.koefABQM(temperature, concentration);
				else return NOFLOW;
			case REGUL_DANFOSS:
			case DANFOSS_ABQM_DN10_DN32:
			case SCHNEIDER_SMARTX_DN10_DN32:
				// A regulated flow of n percent of nominalFlow: n 80 with nominalFlow 500 gives
				// 400 before the medium factor.
				if(deltap > dp) return n * 0.01 * nominalFlow * medium.koefABQM(temperature, concentration);
				else return NOFLOW;
			case DANFOSS_ABQM_NOVOCON_DN10_DN32:
				if(deltap > dp1) return n * 0.01 * nominalFlow * medium.koefABQM(temperature, concentration);
				else return NOFLOW;
			case DANFOSS_ABQM40_DN10_DN32:
			case DANFOSS_ABQM40_DN40_DN250:
				// qSet is written as a side effect, so calling this method also changes what
				// presettingStr prints.
				qSet = nominalFlow * n * 0.01;
				return kv * Math.sqrt(10.0 * deltap / medium.koef(temperature, concentration));
			case DANFOSS_ABQM_NOVOCON_DN40_DN100:
			case DANFOSS_ABQM_DN40_DN100:
				qSet = nominalFlow * n * 0.01;
				switch(connectionType) {
				case DANFOSS_CONNECTION_TYPE_P1P2: return (kv * Math.sqrt(deltap * 10.0 / medium.koef(temperature, concentration)));
				case DANFOSS_CONNECTION_TYPE_P1P3: 
					if(deltap > dpm) return n * 0.01 * nominalFlow * medium.koefABQM(temperature, concentration);
					else return NOFLOW;
				}
				// A connection code other than 12 or 13 reaches the generic formula after the
				// switch.
				break;
			case DANFOSS_ABQM_DN125_DN250:
				qSet = nominalFlow * n * 0.01;
				switch(connectionType) {
				case DANFOSS_CONNECTION_TYPE_P1P2: return (kv * Math.sqrt(deltap * 10.0 / medium.koef(temperature, concentration)));
				case DANFOSS_CONNECTION_TYPE_P1P3: 
					if(deltap > dpm) return n * 0.01 * nominalFlow * medium.koefABQM(temperature, concentration);
					else return NOFLOW;
				}
				break;
			case DANFOSS_MSV_BD_TYPE:
			case DANFOSS_MSV_O_TYPE:
				// Power law kv * 1000 * ((deltap / 1e5) / koef)^acko; with kv 1, acko 0.5, deltap
				// 1e5 and koef 1 the result is 1000.
				return (kv * 1000.0 * Math.exp(acko * (Math.log((deltap / 1.0e5) / medium.koef(temperature, concentration)))));
			case MMA_TOV:
				if(deltap > dp) return nominalFlow;
				else return NOFLOW;
			case HERZ_SMART_4006:
				if(deltap > dp) return nominalFlow;
				else return NOFLOW;
			case BROEN_VALVE:
			case VALVE_PLUS_MES_ORF_PRESET:
				return kvs * Math.sqrt(deltap * 10.0 / medium.koef(temperature, concentration));
			case RANGE_1_2:
			case DIRECT_KV_TYPE:
			case COMMON_VALVE:
			case COMMON_STEP_025:
			case DIRECT_CV:				
			case VALVE_PLUS_MES_ORF:
			case COMMON_STEP_05:
			case COMMON_STEP_1:
			case DANFOSS_ABQM_V2:
			// All of these types share the generic kv formula after the switch.
			default:
				break;
			case OVENTROP_QTZ:
				// Constant flow inside the dp..dpm band and NOFLOW outside it; the bounds
				// themselves count as inside.
				if(deltap < dp || deltap > dpm) return NOFLOW;
				else return medium.koef(temperature, concentration) * nominalFlow;
			case FRESE_OPTIMA:
				if(deltap > dp) return medium.koef(temperature, concentration) * nominalFlow;
				else return kv * Math.sqrt(deltap * 10.0 / medium.koef(temperature, concentration));
			case SCHNEIDER_SMARTX_DN40_DN250:
				qSet = nominalFlow * n * 0.01;
				switch(connectionType) {
				case DANFOSS_CONNECTION_TYPE_P1P2: return (kv * Math.sqrt(deltap * 10.0 / medium.koef(temperature, concentration)));
				case DANFOSS_CONNECTION_TYPE_P1P3: return NOFLOW;
				}
				break;
			case FLOW_CON_EJUST:
				// Below dp the flow follows kv; between dp and dpm it is the qSet that calculateKv
				// computed, and above dpm it is NOFLOW.
				if(deltap < dp) {
					return kv * Math.sqrt(10.0 * deltap / medium.koef(temperature, concentration));
				}
				else if(deltap > dpm) return NOFLOW;
				else return qSet;
			case SIEMENS_VPF:
				qSet = nominalFlow; 
				switch(connectionType) {
				case DANFOSS_CONNECTION_TYPE_P1P2: 
					return kv * Math.sqrt(10.0 * deltap / medium.koef(temperature, concentration));
				case DANFOSS_CONNECTION_TYPE_P1P3:
					if(deltap > dp && deltap < dpm) return nominalFlow * medium.koefABQM(temperature, concentration);
					else return NOFLOW;
				}
				// Unlike the other connection-dependent types, an unknown connection code gives
				// NOFLOW here.
				return NOFLOW;					
			case HERZ_HERZCON:
				qSet = nominalFlow * n * 0.01;
				switch(connectionType) {
				case DANFOSS_CONNECTION_TYPE_P1P2: return (kv * Math.sqrt(deltap * 10.0 / medium.koef(temperature, concentration)));
				case DANFOSS_CONNECTION_TYPE_P1P3: 
					if(deltap >= dp) return n * 0.01 * nominalFlow * medium.koefABQM(temperature, concentration);
					else return NOFLOW;
				}
				break;
			case HERZ_F4006:
				qSet = nominalFlow * n * 0.01;
				switch(connectionType) {
				case DANFOSS_CONNECTION_TYPE_P1P2: return (kv * Math.sqrt(deltap * 10.0 / medium.koef(temperature, concentration)));
				case DANFOSS_CONNECTION_TYPE_P1P3: if(deltap > dp && deltap < dpm) return n * 0.01 * nominalFlow * medium.koefABQM(temperature, concentration); 
				else return NOFLOW;
				}
				break;
			case IVAR_REGULATOR_WITHOUT_PRESET:
				if(deltap >= dp && deltap <= dp1) return nominalFlow * medium.koefABQM(temperature, concentration);
				else return NOFLOW;				
			}
		}
		// Generic rule flow = kv * sqrt(10 * deltap / medium.koef), also used by every case that
		// breaks out of the switch.
		return kv * Math.sqrt(10.0 * deltap / medium.koef(temperature, concentration));
	}

	/**
	 * Negative flow gives NOFLOW and zero gives 0; otherwise the result is 0.1 * koef * (flow *
	 * presetting)^2, e.g. flow 2, presetting 0.5 and koef 1 give 0.1, except for the listed types,
	 * which return NOSETPRESET.
	 */
	double calculatePressure(double presetting, double flow, Medium medium, Temperature temperature, Concentration concentration) {
		if (flow < 0) return NOFLOW;
		else if (flow <= 0) return 0;
		else {
			if(isDirectKv) return 0.1 * medium.koef(temperature, concentration) * Math.pow(flow * presetting, 2.0);
			else {
				switch(type) {
				case DANFOSS_MSV_BD_TYPE:
				case DANFOSS_MSV_O_TYPE: 
				case MMA_TOV:
				case HERZ_SMART_4006:
				case SIEMENS_VPF:
					return NOSETPRESET;
				case REGUL_DANFOSS:
					return NOSETPRESET;
				default:
					return 0.1 * medium.koef(temperature, concentration) * Math.pow(flow * presetting, 2.0);
				}					
			}
		}
	}

	/**
	 * Inverse of the flow formulas: for the kv types 0.1 * koef * (flow / kv)^2, so kv 2 and flow
	 * 632.46 give back 10000. -1e9 marks a negative flow, kv not above zero, an unsupported type
	 * or a connection other than P1P2.
	 */
	double calculatePressureLoss(double flow, Medium medium, Temperature temperature, Concentration concentration) {
		if (flow < 0) return -1.e9;
		else if (flow <= 0) return 0;
		else {
			if (kv > 0) {
				switch(type) {
				case DANFOSS_ABQM_DN40_DN100:
				case DANFOSS_ABQM_DN125_DN250:
				case SCHNEIDER_SMARTX_DN40_DN250:
				case DANFOSS_ABQM_NOVOCON_DN40_DN100:
				case HERZ_HERZCON:
				case SIEMENS_VPF:
				case HERZ_F4006:
					switch(connectionType) {
					case DANFOSS_CONNECTION_TYPE_P1P2: return 0.1 * medium.koef(temperature, concentration) * na2(flow / kv);
					default: return -1.e9;
					}
				case DANFOSS_ABQM40_DN10_DN32:
				case DANFOSS_ABQM40_DN40_DN250:
				case SCHNEIDER_SMARTX_DN10_DN32:
				case COMMON_VALVE:
				case COMMON_STEP_025:
				case COMMON_STEP_05:
				case COMMON_STEP_1:
					return 0.1 * medium.koef(temperature, concentration) * na2(flow / kv);
				case DANFOSS_MSV_BD_TYPE:
					// Inverse of the power law in calculateFlow: 1e5 * koef * (flow / kv /
					// 1000)^(1 / acko).
					return 1.0e5 * medium.koef(temperature, concentration) * Math.exp(Math.log(flow / kv / 1000.0) / acko);
				default:
					return -1.e9;
				}
			}
		}
		return -1.e9;
	}

	/**
	 * The parameter dp shadows the field, so this.dp is the threshold and a bare dp1 or dpm is a
	 * field; the filter type always reports a message. The conditions are kept separately from
	 * flowMessage, so a threshold change for a type has to be made in both.
	 */
	boolean flowHasMessage(double dp) {
		if(type == REGUL_DANFOSS &&  dp < dp1) return true;
		if(type == FLOW_CON_REGULATOR_VALVE && dp < this.dp) return true;
		if(type == TA_MODULATOR && dp < this.dp) return true;
		if(type == TA_MODULATOR && dp > dpm) return true;
		if(type == MMA_TOV && dp < this.dp) return true;
		if(type == HERZ_SMART_4006 && dp < this.dp) return true;
		if((type == DANFOSS_ABQM_DN10_DN32 || type == DANFOSS_ABQM40_DN10_DN32 || type == DANFOSS_ABQM_NOVOCON_DN10_DN32 || type == SCHNEIDER_SMARTX_DN10_DN32) && dp < this.dp1) return true;
		if(type == DANFOSS_ABQM_DN40_DN100 && connectionType == DANFOSS_CONNECTION_TYPE_P1P3 && dp < dpm) return true;
		if(type == SCHNEIDER_SMARTX_DN40_DN250 && connectionType == DANFOSS_CONNECTION_TYPE_P1P3 && dp < dpm) return true;
		if((type == DANFOSS_ABQM_DN125_DN250 || type == DANFOSS_ABQM_NOVOCON_DN40_DN100) && connectionType == DANFOSS_CONNECTION_TYPE_P1P3 && dp < dpm) return true;
		if(type == OVENTROP_QTZ || type == FLOW_CON_EJUST) {
			if(dp < this.dp) return true;
			if(dp > this.dpm) return true;
		}
		if(type == HYDRONIX_FILTER) return true;
		if(type == IVAR_REGULATOR_WITHOUT_PRESET) {
			if(dp < this.dp) return true;
			if(dp > this.dp1) return true;
		}
		if(type == HERZ_HERZCON && connectionType == DANFOSS_CONNECTION_TYPE_P1P3 && dp < this.dp) return true;
		if((type == HERZ_F4006 || type == SIEMENS_VPF) && connectionType == DANFOSS_CONNECTION_TYPE_P1P3) {
			if(dp < this.dp || dp > this.dpm) return true;
		}
		return false;
	}

	/**
	 * Returns a message id, checking the lower threshold first so it wins over the upper one; -1
	 * means no message applies.
	 */
	int flowMessage(double dp) {
		if(type == REGUL_DANFOSS &&  dp < this.dp) return R.string.info_less_80;
		if(type == REGUL_DANFOSS &&  dp < dp1) return R.string.info_more_80;
		if(type == DANFOSS_ABQM_DN10_DN32 &&  dp < this.dp) return R.string.info_less_80;
		if(type == DANFOSS_ABQM_DN10_DN32 &&  dp < dp1) return R.string.info_more_80;
		if(type == DANFOSS_ABQM40_DN10_DN32 || type == DANFOSS_ABQM_NOVOCON_DN10_DN32) {
			if(dp < this.dp) return R.string.info_less_dp;
			if(dp < dp1) return R.string.info_less_dp1;
		}
		if(type == SCHNEIDER_SMARTX_DN10_DN32) {
			if(dp < this.dp) return R.string.there_is_not_enough_differential_pressure_to_regulate_flow;
			if(dp < dp1) return R.string.reduced_accuracy_in_the_flow_rate;
		}
		if(type == SCHNEIDER_SMARTX_DN40_DN250 && dp < dpm) return R.string.there_is_not_enough_differential_pressure_to_regulate_flow;
		if(type == DANFOSS_ABQM_DN40_DN100 && dp < dpm) return R.string.info_less_80;
		if(type == DANFOSS_ABQM_NOVOCON_DN40_DN100 && dp < dpm) return R.string.info_less_dpm;
		if(type == DANFOSS_ABQM_DN125_DN250 && dp < dpm) return R.string.info_less_80;
		if(type == MMA_TOV && dp < this.dp) return R.string.low_delta_p;
		if(type == HERZ_SMART_4006 && dp < this.dp) return R.string.low_delta_p;
		if(type == FLOW_CON_REGULATOR_VALVE && dp < this.dp) return R.string.low_delta_p;
		if((type == TA_MODULATOR || type == SIEMENS_VPF || type == HERZ_F4006) && (dp < this.dp || dp > dpm)) {
			if(dp < this.dp) return R.string.low_delta_p;
			if(dp > dpm) return R.string.high_delta_p;
		}
		if(type == OVENTROP_QTZ) {
			if(dp < this.dp) return R.string.low_delta_p;
			if(dp > dpm) return R.string.high_delta_p;
			return R.string.adjust_the_valve_according_to_the_manufacturer_s_documentation;
		}
		// Three grades: below this.dp, below dp1, and everything from dp1 upwards.
		if(type == HYDRONIX_FILTER) {
			if(dp < this.dp)return R.string.filter_ok;
			if(dp < dp1)return R.string.filter_check;
			else return R.string.filter_bad;	
		}
		if(type == IVAR_REGULATOR_WITHOUT_PRESET) {
			if(dp < this.dp) return R.string.low_delta_p;
			if(dp > dp1) return R.string.high_delta_p;	
		}
		if(type == HERZ_HERZCON &&  dp < this.dp) return R.string.low_delta_p;
		if(type == FLOW_CON_EJUST) {
			if(dp < this.dp)return R.string.there_is_not_enough_differential_pressure_to_regulate_flow;
			if(dp > dpm)return R.string.high_delta_p;
		}
		return -1;
	}

	/**
	 * Clamps n into the loaded range; loadValve calls it before calculateKv.
	 */
	void checkN() {
		if(n < nMin) n = nMin;
		if(n > nMax) n = nMax;
	}

	void checkNInitial() {
		if(nInitial < nMin) nInitial = nMin;
		if(nInitial > nMax) nInitial = nMax;
	}

	/**
	 * "#" becomes a double quote, "_" becomes "/", a DN space is added and ".xml" is dropped, e.g.
	 * "V_2 DN15.xml" gives "V/2 DN 15".
	 */
	String valveName() {
		return addSpaceDN(valveFileStr.replace("#", "\"").replace("_", "/")).replace(".xml", "");
	}

	/**
	 * Inserts a space only after " DN" followed by a digit from 1 to 6, so "DN15" at the start or
	 * " DN7" stays unchanged and " DN 15" is not doubled.
	 */
	String addSpaceDN(String inputStr) {
		inputStr = inputStr.replace(" DN1", " DN 1");
		inputStr = inputStr.replace(" DN2", " DN 2");
		inputStr = inputStr.replace(" DN3", " DN 3");
		inputStr = inputStr.replace(" DN4", " DN 4");
		inputStr = inputStr.replace(" DN5", " DN 5");
		return inputStr.replace(" DN6", " DN 6");
	}

	/**
	 * Returns 2 for the two types that presettingStr prints with two decimals, 1 for the listed
	 * group, and 0 for direct Kv and every other type.
	 */
	int presettingDM() {
		if(isDirectKv) return 0;
		switch(type) {
		case DANFOSS_MSV_BD_TYPE:
		case COMMON_STEP_025:
			return 2;
		case MMA_TOV: 
		case VALVE_PLUS_MES_ORF_PRESET: 
		case TA_MODULATOR: 
		case VALVE_PLUS_MES_ORF: 		
		case COMMON_VALVE: 
		case BROEN_VALVE: return 1;
		case MEASURING_ORIFICE:
		case DIRECT_KV_TYPE: return 0;
		case SCHNEIDER_SMARTX_DN10_DN32:
		case SCHNEIDER_SMARTX_DN40_DN250: 
		case SIEMENS_VPF:
		case FRESE_OPTIMA:
		case COMMON_STEP_05: 
		case FLOW_CON_EJUST: return 1;
		case FLOW_CON_REGULATOR_VALVE:
		case DANFOSS_ABQM40_DN10_DN32: 
		case DANFOSS_ABQM_NOVOCON_DN10_DN32: 
		case DANFOSS_ABQM_NOVOCON_DN40_DN100: 
		case DANFOSS_ABQM40_DN40_DN250: 
		case DANFOSS_ABQM_V2:
		case DANFOSS_ABQM_DN10_DN32: 
		case DANFOSS_ABQM_DN40_DN100: 
		case DANFOSS_ABQM_DN125_DN250: return 1;
		}
		return 0;
	}

	/**
	 * Types not listed, and any valve in direct Kv mode, report no presetting, and presettingStr
	 * then prints the no_preset text.
	 */
	boolean hasPresetting() {
		if(isDirectKv) return false;
		switch(type) {
		case COMMON_VALVE: 	
		case RANGE_1_2: 
		case BROEN_VALVE: 
		case VALVE_PLUS_MES_ORF_PRESET: 
		case COMMON_STEP_025:
		case COMMON_STEP_05:
		case COMMON_STEP_1:
		case REGUL_DANFOSS: 
		case VALVE_PLUS_MES_ORF:
		case DANFOSS_MSV_BD_TYPE: 
		case FLOW_CON_REGULATOR_VALVE:
		case DANFOSS_ABQM_V2:
		case DANFOSS_ABQM_DN10_DN32: 
		case DANFOSS_ABQM40_DN10_DN32: 
		case DANFOSS_ABQM_NOVOCON_DN10_DN32: 
		case DANFOSS_ABQM_NOVOCON_DN40_DN100: 
		case DANFOSS_ABQM40_DN40_DN250: 
		case DANFOSS_ABQM_DN40_DN100: 
		case DANFOSS_ABQM_DN125_DN250: 
		case SCHNEIDER_SMARTX_DN10_DN32:
		case SCHNEIDER_SMARTX_DN40_DN250: 
		case HERZ_SMART_4006:
		case MMA_TOV: 
		case TA_MODULATOR: 
		case SIEMENS_VPF:
		case HERZ_F4006:
		case HERZ_HERZCON:
		case FRESE_OPTIMA: 
		case FLOW_CON_EJUST:
		case OVENTROP_QTZ: return true;
		case DANFOSS_MSV_O_TYPE: return false;
		}
		return false;
	}

	/**
	 * True only for the connection-dependent types; every listed false case and every unlisted
	 * type give false.
	 */
	boolean hasConnectionType() {
		if(isDirectKv) return false;
		switch(type) {
		case DANFOSS_ABQM40_DN10_DN32:
		case DANFOSS_ABQM_DN10_DN32: 
		case DANFOSS_ABQM_NOVOCON_DN10_DN32: 
		case DANFOSS_ABQM40_DN40_DN250:
		case DANFOSS_ABQM_DN40_DN100: 
		case DANFOSS_ABQM_NOVOCON_DN40_DN100: 
		case SCHNEIDER_SMARTX_DN10_DN32:
		case SCHNEIDER_SMARTX_DN40_DN250: 
		case HERZ_HERZCON:
		case SIEMENS_VPF:
		case HERZ_F4006:
		case DANFOSS_ABQM_DN125_DN250: return true;
		case REGUL_DANFOSS:	
		case BROEN_VALVE: 	
		case RANGE_1_2:	
		case DANFOSS_ABQM_V2:	
		case VALVE_PLUS_MES_ORF_PRESET: 
		case FLOW_CON_REGULATOR_VALVE:	
		case VALVE_PLUS_MES_ORF: 	
		case SHUT_OFF_VALVE: 		
		case MEASURING_ORIFICE:		
		case COMMON_STEP_05:	
		case DIRECT_KV_TYPE:
		case COMMON_VALVE:			
		case COMMON_STEP_1:			
		case MMA_TOV:
		case FLOW_CON_EJUST:
		case DIRECT_CV:	
		case FRESE_OPTIMA:
		case OVENTROP_QTZ:
		case IVAR_REGULATOR_WITHOUT_PRESET:
		case HYDRONIX_FILTER: 
		case AFRISO_SZF:
		case HERZ_SMART_4006:		
		case TA_MODULATOR:		
		case COMMON_STEP_025:		return false;
		}
		return false;
	}

	/**
	 * This method and the three hasCalculation methods after it use the same condition: the
	 * connection-dependent types only with P1P2, plus a fixed group of kv-curve types.
	 */
	boolean hasCalculationPresetting() {
		if(isDirectKv) return false;
		switch(type) {
		case DANFOSS_ABQM_DN40_DN100: 
		case DANFOSS_ABQM_NOVOCON_DN40_DN100: 
		case DANFOSS_ABQM_DN125_DN250: 
		case HERZ_HERZCON:
		case SIEMENS_VPF:
		case HERZ_F4006:
			switch(connectionType) {
			case DANFOSS_CONNECTION_TYPE_P1P2: return true;
			default: return false;
			}
		case DANFOSS_ABQM40_DN10_DN32: 
		case DANFOSS_ABQM40_DN40_DN250: 
		case DANFOSS_MSV_BD_TYPE: 
		case COMMON_VALVE: 	
		case COMMON_STEP_025:
		case COMMON_STEP_05: 
		case COMMON_STEP_1:
			return true;
		}
		return false;
	}

	boolean hasCalculationAuthority() {
		if(isDirectKv) return false;
		switch(type) {
		case DANFOSS_ABQM_DN40_DN100: 
		case DANFOSS_ABQM_NOVOCON_DN40_DN100: 
		case DANFOSS_ABQM_DN125_DN250: 
		case HERZ_HERZCON:
		case SIEMENS_VPF:
		case HERZ_F4006:
			switch(connectionType) {
			case DANFOSS_CONNECTION_TYPE_P1P2: return true;
			default: return false;
			}
		case DANFOSS_ABQM40_DN10_DN32: 
		case DANFOSS_ABQM40_DN40_DN250: 
		case DANFOSS_MSV_BD_TYPE: 
		case COMMON_STEP_025: 
		case COMMON_VALVE: 	
		case COMMON_STEP_05: 
		case COMMON_STEP_1: 
			return true;
		}
		return false;
	}

	boolean hasCalculationPressureLoss() {
		if(isDirectKv) return false;
		switch(type) {
		case DANFOSS_ABQM_DN40_DN100: 
		case DANFOSS_ABQM_DN125_DN250:
		case DANFOSS_ABQM_NOVOCON_DN40_DN100: 
		case HERZ_HERZCON:
		case SIEMENS_VPF: 
		case HERZ_F4006:
			switch(connectionType) {
			case DANFOSS_CONNECTION_TYPE_P1P2: return true;
			default: return false;
			}
		case DANFOSS_ABQM40_DN10_DN32: 
		case DANFOSS_ABQM40_DN40_DN250: 
		case DANFOSS_MSV_BD_TYPE: 
		case COMMON_STEP_025: 
		case COMMON_VALVE: 	
		case COMMON_STEP_05: 
		case COMMON_STEP_1: 
			return true;
		}
		return false;
	}

	boolean hasCalculationAvailablePressure() {
		if(isDirectKv) return false;
		switch(type) {
		case DANFOSS_ABQM_DN40_DN100: 
		case DANFOSS_ABQM_NOVOCON_DN40_DN100: 
		case DANFOSS_ABQM_DN125_DN250: 
		case HERZ_HERZCON:
		case SIEMENS_VPF:
		case HERZ_F4006:
			switch(connectionType) {
			case DANFOSS_CONNECTION_TYPE_P1P2: return true;
			default: return false;
			}
		case DANFOSS_ABQM40_DN10_DN32: 
		case DANFOSS_ABQM40_DN40_DN250: 
		case DANFOSS_MSV_BD_TYPE: 
		case COMMON_STEP_025: 
		case COMMON_VALVE: 	
		case COMMON_STEP_05: 
		case COMMON_STEP_1: 
			return true;
		}
		return false;
	}

	/**
	 * Only the types whose kv comes from a presetting curve, and only outside direct Kv mode.
	 */
	boolean hasChartKv() {
		if(isDirectKv) return false;
		switch(type) {
		case COMMON_VALVE: 	
		case DANFOSS_MSV_BD_TYPE: 
		case COMMON_STEP_025: 
		case COMMON_STEP_05: 
		case COMMON_STEP_1: 
			return true;
		}
		return false;
	}

	public String kvcvStr() {
		return flowCoefficient == FLOW_COEFFICIENT_KV ? "Kv" : "Cv";
	}

	String presettingStr(boolean isTable) {
		// Recomputes kv and the derived fields for the current n first, so the printed values
		// match n.
		calculateKv();
		if(isDirectKv) {
			return String.format("%s=%3.1f", kvcvStr(), kvcv());
		}
		if(n <= NOSETPRESET) return "";
		String sn;
		if(hasPresetting()) {
			switch(type) {
			case RANGE_1_2:
				// Exactly 1.0 prints "Range I"; every other value prints "Range II".
				if (n == 1.0) { 
					sn = "Range I";
				} else {
					sn = "Range II";
				}
				break;
			case DANFOSS_MSV_BD_TYPE: 
			case COMMON_STEP_025: 
				sn = String.format("%1.2f", n);
				break;
			case COMMON_STEP_1:
			case OVENTROP_QTZ: 
				sn = String.format("%1.0f", n);
				break;
			case FLOW_CON_REGULATOR_VALVE: 
			case MMA_TOV: 
				// Returns early, so these types never get the table suffix.
				return String.format("%1.1f", n);
			case HERZ_SMART_4006: 
				// %% prints a literal percent sign, e.g. n 50 gives "50%".
				sn = String.format("%1.0f%%", n);
				break;
			default:
				sn = String.format("%1.1f", n);
			}
		} else {
			sn = context.getString(R.string.no_preset);
		}
		// The table form appends type-specific values; numbers are formatted with the default
		// locale, so the decimal separator can be a comma.
		if (isTable) {
			switch (type) {
			case BROEN_VALVE: sn += String.format(" %ss=%1.2f", kvcvStr(), kvcvs()); break;
			case REGUL_DANFOSS: 
			case DANFOSS_ABQM_DN10_DN32: 
			case DANFOSS_ABQM_NOVOCON_DN10_DN32: 
				// The *Str fields are printed as stored; the calculations screen sets them from the numbers.
				sn += String.format(" Qmax=%s", nominalFlowStr);
				sn += String.format(" dpm=%s", dpmStr);
				break;
			case DANFOSS_MSV_BD_TYPE: 
			case DANFOSS_MSV_O_TYPE: 
				sn += String.format(" %s=%1.2f a=%1.3f", kvcvStr(), kvcv(), acko);
				break;
			case VALVE_PLUS_MES_ORF_PRESET:
				sn += String.format(" %ss=%1.2f %smax=%1.2f", kvcvStr(), kvcvs(), kvcvStr(), kvcvMax());
				break;
			case DANFOSS_ABQM_DN40_DN100: 
			case DANFOSS_ABQM_DN125_DN250: 
			case DANFOSS_ABQM_NOVOCON_DN40_DN100: 
			case HERZ_HERZCON:
				if(connectionType == DANFOSS_CONNECTION_TYPE_P1P3) {
					sn += String.format(" dpm=%s", dpmStr);
				} else {
					sn += String.format(" Qset=%s", qSetStr);
				}
				break;
			case HERZ_SMART_4006: 
				sn += String.format(" dp=%s", dpStr); 
				break;
			case TA_MODULATOR: 
			case OVENTROP_QTZ: 
				sn += String.format(" dp=%s dpm=%s", dpStr, dpmStr);
				break;
			case FRESE_OPTIMA: 
				sn += String.format(" %s=%1.2f dp=%s", kvcvStr(), kvcv(), dpStr); 
				break;
			case DANFOSS_ABQM40_DN10_DN32: sn += String.format(" Qset=%s", qSetStr); break;
			case HYDRONIX_FILTER: 
				break;
			case SCHNEIDER_SMARTX_DN10_DN32:
				sn += String.format(" dpm=%s", dpmStr);
				sn += String.format(" Qmin=%s", minimalFlowStr);
				sn += String.format(" Qnom=%s", nominalFlowStr);
				break;
			case SCHNEIDER_SMARTX_DN40_DN250: 
				sn += String.format(" dpm=%s Qnom=%s Qset=%s", dpmStr, nominalFlowStr, qSetStr);
				break;
			case IVAR_REGULATOR_WITHOUT_PRESET: 
				sn += String.format(" Qnom=%s", nominalFlowStr);
				break;
			case HERZ_F4006:
				if(connectionType == DANFOSS_CONNECTION_TYPE_P1P3) {
					sn += String.format(" dpm=%s dpmax=%s", dpStr, dpmStr);
				} else {
					sn += String.format(" Qset=%s", qSetStr);
				}
				break;
			case SIEMENS_VPF:
				if(connectionType == DANFOSS_CONNECTION_TYPE_P1P3) {
					sn += String.format(" dpm=%s dpmax=%s", dpStr, dpmStr);
				} else {
					sn += String.format(" %ss=%1.2f", kvcvStr(), kvcvs());
				}
				break;
			case FLOW_CON_EJUST: 
				sn += String.format(" dp=%s", dpStr);
				sn += String.format(" dpm=%s", dpmStr);
				sn += String.format(" %s=%1.3f", kvcvStr(), kvcvs());
				sn += String.format(" q=%1.3f", qSet);
				break;
			default:
				// E.g. n 3.5, kv 1.234 and kvs 2.5 in Kv mode give "3.5 Kv=1.23 Kvs=2.50".
				sn += String.format(" %s=%1.2f %ss=%1.2f", kvcvStr(), kvcv(), kvcvStr(), kvcvs());
				break;
			}
		}
		return sn;
	}

	String directAssignmentStr() {
		return context.getString(R.string.direct_assignment_of) + " " + kvcvStr();
	}

	/**
	 * Direct mode shows the direct-assignment text with Kv or Cv; otherwise the description gets
	 * the connection text appended when there is any.
	 */
	String descriptionStr() {
		if(isDirectKv) return directAssignmentStr();
		String conStr = connectionStr();
		if(conStr.isEmpty()) return description;
		else return description + " " + conStr;
	}

	// Collapses repeated spaces
	String fromOldFileName(String inputStr) {
		String out = "";
		int lp = 0;
		for(int i = 0; i < inputStr.length(); i++) {
			// A space is kept only when the character before it is not a space, so "A  B" becomes
			// "A B"; at index 0 lp is also 0, so a leading space is dropped.
			if((inputStr.charAt(i) != ' ') || (inputStr.charAt(lp) != ' ' )) out += inputStr.charAt(i);
			lp = i;
		}
		return out;
	}
	// Drops the first space
	String fromOldFileName2(String inputStr) {
		String out = "";
		boolean d = false;
		for(int i = 0; i < inputStr.length(); i++) {
			// Spaces are dropped until the first one has been seen, and every later space is kept,
			// e.g. "A B C" gives "AB C".
			if((inputStr.charAt(i) != ' ') || d) out += inputStr.charAt(i);
			if(inputStr.charAt(i) == ' ') d = true;
		}
		return out;
	}

	public String initialPresettingStr(boolean isTable) {
		// presettingStr reads only n, so the initial presetting is formatted by swapping nInitial
		// into n and restoring the saved value afterwards.
		backupPresetting();
		// kv, kvs, qSet and the other derived fields are computed again for the restored n.
		n = nInitial;
		String desStr = presettingStr(isTable);
		restorePresetting();
		calculateKv();
		return desStr;
	}

	public void setFlowCoefficient(int flowCoefficient) {
		this.flowCoefficient = flowCoefficient;
	}
	
	/**
	 * kv converted for display; kvcvs and kvcvMax apply the same rule to kvs and kvMax.
	 */
	public double kvcv() {
		if(flowCoefficient == FLOW_COEFFICIENT_KV) return kv;
		else return(kv * koefKvCv);
	}

	public double kvcvs() {
		if(flowCoefficient == FLOW_COEFFICIENT_KV) return kvs;
		else return(kvs * koefKvCv);
	}
	
	public double kvcvMax() {
		if(flowCoefficient == FLOW_COEFFICIENT_KV) return kvMax;
		else return(kvMax * koefKvCv);
	}
	
	/**
	 * Converts a value entered in the current unit back to Kv; in Kv mode it is returned
	 * unchanged.
	 */
	public double kvFromkvcv(double value) {
		if(flowCoefficient == FLOW_COEFFICIENT_KV) return value;
		else return value / koefKvCv;
	}
}
