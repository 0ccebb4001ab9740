package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class BalancingAct extends Activity {

	public static final double ZMENSENIRL = 0.97;
	public static final double ZVYSENI = 0.75;
	public static final int MAX_VETVI = 60;

	// vychozi minimalni tlak pro vypocet
	public static final double MINTLAK = 3000.0;
	String fileName1;
	String fileName2;
	private static final int MESSAGE_GO_SELECT_FILE_OPEN = 100;
    private static final int IDCANCEL = 0;
    private static final int IDYES = IDCANCEL + 1;
    protected static final int IDNO = IDYES + 1;
    
    
	// navratove hodnoty VypocetRV
	public static final int RV_OK = 0;
	public static final int RV_LOWFLOW = 1;
	public static final int RV_MAXPRESSURE = 2;
	public static final int RV_MINN = 3;
	// stavy vetvi
	public static final int VSTAV_DEFAULT = 0;
	public static final int VSTAV_MINN = 1;
	public static final int VSTAV_MAXN = 2;
	public static final int VSTAV_MAXN_DECF = 6;
	// jmeno, pod kterym se uklada vyvazeny projekt
	public final static String PROJECT_BALANCED_FILENAME = "balanced.template";
	// jmeno projektu - vstupni argument
	public final static String PROJECT_FILENAME = "project_filename";

	TextView textViewProjectName;
	TextView textViewStatus;
	Button buttonBasicBalancing;
	Button buttonMiddlePowerBalancing;

	private static final int STATE_NEW = 0;
	private static final int STATE_MEASURED = 1;
	private static final int STATE_BALANCED = 2;
	private static final int STATE_NOT_BALANCED = 3;
	private static final int STATE_CHECKED = 4;
	private static final int STATE_NOT_BALANCED_BIG = 5;
	private static final int STATE_NOT_BALANCED_LOW = 6;
	private static final int STATE_LOW_MINIMAL_P = 7;
	private static final int STATE_PROPORTIONAL_MEASURED = 8;

	/**
	 * Index 0 holds the main valve and indexes 1..max hold the branches, so every per-branch array
	 * needs MAX_VETVI + 1 slots.
	 */
	double[] PStop = new double[MAX_VETVI + 1];
	double[] QInit = new double[MAX_VETVI + 1];
	double[] QZad = new double[MAX_VETVI + 1];
	double[] RS = new double[MAX_VETVI + 1];
	double[] RL = new double[MAX_VETVI + 1];
	// odpory zatezi
	double[] RZA = new double[MAX_VETVI + 1];
	double[] Prutok_Vyp = new double[MAX_VETVI + 1];

	double[] Tlak_Vyp = new double[MAX_VETVI + 1];

	double[] RVMin = new double[MAX_VETVI + 1];

	double[] RVMax = new double[MAX_VETVI + 1];

	byte[] Vetev_Stav = new byte[MAX_VETVI + 1];

	double Fnko;
	int stav;

	double KV;

	// globalni promenna celkoveho prutoku projektem
	double QSum;

	// globalni promenna minimalniho tlaku, potrebneho pro
	// pruchod projektem
	double tlak_min;
	// tlak pro spojeni projektu
	double tlak_pro_spojeni;
	// pocet vetvi
	int max;

	Valve BalanceV = null;

	Valve TempV = null;

	ProjectT650 project;

	// projekt bez hlavniho ventilu
	boolean bezSpolVent;
	int ret;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.balancing);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		textViewProjectName = findViewById(R.id.textViewProjectName);
		buttonBasicBalancing = findViewById(R.id.buttonBasicBalancing);

		buttonMiddlePowerBalancing = findViewById(R.id.buttonMiddlePowerBalancing);

		textViewStatus = findViewById(R.id.textViewStatus);

		BalanceV = new Valve(this);
		TempV = new Valve(this);
		project = new ProjectT650(BalancingAct.this);
		if (getIntent().hasExtra(BalancingAct.PROJECT_FILENAME)) {
			fileName1 = getIntent().getStringExtra(
					BalancingAct.PROJECT_FILENAME);
			project.loadProject(fileName1);
			textViewProjectName.setText(project.name);
			max = project.branchCount;
		} else
			BalancingAct.this.finish();
	}

	void Message(String message) {
		// A pressure drop is (R * Q)^2 * 0.1, so Q = sqrt(p * 10) / R. For example, R = 2 and Q =
		// 10 give a drop of 40, and sqrt(400) / 2 gives back 10.
		textViewStatus.setText(message);
	}

	// odmocnina, pro zaporne cislo 0
	double asqrt(double xn) {

		// A negative pressure gives zero flow here instead of NaN.
		if (xn < 0.0)
			return 0.0;
		else
			return Math.sqrt(xn);
	}

	// seriove spojeni dvou odporu
	double SER(double a, double b) {
		// Drops in series add, so (Ra*Q)^2 + (Rb*Q)^2 combine into one resistance sqrt(Ra^2 +
		// Rb^2). For example, 3 and 4 give 5.
		return asqrt(a * a + b * b);
	}

	// obracene SER
	double SERMINUS(double a, double b) {
		// -1 is a sentinel for "b alone exceeds a", and callers replace it with 0.
		if (a < b)
			return -1.0;

		return asqrt(a * a - b * b);
	}

	// paralelni spojeni dvou odporu
	double PAR(double a, double b) {
		// Flows in parallel add, and at one pressure each flow is proportional to 1/R.
		return 1.0 / (1.0 / a + 1.0 / b);
	}

	// vypocet tlaku a prutoku z relativnich odporu
	void VypocetQ() {
		int x;
		double Rtemp, tdef_min = 0.0;

		// A near-infinite load past the last branch makes PAR return the last branch's own
		// resistance.
		RZA[max] = 1.0E30;

		// This backward pass leaves in RZA[x - 1] the equivalent resistance seen downstream of
		// node x - 1.
		for (x = max; x > 0; x--) {
			Rtemp = SER(project.branches[x].rv, RL[x]);

			if (x == max)
				tdef_min = SER(RS[x], Rtemp);

			Rtemp = PAR(Rtemp, RZA[x]);
			RZA[x - 1] = SER(RS[x], Rtemp);
		}

		// RS is kept at least 1% of the downstream resistance, so a zero segment cannot vanish
		// from the network.
		if (RS[max] < tdef_min * 0.01)
			RS[max] = tdef_min * 0.01;

		for (x = max - 1; x > 0; x--) {
			if (RS[x] < RZA[x] * 0.01)
				RS[x] = RZA[x] * 0.01;
		}

		Rtemp = asqrt(project.inputPressure * 10.0)
				/ SER(RZA[0], project.branches[0].rv);
		Tlak_Vyp[0] = project.inputPressure - square(Rtemp * project.branches[0].rv)
				* 0.1;

		for (x = 1; x <= max; x++) {
			Rtemp = asqrt(Tlak_Vyp[x - 1] * 10.0) / RZA[x - 1];
			Tlak_Vyp[x] = Tlak_Vyp[x - 1] - square(Rtemp * RS[x]) * 0.1;

			Prutok_Vyp[x] = asqrt(Tlak_Vyp[x] * 10.0)
					/ SER(project.branches[x].rv, RL[x]);
		}
	}

	// mirna korekce relativnich odporu RL
	void OpravaRp() {
		int x;
		double opravnyKoef;
		for (x = max; x > 0; x--) {
			// This moves RL only 40% of the way toward the measured flow ratio. For example, flow
			// 12 against QInit 10 gives a factor of 1.08.
			opravnyKoef = .6 + (Prutok_Vyp[x] / QInit[x]) * .4;
			RL[x] = SERMINUS(SER(RL[x], project.branches[x].rv) * opravnyKoef,
					project.branches[x].rv);

			if (RL[x] == -1.0)
				RL[x] = 0.0;
		}
	}

	// korekce relativnich odporu RS podle pomeru prutoku
	void OpravaRs() {
		int x;

		double QSum1 = 0, QSum2 = 0;
		double opravnyKoef;

		for (x = max; x > 0; x--) {
			QSum1 += Prutok_Vyp[x];
			QSum2 += QInit[x];

			opravnyKoef = QSum1 / QSum2;

			// Ratios just off 1.0 are pushed to at least a 5% step, while exactly 1.0 leaves RS
			// unchanged.
			if (opravnyKoef < 1.05 && opravnyKoef > 1.0)
				opravnyKoef = 1.05;

			if (opravnyKoef > 0.95 && opravnyKoef < 1.0)
				opravnyKoef = 0.95;

			RS[x] *= opravnyKoef;
		}
	}

	// vypocet relativniho odporu hlavniho ventilu (rv0)
	void VypocetRV0() {
		project.branches[0].rv = asqrt((project.inputPressure - Tlak_Vyp[0]) * 10.0)
				/ QSum;

		if (project.branches[0].rv > RVMax[0]) {
			project.branches[0].rv = RVMax[0];
			project.state = STATE_NOT_BALANCED;
		}

		if (project.branches[0].rv < RVMin[0]) {
			project.branches[0].rv = RVMin[0];
			project.state = STATE_NOT_BALANCED;
		}
	}

	// vypocet relativniho odporu ventilu vetve tak, aby odpovidal
	// pozadovanemu QZad
	// return 1 - vypocteny odpor je mensi, nez minimalni, nebo je na vetvi
	// nizky tlak
	// return 2 - vypocteny tlak prekrocil vstupni tlak projektu
	// return 3 - ventil vetve je na mezi RVMax
	int VypocetRV(int poradi) {
		double Rtemp1;
		// posledni vetev - tlak se urci z minimalniho tlaku
		if (poradi == max) {
			// The last branch sets the pressure level: tlak_min plus the drop across its RL at the
			// requested flow.
			Tlak_Vyp[max] = tlak_min + square(RL[max] * QZad[max]) * 0.1;
			// A 1% tolerance over the input pressure is allowed.
			if (Tlak_Vyp[max] > project.inputPressure * 1.01)
				return RV_MAXPRESSURE;
		}

		if (Vetev_Stav[poradi] == VSTAV_DEFAULT
				|| Vetev_Stav[poradi] == VSTAV_MAXN_DECF) {
			Rtemp1 = asqrt(Tlak_Vyp[poradi] * 10.0) / QZad[poradi];
			Rtemp1 = SERMINUS(Rtemp1, RL[poradi]);

			if (Rtemp1 < RVMin[poradi]) {
				return RV_LOWFLOW;
			} else if (Rtemp1 > RVMax[poradi]) {
				// odpor je omezen na RVMax, prutok se spocita z nej
				project.branches[poradi].rv = RVMax[poradi];
				Vetev_Stav[poradi] = VSTAV_MINN;
				Rtemp1 = SER(project.branches[poradi].rv, RL[poradi]);
				Prutok_Vyp[poradi] = asqrt(Tlak_Vyp[poradi] * 10.0) / Rtemp1;
			} else {
				project.branches[poradi].rv = Rtemp1;
				Prutok_Vyp[poradi] = QZad[poradi];
			}
		} else if ((Vetev_Stav[poradi] == VSTAV_MINN)
				|| (Vetev_Stav[poradi] == VSTAV_MAXN)) {
			Rtemp1 = SER(project.branches[poradi].rv, RL[poradi]);
			Prutok_Vyp[poradi] = asqrt(Tlak_Vyp[poradi] * 10.0) / Rtemp1;
		}

		// QSum accumulates flow from max downward, so the caller must reset it and visit branches
		// from max down to poradi.
		QSum += Prutok_Vyp[poradi];

		// The upstream node pressure adds the drop of the whole downstream flow across RS.
		Tlak_Vyp[poradi - 1] = Tlak_Vyp[poradi] + square(QSum * RS[poradi]) * 0.1;

		if (Tlak_Vyp[poradi - 1] > project.inputPressure * 1.01)
			return RV_MAXPRESSURE;

		if (Vetev_Stav[poradi] == VSTAV_MINN)
			return RV_MINN;
		else if (Vetev_Stav[poradi] == VSTAV_DEFAULT
				&& (project.branches[poradi].rv * QZad[poradi] < asqrt(MINTLAK * 10.0)))
			return RV_LOWFLOW;
		else
			return RV_OK;
	}

	// vypocet prednastaveni ventilu BalanceV pro pozadovane Kv
	// return false, pokud pozadovane Kv lezi mimo rozsah ventilu
	// return true, pokud vypocet probehl
	boolean VypocetNzKv(double Kv_zadane) {
		double Kvn, deltaKvn;
		int x;
		// v pripade, ze i nastaveni plneho otevreni dava mensi KV, nez
		// pozadovane
		BalanceV.n = BalanceV.nMax;
		BalanceV.calculateKv();
		if (BalanceV.kv + .00001 < Kv_zadane)
			return false;

		// v pripade, ze i nastaveni plneho utazeni da vetsi KV, nez pozadovane
		BalanceV.n = BalanceV.nMin;
		BalanceV.calculateKv();
		if (BalanceV.kv - .00001 > Kv_zadane)
			return false;

		Kvn = 0;
		// The search covers presettings in [0, 128). After 21 halvings the last step is 128 /
		// 2^21, about 6e-5. It assumes kv grows with n and keeps the largest n whose kv stays
		// below the target.
		deltaKvn = 128.0;

		// hledani prednastaveni pulenim intervalu
		for (x = 0; x < 21; x++) {
			deltaKvn /= 2.0;
			Kvn += deltaKvn;
			if (Kvn > BalanceV.nMax)
				Kvn -= deltaKvn;
			else if (Kvn < BalanceV.nMin)
				return true;
			else {
				BalanceV.n = Kvn;
				BalanceV.calculateKv();
				if (!(BalanceV.kv < Kv_zadane))
					Kvn -= deltaKvn;
			}
		}

		return true;
	}

	// pouziti za VypocetRV
	// nastaveni predvolby ventilu
	// return pocet vetvi, pro ktere nelze prednastaveni vypocitat
	int VypocetPredn() {
		int count = 0;
		int x;
		int qq = bezSpolVent ? 1 : 0;
		// Without a main valve, index 0 gets no presetting.
		for (x = qq; x <= max; x++) {
			BalanceV.manufacturerStr = project.branches[x].manufacturer;
			BalanceV.valveFileStr = project.branches[x].valveFile;
			BalanceV.loadValve();

			// A non-positive rv is raised to 1e-5 so that 1 / rv stays finite.
			if (project.branches[x].rv <= 0.0)
				project.branches[x].rv = 0.00001;

			if (VypocetNzKv(1.0 / project.branches[x].rv))
				project.branches[x].state = STATE_BALANCED;
			else {
				project.branches[x].state = STATE_NOT_BALANCED;
				count++;
			}
			// The presetting is stored even when the Kv is out of range.
			project.branches[x].presetting = BalanceV.n;
		}

		return count;
	}

	// plne otevreni vetve
	// (s nejvetsim QZad)
	void PlneOtevreniVetve() {
		// This local max shadows the branch count, which is read as BalancingAct.this.max.
		double max;
		int y, keyBranch;

		max = 0.0;
		keyBranch = 255;

		for (y = BalancingAct.this.max; y > 0; y--) {
			if (QZad[y] > max) {
				max = QZad[y];
				keyBranch = y;
			}
		}

		if (Vetev_Stav[keyBranch] == VSTAV_MAXN_DECF)
			return;

		// The first escalation opens the branch with the largest request fully. Later, an
		// overshoot freezes it as MAXN_DECF; otherwise its request drops 5% per call.
		if (Vetev_Stav[keyBranch] == VSTAV_DEFAULT) {
			project.branches[keyBranch].rv = RVMin[keyBranch];
			Vetev_Stav[keyBranch] = VSTAV_MAXN;
		} else if (Vetev_Stav[keyBranch] == VSTAV_MAXN) {
			if (QZad[keyBranch] < Prutok_Vyp[keyBranch]) {
				Vetev_Stav[keyBranch] = VSTAV_MAXN_DECF;
			} else {
				QZad[keyBranch] *= 0.95;
			}
		}
	}

	// vypocet komplexniho vyvazeni projektu
	int KompletniVypocet(String projectName) {
		bezSpolVent = !project.useMainValve;
		// Binding loads each project in turn into project, so its own branch count is taken here.
		max = project.branchCount;

		ChangeBar(10);

		// vychozi prednastaveni a relativni odpory ventilu
		project.branches[0].presetting = project.branches[0].initialPresetting;
		BalanceV.manufacturerStr = project.branches[0].manufacturer;
		BalanceV.valveFileStr = project.branches[0].valveFile;
		BalanceV.loadValve();
		project.branches[0].vypocetRVN(BalanceV, false, project.useMainValve);

		for (int i = 1; i <= max; i++) {
			QInit[i] = project.branches[i].initialFlow;
			PStop[i] = project.branches[i].closedPressure;
			QZad[i] = project.branches[i].requestFlow;

			project.branches[i].presetting = project.branches[i].initialPresetting;

			BalanceV.manufacturerStr = project.branches[i].manufacturer;
			BalanceV.valveFileStr = project.branches[i].valveFile;
			BalanceV.loadValve();
			project.branches[i].vypocetRVN(BalanceV, false, project.useMainValve);
		}

		ChangeBar(20);

		// vypocet RVMax a RVMin
		VypocetRVMaxaRVmin();

		ChangeBar(30);

		// vypocet RS, RL
		VypocetRsaRl();

		ChangeBar(40);

		// aktualni vypocet Q
		VypocetQ();

		ChangeBar(50);
		// zmenseni celkoveho odporu vetve o ZMENSENIRL
		double Rtemp1, Rpspoc;
		// Each branch's total resistance is cut by 3% by scaling its square by 0.97^2. For
		// example, rv 3 and RL 4 (total 5) give RL = sqrt(23.52 - 9) ≈ 3.81. If rv alone exceeds
		// the target, RL becomes 1% of the old total.
		for (int i = max; i > 0; i--) {
			Rtemp1 = square(project.branches[i].rv) + square(RL[i]);
			Rpspoc = Rtemp1 * ZMENSENIRL * ZMENSENIRL;

			RL[i] = asqrt(Rpspoc - square(project.branches[i].rv));

			if (RL[i] == 0.0)
				RL[i] = asqrt(Rtemp1) * 0.01; // %
		}

		ChangeBar(60);
		// inicializace stavovych vektoru

		for (int i = 0; i <= max; i++) {
			Vetev_Stav[i] = VSTAV_DEFAULT;
			Tlak_Vyp[i] = 0.0;
			Prutok_Vyp[i] = 0;
		}

		ChangeBar(70);

		// provedeni algoritmu
		tlak_min = MINTLAK;
		int n_reset = 0;
		int VypocetRVret;
		boolean resetLoop = true;
		// Every restart raises tlak_min by 2% or resets it. The run stops after 10000 passes.
		while (resetLoop) {
			n_reset++;
			QSum = 0;
			// pruchod vetvemi skoncil u prvni vetve nebo na limitu iteraci
			boolean finished = false;
			for (int i = max; i > 0; i--) {
				if (n_reset > 9999) {
					finished = true;
					break;
				}

				VypocetRVret = VypocetRV(i);
				// Too little pressure at some branch restarts the pass with a 2% higher tlak_min.
				if (VypocetRVret == RV_LOWFLOW) {
					tlak_min *= 1.02;
					break;
				} else if (i != 1) {
					if (VypocetRVret != RV_MAXPRESSURE
							|| Vetev_Stav[i] == VSTAV_MAXN_DECF) {
						// dekrement for
					} else {
						PlneOtevreniVetve();
						if (Vetev_Stav[i] == VSTAV_MAXN_DECF) {
							// The for decrement brings i back to this branch, so it is evaluated
							// again, and its old flow leaves QSum first.
							QSum -= Prutok_Vyp[i];
							i++; // korekce dekrementu z cyklu for
						} else {
							tlak_min = MINTLAK;
							break;
						}
					}
				} else {
					// Reaching branch 1 ends the pass, whatever it returned other than LOWFLOW.
					finished = true;
					break;
				}
			}

			// jinak novy pruchod vetvemi
			if (!finished)
				continue;

			ChangeBar(80);

			// When joining projects, tlak_min rises until this project's inlet pressure reaches
			// the other project's.
			if (tlak_pro_spojeni > Tlak_Vyp[0]) {
				tlak_min *= 1.02;
				if (n_reset < 10000)
					continue;
			}

			if (!bezSpolVent) {
				// vypocet odporu hlavniho ventilu
				VypocetRV0();
				resetLoop = false;
			} else if (Tlak_Vyp[0] < project.inputPressure) {
				tlak_min *= 1.02;
				if (n_reset > 9999)
					resetLoop = false;
			} else
				resetLoop = false;
		}

		// vypocet prednastaveni jednotlivych vetvi
		ChangeBar(90);
		// hodnota je kladna, pokud je alespon u jedne VypocetNzKv vysla chyba
		int notBalanced = VypocetPredn();

		if (notBalanced == 0)
			project.state = STATE_BALANCED;
		else
			project.state = STATE_NOT_BALANCED;

		ChangeBar(100);

		if (n_reset > 9999) {
			project.state = STATE_NOT_BALANCED;
			Message(getString(R.string.balancing_project)
					+ ":\n - " + projectName + "\n"
					+ getString(R.string.error_max_iteration));
		} else
			Message(getString(R.string.balancing_project)
					+ ":\n - " + projectName + "\n" + getString(R.string.done) + ".\n" + getString(R.string.count_of_balanced_branches) + ":\n"
							+ Integer.toString(project.branchCount - notBalanced) + " / "
							+ Integer.toString(project.branchCount));

		// The result is always 0, and the outcome is left in project.state.
		return 0;
	}

	// rychle vyvazeni

	public void cmBasicBalancing(View v) {
		EnableBtn(false);
		KompletniVypocet(project.name);
		project.saveProject(PROJECT_BALANCED_FILENAME);
		EnableBtn(true);
	}

	void EnableBtn(boolean enabled) {
		buttonBasicBalancing.setEnabled(enabled);
		buttonMiddlePowerBalancing.setEnabled(enabled);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MESSAGE_GO_SELECT_FILE_OPEN) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					fileName2 = data.getStringExtra("file_name");
					cmMiddlePowerBalancing2();
				}
			}
		}
	}

	public void cmMiddlePowerBalancing(View v) {
		Intent fileDialogAct = new Intent(getBaseContext(), FileDialogAct.class);
		fileDialogAct.putExtra("default_path",
				project.defaultPath());
		fileDialogAct.putExtra("caption",
				getString(R.string.open_second_project));
		fileDialogAct.putExtra("filter", "*.proj");
		startActivityForResult(fileDialogAct, MESSAGE_GO_SELECT_FILE_OPEN);
	}

	// 
	// kompletni spojeni projektu
	// 
	// -------------- spojovani projektu -----------------------------
	public void cmMiddlePowerBalancing2() {
		double tpom1, tpom2;

		if (fileName1.equals(fileName2)) {
			Message(getString(R.string.select_two_different_projects));
			return;
		}

		EnableBtn(false);

		// The pressure must be zero so that each project is first balanced on its own.
		tlak_pro_spojeni = 0.0;

		String projectName = project.name;
		KompletniVypocet(projectName);
		tpom1 = Tlak_Vyp[0];
		// The single project object is reused, so each result is saved before the next load.
		project.saveProject(fileName1);
		project.loadProject(fileName2);
		tlak_pro_spojeni = 0.0;

		String projectName2 = project.name;
		KompletniVypocet(projectName2);

		tpom2 = Tlak_Vyp[0];
		project.saveProject(fileName2);

		// projekt s nizsim tlakem se prepocita na tlak druheho projektu
		if (tpom1 < tpom2) {
			project.loadProject(fileName1);
			tlak_pro_spojeni = tpom2;
			KompletniVypocet(projectName);
			project.saveProject(fileName1);
		} else {
			project.loadProject(fileName2);
			tlak_pro_spojeni = tpom1;
			KompletniVypocet(projectName2);
			project.saveProject(fileName2);
		}

		Message(getString(R.string.binding_projects)
				+ ":\n - " + projectName + "\n - " + projectName2 + "\n" + getString(R.string.done) + ".");
		EnableBtn(true);
	}
	
    void ChangeBar( int progress )
    {
	}


	void VypocetRVMaxaRVmin() {
		Valve v = TempV;
		
		for (int i = 0; i <= max; i++) {
			v.manufacturerStr = project.branches[i].manufacturer;
			v.valveFileStr = project.branches[i].valveFile;
			v.loadValve();

			v.n = v.nMax;
			v.calculateKv();
			// For TEST_DANFOSS, Kv falls as n rises, so the roles of nMin and nMax swap. Resistance
			// is 1 / kv.
			if (v.type == Valve.TEST_DANFOSS)
				RVMax[i] = 1.0 / v.kv;
			else
				RVMin[i] = 1.0 / v.kv;

			v.n = v.nMin;
			v.calculateKv();
			if (v.type == Valve.TEST_DANFOSS)
				RVMin[i] = 1.0 / v.kv;
			else
				RVMax[i] = 1.0 / v.kv;
		}
	}

	void VypocetRsaRl() {
		double Rpspoc, opravnyKoef, Rtemp1, Rtemp2;
		Rpspoc = 0.0;
				
		for (int i = 1; i <= max; i++)
			Rpspoc += QInit[i];

		// For each branch i, 75% of its flow is spread over the others while it is closed. For
		// example, a total of 10 with QInit[i] = 2 scales the others by 1.1875, giving 9.5 =
		// Rtemp2. Prutok_Vyp serves as scratch for the cumulative downstream flows.
		for (int i = 1; i <= max; i++) {
			opravnyKoef = QInit[i];
			Rtemp1 = Rpspoc - opravnyKoef;
			opravnyKoef *= ZVYSENI;
			Rtemp2 = Rtemp1 + opravnyKoef;
			opravnyKoef /= Rtemp1;

			if (i == max)
				Prutok_Vyp[max] = 0.0;
			else
				Prutok_Vyp[max] = QInit[max] * (opravnyKoef + 1.0);

			for (int xi = max - 1; xi > 0; xi--) {
				if (xi == i)
					Prutok_Vyp[xi] = 0.0;
				else
					Prutok_Vyp[xi] = QInit[xi] * (opravnyKoef + 1.0);

				Prutok_Vyp[xi] += Prutok_Vyp[xi + 1];
			}

			opravnyKoef = square(project.branches[0].rv * Prutok_Vyp[1]) * 0.1;
			Rtemp1 = project.inputPressure - opravnyKoef;

			// This uses RS of the upstream branches, so i must ascend.
			if (i != 1)
				for (int xi = 1; xi < i; xi++)
					Rtemp1 -= square(RS[xi] * Prutok_Vyp[xi]) * 0.1;

			// Rtemp1 -- tlak pred vetvi i
			if (Rtemp1 <= PStop[i])
				RS[i] = 0.001;
			else
				RS[i] = asqrt((Rtemp1 - PStop[i]) * 10.0) / Rtemp2;
		}

		double tlak = project.inputPressure - square(project.branches[0].rv * Rpspoc) * 0.1;

		for (int i = 1; i <= max; i++) {
			tlak -= square(RS[i] * Rpspoc) * 0.1;
			// The pressure at the branch is capped at its closed pressure, and RL is then fitted
			// to QInit.
			if (tlak > PStop[i])
				tlak = PStop[i];

			opravnyKoef = asqrt(tlak * 10.0) / QInit[i];
			RL[i] = SERMINUS(opravnyKoef, project.branches[i].rv);

			if (RL[i] == -1.0)
				RL[i] = 0.0;
			// Rpspoc now holds the flow still passing downstream.
			Rpspoc -= QInit[i];
		}
	}
	
	static double square(double x)
	{
		return x * x;
	}

}
