package cz.peltetix.android.T650;

import android.content.Context;

/**
 * The T650 and what the measure screen shows of it: decodes the meter's data block and joins the
 * measured pressure and temperature with the chosen valve, medium and units into a flow.
 * <p>
 * The data block that follows the reply to command 33 (little-endian):
 * <pre>
 * 0 BLOCK_FORMAT, 1..4 differential pressure in 0.1 Pa (signed), 5..6 temperature in 0.01 °C
 * (signed), 7 status (bit 0x10: the meter's Bluetooth error), 8..9 battery in mV, 10..13 serial number, 14..15 firmware major, minor,
 * 16..49 reserved, 50..51 CRC-16 (see Fix12)
 * </pre>
 */
public class RadioT650 {
	public static final int READ_ALL_CRC = 50;
	public static final byte BLOCK_FORMAT = 0x01;
	/**
	 * Battery voltage in mV below which each battery_type (0 alkaline, 1 NiMH, 2 lithium) is low.
	 */
	static final int[] LOW_BATTERY_MV = {2200, 2300, 2600};

	public boolean deviceLoBat = false;
	public int deviceStatus = 0;
	public int deviceBatteryMv = 0;
	public long deviceSerial = 0;
	public int deviceFirmware = 0;

	private final Valve valve;
	private final Pressure pressure;
	private final Flow flow;
	private final Flow requestedFlow;
	private final Temperature temperature;
	private final Medium medium;
	private final Concentration concentration;
	private int batteryType = 0;
	private int flowCoefficient = Valve.FLOW_COEFFICIENT_KV;

	Context context;

	RadioT650(Context context) {
		this.context = context;
		valve = new Valve(context);
		pressure = new Pressure(context);
		pressure.unitIndex = Integer.parseInt(Pressure.PRESSURE_UNIT_DEFAULT);
		flow = new Flow(context);
		requestedFlow = new Flow(context);
		temperature = new Temperature(context);
		medium = new Medium(context);
		concentration = new Concentration(context);
	}

