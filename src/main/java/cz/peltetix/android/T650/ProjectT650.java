package cz.peltetix.android.T650;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A project of branches to balance: the input pressure, an optional main valve (branch 0) and
 * branches 1..branchCount, each with its valve, presettings and measured values. Saved as a plain
 * text file of key=value lines (*.proj) in defaultPath().
 */
public class ProjectT650 {
	public static final String EXTENSION = ".proj";
	public static final String FOLDER = "Projects";
	static final String FORMAT = "T650 project 1";

	public static class Branch {
		public String manufacturer = "";
		public String valveFile = "";
		public double initialPresetting = Valve.PRESETTING_DEFAULT;
		public double presetting = Valve.PRESETTING_DEFAULT;
		/** measured flow through the branch before balancing, l/h */
		public double initialFlow = 0;
		/** differential pressure measured with the branch closed, Pa */
		public double closedPressure = 0;
		/** requested flow, l/h */
		public double requestFlow = 0;
		/** relative resistance 1/kv */
		public double rv = 0;
		public int state = 0;
		final boolean isMainValve;

		Branch(boolean isMainValve) {
			this.isMainValve = isMainValve;
		}

		/**
		 * Sets rv = 1/kv of the loaded valve at the branch's initial presetting (useInitial) or its
		 * presetting. The main-valve entry of a project without a main valve has none: rv 0.
		 */
		void vypocetRVN(Valve valve, boolean useInitial, boolean useMainValve) {
			if (isMainValve && !useMainValve) {
				rv = 0;
				return;
			}
			valve.n = useInitial ? initialPresetting : presetting;
			valve.checkN();
			valve.calculateKv();
			rv = valve.kv > 0 ? 1.0 / valve.kv : 0;
		}
	}

	public String name = "";
	public int branchCount = 0;
	/** Pa */
	public double inputPressure = 0;
	public boolean useMainValve = false;
	public int state = 0;
	public Branch[] branches = newBranches();

	Context context;

	ProjectT650(Context context) {
		this.context = context;
	}

	static Branch[] newBranches() {
		Branch[] b = new Branch[BalancingAct.MAX_VETVI + 1];
		for (int i = 0; i <= BalancingAct.MAX_VETVI; i++)
			b[i] = new Branch(i == 0);
		return b;
	}

	/**
	 * Empties the project: no name, no branches.
	 */
	void clear() {
		name = "";
		branchCount = 0;
		inputPressure = 0;
		useMainValve = false;
		state = 0;
		branches = newBranches();
	}

	String defaultPath() {
		return new File(context.getFilesDir(), FOLDER).getPath();
	}

	/**
	 * A name without a folder is taken in defaultPath().
	 */
	File file(String fileName) {
		File f = new File(fileName);
		return f.getParent() == null ? new File(defaultPath(), fileName) : f;
	}

	boolean loadProject(String fileName) {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file(fileName))) {
			p.load(in);
			if (!FORMAT.equals(p.getProperty("format")))
				throw new IOException("not a project");
			String n = p.getProperty("name");
			int count = Integer.parseInt(p.getProperty("branchCount"));
			if (n == null || count < 0 || count > BalancingAct.MAX_VETVI)
				throw new IOException("damaged project");
			Branch[] b = newBranches();
			for (int i = 0; i <= count; i++) {
				String k = "branch." + i + ".";
				b[i].manufacturer = p.getProperty(k + "manufacturer", "");
				b[i].valveFile = p.getProperty(k + "valveFile", "");
				b[i].initialPresetting = Double.parseDouble(p.getProperty(k + "initialPresetting"));
				b[i].presetting = Double.parseDouble(p.getProperty(k + "presetting"));
				b[i].initialFlow = Double.parseDouble(p.getProperty(k + "initialFlow"));
				b[i].closedPressure = Double.parseDouble(p.getProperty(k + "closedPressure"));
				b[i].requestFlow = Double.parseDouble(p.getProperty(k + "requestFlow"));
				b[i].rv = Double.parseDouble(p.getProperty(k + "rv"));
				b[i].state = Integer.parseInt(p.getProperty(k + "state"));
			}
			inputPressure = Double.parseDouble(p.getProperty("inputPressure"));
			useMainValve = Boolean.parseBoolean(p.getProperty("useMainValve"));
			state = Integer.parseInt(p.getProperty("state"));
			name = n;
			branchCount = count;
			branches = b;
			return true;
		} catch (IOException | RuntimeException e) {
			clear();
			return false;
		}
	}

	boolean saveProject(String fileName) {
		Properties p = new Properties();
		p.setProperty("format", FORMAT);
		p.setProperty("name", name);
		p.setProperty("branchCount", Integer.toString(branchCount));
		p.setProperty("inputPressure", Double.toString(inputPressure));
		p.setProperty("useMainValve", Boolean.toString(useMainValve));
		p.setProperty("state", Integer.toString(state));
		for (int i = 0; i <= branchCount; i++) {
			String k = "branch." + i + ".";
			Branch b = branches[i];
			p.setProperty(k + "manufacturer", b.manufacturer);
			p.setProperty(k + "valveFile", b.valveFile);
			p.setProperty(k + "initialPresetting", Double.toString(b.initialPresetting));
			p.setProperty(k + "presetting", Double.toString(b.presetting));
			p.setProperty(k + "initialFlow", Double.toString(b.initialFlow));
			p.setProperty(k + "closedPressure", Double.toString(b.closedPressure));
			p.setProperty(k + "requestFlow", Double.toString(b.requestFlow));
			p.setProperty(k + "rv", Double.toString(b.rv));
			p.setProperty(k + "state", Integer.toString(b.state));
		}
		File f = file(fileName);
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
