/*
 * Lets the user create or open a saved project file and edit its branches, switching one screen
 * between two modes: the project list with the new-project form, and the branch list with the
 * Balance button. projectFile marks the mode: it is null while the list is shown and holds the
 * open file's name otherwise, and both onActivityResult and onBackPressed test it. Each branch
 * edit runs through three steps. branchMenu stores the branch index in the shared field branch,
 * branchAction starts a sub-activity, and onActivityResult writes the returned value into that
 * branch, saves the project and redraws the list.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved projects, a new project, and for an opened project its branches: each branch's valve,
 * initial presetting and requested flow are set, its initial flow and closed pressure measured
 * through the measure screen, and Balance opens BalancingAct.
 */
public class ProjectsAct extends Activity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the returning screens
     * apart by them, so each must stay distinct.
     */
    private static final int MESSAGE_GO_SELECT_VALVE = 100;
    private static final int MESSAGE_GO_CHANGE_PRESETTING = 101;
    private static final int MESSAGE_GO_SET_REQUESTED_FLOW = 102;
    private static final int MESSAGE_GO_MEASURE_FLOW = 103;
    private static final int MESSAGE_GO_MEASURE_PRESSURE = 104;
    private static final int MESSAGE_GO_BALANCING = 105;

    EditText editName;
    EditText editInputPressure;
    EditText editBranchCount;
    CheckBox checkBoxMainValve;
    TextView textViewCaption;
    ListView listProjects;
    ListView listBranches;
    View layoutNewProject;
    View buttonBalance;

    /**
     * project holds the opened project; balanced is loaded from the balancing result file only to
     * compare it with project and show its presettings.
     */
    ProjectT650 project = null;
    ProjectT650 balanced = null;
    /**
     * Name of the open project file, or null while the project list is shown; other methods read
     * it as the screen's mode.
     */
    String projectFile = null;
    List<String> projectFiles = new ArrayList<>();
    /**
     * Index into project.branches of the branch whose menu was last opened, 0 being the main
     * valve; onActivityResult writes its result into this branch.
     */
    int branch = 0;
    /**
     * Unit helpers and one valve reused by every row and action; the valve's fields are
     * overwritten each time a branch's valve is named or loaded.
     */
    Pressure pressure = null;
    Flow flow = null;
    Valve valve = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.projects);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        editName = findViewById(R.id.editName);
        editInputPressure = findViewById(R.id.editInputPressure);
        editBranchCount = findViewById(R.id.editBranchCount);
        checkBoxMainValve = findViewById(R.id.checkBoxMainValve);
        textViewCaption = findViewById(R.id.textViewCaption);
        listProjects = findViewById(R.id.listProjects);
        listBranches = findViewById(R.id.listBranches);
        layoutNewProject = findViewById(R.id.layoutNewProject);
        buttonBalance = findViewById(R.id.buttonBalance);
        project = new ProjectT650(this);
        balanced = new ProjectT650(this);
        pressure = new Pressure(this);
        flow = new Flow(this);
        valve = new Valve(this);
        // Applies the units chosen in Settings before any value is formatted, including the
        // caption set on the next line.
        QuickRecordAct.loadConfig(this, pressure, flow);
        ((TextView) findViewById(R.id.textViewInputPressureCaption)).setText(pressure.captionStr(getString(R.string.input_pressure)));

        // Positions match projectFiles because showProjects builds the adapter from that same
        // list.
        listProjects.setOnItemClickListener((parent, view, position, id) -> openProject(projectFiles.get(position)));
        // The list starts at the main valve only when the project uses one, so otherwise position
        // 0 maps to branch 1; e.g. without a main valve the third row is branch 3.
        listBranches.setOnItemClickListener((parent, view, position, id) -> branchMenu(project.useMainValve ? position : position + 1));
        showProjects();
    }

    void showProjects() {
        // Clearing projectFile puts the screen back into list mode, which onBackPressed and
        // onActivityResult check.
        projectFile = null;
        textViewCaption.setText(R.string.projects);
        // The file list is read again on each call, so a project saved by cmNewProject is listed
        // when the user comes back.
        projectFiles = FileDialogAct.listFiles(project.defaultPath(), "*" + ProjectT650.EXTENSION);
        listProjects.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, projectFiles));
        listProjects.setVisibility(View.VISIBLE);
        layoutNewProject.setVisibility(View.VISIBLE);
        listBranches.setVisibility(View.GONE);
        buttonBalance.setVisibility(View.GONE);
    }

    void openProject(String fileName) {
        // On a failed load the screen stays as it was and projectFile keeps its previous value.
        if (!project.loadProject(fileName)) {
            Toast.makeText(this, R.string.project_cannot_be_read, Toast.LENGTH_LONG).show();
            return;
        }
        // Set only after a successful load, so onActivityResult saves back to a file that was
        // read.
        projectFile = fileName;
        textViewCaption.setText(getString(R.string.project) + ": " + project.name + ", " + pressure.captionStr(getString(R.string.input_pressure))
                + ": " + pressure.valueStr(project.inputPressure));
        listProjects.setVisibility(View.GONE);
        layoutNewProject.setVisibility(View.GONE);
        listBranches.setVisibility(View.VISIBLE);
        buttonBalance.setVisibility(View.VISIBLE);
        showBranches();
    }

    String branchName(int i) {
        // Index 0 names the main valve; any other index gets the branch word followed by its
        // number, e.g. 2 gives the branch string plus " 2".
        return i == 0 ? getString(R.string.main_valve) : getString(R.string.branch) + " " + i;
    }

    void showBranches() {
        // The presettings of this project's latest balancing: basic balancing saves them in its own file,
        // binding in the project's file, which holds none (state 0) until the project is bound
        boolean hasResult = balanced.loadProject(BalancingAct.PROJECT_BALANCED_FILENAME) && balanced.name.equals(project.name)
                && balanced.branchCount == project.branchCount && (project.state == 0
                || balanced.file(BalancingAct.PROJECT_BALANCED_FILENAME).lastModified() > project.file(projectFile).lastModified());
        List<String> rows = new ArrayList<>();
        // Branch 0 is the main valve and is listed only when the project uses one; the loop
        // includes branchCount, so branches are indexed 1 to branchCount.
        for (int i = project.useMainValve ? 0 : 1; i <= project.branchCount; i++) {
            ProjectT650.Branch b = project.branches[i];
            // valveName reads the shared valve's valveFileStr, so it is pointed at this row's
            // valve before the name is built.
            valve.valveFileStr = b.valveFile;
            String row = branchName(i) + ": " + (b.valveFile.isEmpty() ? getString(R.string.no_valve) : b.manufacturer + " " + valve.valveName())
                    + "\n" + getString(R.string.initial_presetting) + ": " + String.format("%1.2f", b.initialPresetting);
            // The main valve row shows only valve and initial presetting; flows and closed
            // pressure belong to branches.
            if (i > 0)
                row += "\n" + getString(R.string.initial_flow) + ": " + flow.valueStr(b.initialFlow) + " " + flow.unitStr()
                        + "\n" + getString(R.string.closed_pressure) + ": " + pressure.valueStr(b.closedPressure) + " " + pressure.unitStr()
                        + "\n" + getString(R.string.requested_flow) + ": " + flow.valueStr(b.requestFlow) + " " + flow.unitStr();
            // When a matching balancing result exists, its presetting and state are shown;
            // otherwise the project's own values appear, but only once the project's state is no
            // longer 0.
            ProjectT650.Branch r = hasResult ? balanced.branches[i] : b;
            if (hasResult || project.state != 0)
                row += "\n" + getString(R.string.presetting) + ": " + String.format("%1.2f", r.presetting) + ", " + stateStr(r.state);
            rows.add(row);
        }
        listBranches.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    /**
     * Only states 2 and 3 have a text; any other state gives an empty string.
     */
    String stateStr(int state) {
        switch (state) {
            case 2: return getString(R.string.balanced);
            case 3: return getString(R.string.not_balanced);
        }
        return "";
    }

    void branchMenu(int i) {
        branch = i;
        // The main valve menu holds just the first two items, so its choices 0 and 1 lead to the
        // same actions as on a branch.
        String[] items = i == 0
                ? new String[]{getString(R.string.select_valve), getString(R.string.initial_presetting)}
                : new String[]{getString(R.string.select_valve), getString(R.string.initial_presetting), getString(R.string.requested_flow),
                getString(R.string.measure_initial_flow), getString(R.string.measure_closed_pressure)};
        // The chosen item's index goes to branchAction, which reads the branch stored just above.
        new AlertDialog.Builder(this)
                .setTitle(branchName(i))
                .setItems(items, (dialog, which) -> branchAction(which))
                .create().show();
    }

    void branchAction(int which) {
        // branch was set by branchMenu before the dialog was shown.
        ProjectT650.Branch b = project.branches[branch];
        Bundle bundle = new Bundle();
        Intent intent;
        int request;
        switch (which) {
            case 0:
                intent = new Intent(this, SelectValveAct.class);
                // valveName depends on valveFileStr, so the shared valve is pointed at this branch
                // before its name goes into the bundle.
                valve.valveFileStr = b.valveFile;
                bundle.putString("manufacturer", b.manufacturer);
                bundle.putString("valve_name", valve.valveName());
                bundle.putString("valve_file_str", b.valveFile);
                bundle.putInt("connection_type", Valve.CONNECTION_TYPE_DEFAULT);
                bundle.putString("group", "");
                request = MESSAGE_GO_SELECT_VALVE;
                break;
            case 1:
                // The presetting limits come from the valve's data, so a branch without a loadable
                // valve is refused with a toast and no screen starts.
                if (!loadBranchValve(b))
                    return;
                intent = new Intent(this, ChangePresettingAct.class);
                bundle.putDouble("presetting", b.initialPresetting);
                bundle.putDouble("min_presetting", valve.nMin);
                bundle.putDouble("max_presetting", valve.nMax);
                bundle.putString("manufacturer", b.manufacturer);
                bundle.putString("valve", valve.valveName());
                request = MESSAGE_GO_CHANGE_PRESETTING;
                break;
            case 2:
                intent = new Intent(this, SetRequestedFlowAct.class);
                bundle.putDouble("flow", b.requestFlow);
                bundle.putInt("flow_Index", flow.unitIndex);
                request = MESSAGE_GO_SET_REQUESTED_FLOW;
                break;
            // Choices 3 and 4 are the two measurements; both need the valve loaded, and 3 measures
            // flow while 4 measures closed pressure.
            default:
                if (!loadBranchValve(b))
                    return;
                boolean isFlow = which == 3;
                intent = new Intent(this, MeasureAct.class);
                bundle.putString(MeasureAct.MEASURE, isFlow ? MeasureAct.FLOW : MeasureAct.PRESSURE);
                bundle.putString(MeasureAct.CAPTION, project.name);
                bundle.putString(MeasureAct.CAPTION2, branchName(branch));
                bundle.putString(MeasureAct.BUTTON_TEXT, getString(R.string.save));
                bundle.putString(MeasureAct.MANUFACTURER, b.manufacturer);
                bundle.putString(MeasureAct.VALVE_FILE, b.valveFile);
                bundle.putDouble(MeasureAct.PRESETTING, b.initialPresetting);
                request = isFlow ? MESSAGE_GO_MEASURE_FLOW : MESSAGE_GO_MEASURE_PRESSURE;
                break;
        }
        intent.putExtras(bundle);
        // The result comes back to onActivityResult under this request code.
        startActivityForResult(intent, request);
    }

    /**
     * Points the shared valve at the branch's valve and loads it; an empty valve file gives false
     * without a load attempt, and any false tells the user to select a valve.
     */
    boolean loadBranchValve(ProjectT650.Branch b) {
        valve.manufacturerStr = b.manufacturer;
        valve.valveFileStr = b.valveFile;
        if (b.valveFile.isEmpty() || !valve.loadValve()) {
            Toast.makeText(this, R.string.select_a_valve, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving while the project list is shown are ignored.
        if (projectFile == null)
            return;
        // After balancing, the project is reloaded from its file whatever the result code, so the
        // changed state and presettings are shown.
        if (requestCode == MESSAGE_GO_BALANCING) {
            openProject(projectFile);
            return;
        }
        // A cancelled or empty result leaves the project unchanged and unsaved.
        if (resultCode != RESULT_OK || data == null)
            return;
        ProjectT650.Branch b = project.branches[branch];
        switch (requestCode) {
            case MESSAGE_GO_SELECT_VALVE:
                b.manufacturer = data.getStringExtra("manufacturer");
                b.valveFile = data.getStringExtra("valve_file_str");
                // Loads the newly chosen valve so checkN can test the existing initial presetting
                // against its limits before it is stored back.
                loadBranchValve(b);
                valve.n = b.initialPresetting;
                valve.checkN();
                b.initialPresetting = valve.n;
                break;
            case MESSAGE_GO_CHANGE_PRESETTING:
                // Each getDoubleExtra falls back to the current value, so a missing extra leaves
                // that field as it was.
                b.initialPresetting = data.getDoubleExtra("presetting", b.initialPresetting);
                break;
            case MESSAGE_GO_SET_REQUESTED_FLOW:
                b.requestFlow = data.getDoubleExtra("flow", b.requestFlow);
                break;
            case MESSAGE_GO_MEASURE_FLOW:
                b.initialFlow = data.getDoubleExtra("flow", b.initialFlow);
                break;
            case MESSAGE_GO_MEASURE_PRESSURE:
                b.closedPressure = data.getDoubleExtra("pressure", b.closedPressure);
                break;
        }
        // Every accepted result is saved at once and the list is redrawn.
        project.saveProject(projectFile);
        showBranches();
    }

    /* Tlacitko New project */
    public void cmNewProject(View view) {
        String name = editName.getText().toString().trim();
        // The name becomes the file name, so a blank name or one containing a path separator is
        // rejected.
        if (name.isEmpty() || name.contains(File.separator)) {
            Toast.makeText(this, R.string.enter_name, Toast.LENGTH_LONG).show();
            return;
        }
        int count;
        double input;
        try {
            count = Integer.parseInt(editBranchCount.getText().toString().trim());
            // A decimal comma is turned into a dot before pressure.fromStr parses it; a parse
            // failure in either field shows the same message.
            input = pressure.fromStr(editInputPressure.getText().toString().replace(',', '.'));
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.wrong_number_format, Toast.LENGTH_LONG).show();
            return;
        }
        // Accepts 1 to BalancingAct.MAX_VETVI branches inclusive.
        if (count < 1 || count > BalancingAct.MAX_VETVI) {
            Toast.makeText(this, R.string.branch_count_out_of_range, Toast.LENGTH_LONG).show();
            return;
        }
        // The new project reuses the project object: it is cleared, filled, saved, and then
        // reopened through openProject like any listed file.
        project.clear();
        project.name = name;
        project.branchCount = count;
        project.inputPressure = input;
        project.useMainValve = checkBoxMainValve.isChecked();
        String fileName = name + ProjectT650.EXTENSION;
        project.saveProject(fileName);
        openProject(fileName);
    }

    /* Tlacitko Balance */
    public void cmBalance(View view) {
        Intent intent = new Intent(this, BalancingAct.class);
        // BalancingAct gets the file name rather than the data, so it works on what was last
        // saved, and onActivityResult saves every change at once.
        intent.putExtra(BalancingAct.PROJECT_FILENAME, projectFile);
        startActivityForResult(intent, MESSAGE_GO_BALANCING);
    }

    @Override
    public void onBackPressed() {
        // Back goes from the branch list to the project list; only from the list does it close the
        // activity.
        if (projectFile != null)
            showProjects();
        else
            super.onBackPressed();
    }
}