	static int int16(byte[] b, int i) {
		return (short) ((b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8);
	}

	static int int32(byte[] b, int i) {
		return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | (b[i + 3] & 0xFF) << 24;
	}

	/**
	 * Reads the data block; a block that is too short or of another format changes nothing and
	 * gives false.
	 */
	boolean decodeBuffer(byte[] b) {
		if (b == null || b.length < READ_ALL_CRC || b[0] != BLOCK_FORMAT)
			return false;
		pressure.value = int32(b, 1) / 10.0;
		temperature.value = int16(b, 5) / 100.0;
		deviceStatus = b[7] & 0xFF;
		deviceBatteryMv = int16(b, 8) & 0xFFFF;
		deviceSerial = int32(b, 10) & 0xFFFFFFFFL;
		deviceFirmware = (b[14] & 0xFF) << 8 | (b[15] & 0xFF);
		int type = (batteryType >= 0 && batteryType < LOW_BATTERY_MV.length) ? batteryType : 0;
		deviceLoBat = deviceBatteryMv < LOW_BATTERY_MV[type];
		return true;
	}

	String deviceInfoStr() {
		return String.format("T650 SN %d FW %d.%d  %s %1.2f V", deviceSerial, deviceFirmware >> 8, deviceFirmware & 0xFF,
				context.getString(R.string.battery), deviceBatteryMv / 1000.0);
	}

	void calculateFlow() {
		flow.value = valve.calculateFlow(pressure.value, medium, temperature, concentration);
	}

	// ---------------------------------------------------------------- flow
	double flowValue() {
		return flow.value;
	}

	String flowValueStr() {
		return flow.valueStr();
	}

	/**
	 * The flow, followed by its share of the requested flow when one is set, e.g. "1.200 (80 %)".
	 */
	String flowValueStrExt() {
		String s = flow.valueStr();
		if (requestedFlow.value > 0 && flow.value >= 0)
			s += String.format(" (%1.0f %%)", flow.value / requestedFlow.value * 100.0);
		return s;
	}

	String flowCaptionStr() {
		return flow.captionStr();
	}

	int flowUnit() {
		return flow.unitIndex;
	}

	void setFlowUnit(int unit) {
		flow.unitIndex = unit;
		requestedFlow.unitIndex = unit;
	}

	double requestedFlowValue() {
		return requestedFlow.value;
	}

	void setRequestedFlowValue(double value) {
		requestedFlow.value = value;
	}

	// ---------------------------------------------------------------- pressure
	double pressureValue() {
		return pressure.value;
	}

	String pressureValueStr() {
		return pressure.valueStr();
	}

	String pressureCaptionStr() {
		return pressure.captionStr();
	}

	void setPressureUnit(int unit) {
		pressure.unitIndex = unit;
	}

	// ---------------------------------------------------------------- temperature, medium
	double temperatureValue() {
		return temperature.value;
	}

	void setTemperatureValue(double value) {
		temperature.value = value;
	}

	String temperatureValueStr() {
		return temperature.valueStr();
	}

	String temperatureCaptionStr() {
		return temperature.captionStr();
	}

	int temperatureUnit() {
		return temperature.unitIndex;
	}

	void setTemperatureUnit(int unit) {
		temperature.unitIndex = unit;
	}

	int mediumIndex() {
		return medium.unitIndex;
	}

	void setMediumIndex(int index) {
		medium.unitIndex = index;
	}

	/**
	 * The medium's name, its concentration for a mixture, and the temperature.
	 */
	String mediumStr() {
		String s = medium.nameStr();
		if (medium.isMixture())
			s += " " + concentration.valueStr() + " " + concentration.unitStr();
		return s + ", " + temperature.valueStr() + " " + temperature.unitStr();
	}

	double concentrationValue() {
		return concentration.value;
	}

	void setConcentrationValue(double value) {
		concentration.value = value;
	}

	// ---------------------------------------------------------------- settings
	void setBatteryType(int type) {
		batteryType = type;
	}

	void setFlowCoefficient(int coefficient) {
		flowCoefficient = coefficient;
		valve.setFlowCoefficient(coefficient);
	}

	// ---------------------------------------------------------------- valve
	Valve getValve() {
		return valve;
	}

	boolean loadValve() {
		return valve.loadValve();
	}

	boolean setManufacturerAndValve(String manufacturer, String valveFile) {
		valve.manufacturerStr = manufacturer;
		valve.valveFileStr = valveFile;
		return valve.loadValve();
	}

	String manufacturerStr() {
		return valve.manufacturerStr;
	}

	String valveFileStr() {
		return valve.valveFileStr;
	}

	String valveName() {
		return valve.valveName();
	}

	String valveDescriptionStr() {
		return valve.descriptionStr();
	}

	String group() {
		return valve.group;
	}

	void setGroup(String group) {
		valve.group = group;
	}

	int connectionType() {
		return valve.connectionType;
	}

	void setConnectionType(int type) {
		valve.connectionType = type;
	}

	double presettingValue() {
		return valve.n;
	}

	void setPresettingValue(double n) {
		valve.n = n;
		valve.checkN();
		valve.calculateKv();
	}

	double minPresettingValue() {
		return valve.nMin;
	}

	double maxPresettingValue() {
		return valve.nMax;
	}

	int getPresettingPercent() {
		return valve.presettingToPercent();
	}

	void setPresettingPercent(int percent) {
		setPresettingValue(valve.percentToPresetting(percent));
	}

	String presettingStr() {
		return valve.presettingStr(false);
	}

	boolean valveHasPresetting() {
		return valve.hasPresetting();
	}

	boolean isDirectKv() {
		return valve.isDirectKv;
	}

	void setIsDirectKv(boolean isDirectKv) {
		valve.isDirectKv = isDirectKv;
		valve.calculateKv();
	}

	double directKv() {
		return valve.directKv;
	}

	void setDirectKv(double kv) {
		valve.directKv = kv;
		valve.calculateKv();
	}

	/**
	 * The direct Kv in the flow coefficient chosen in Settings (Kv or Cv).
	 */
	double directKvCv() {
		return flowCoefficient == Valve.FLOW_COEFFICIENT_KV ? valve.directKv : valve.directKv * Valve.koefKvCv;
	}

	void setDirectKvCv(double kvcv) {
		setDirectKv(valve.kvFromkvcv(kvcv));
	}

	String kvcvStr() {
		return valve.kvcvStr();
	}

	String directAssignmentStr() {
		return valve.directAssignmentStr();
	}

	boolean valveFlowHasMessage() {
		return valve.flowHasMessage(pressure.value);
	}

	int valveFlowMessage() {
		return valve.flowMessage(pressure.value);
	}
}
