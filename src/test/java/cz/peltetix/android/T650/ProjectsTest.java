/*
 * Robolectric tests that drive the project screens end to end: creating a project, editing and
 * measuring one branch, saving, basic balancing, binding two projects, and reading project files
 * back. The static helpers are shared by the tests. project() writes a ProjectT650 file,
 * balancing() opens BalancingAct on a file, started() takes the activity the caller just launched,
 * and back() hands that child's result to the caller. Every child screen goes through the same
 * order: the caller starts it, the test builds it from the captured intent, confirms it, and only
 * then passes its result back with back().
 */
package cz.peltetix.android.T650;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static cz.peltetix.android.T650.MeasureActTest.text;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.T650Meter;

@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

    /**
     * Each row of branches fills branch i+1 as {initialPresetting, initialFlow, closedPressure,
     * requestFlow}. Branch 0 always gets a DN20 valve at presetting 8, whatever mainValve says.
     * The project's branch array must have at least branches.length + 1 entries. The file is saved
     * as name + ".proj", which the tests later load by that name.
     */
    static ProjectT650 project(String name, double input, boolean mainValve, double[][] branches) {
        ProjectT650 p = new ProjectT650(RuntimeEnvironment.getApplication());
        p.name = name;
        p.inputPressure = input;
        p.useMainValve = mainValve;
        p.branchCount = branches.length;
        p.branches[0].manufacturer = "Example Valves";
        p.branches[0].valveFile = "BV DN20.xml";
        p.branches[0].initialPresetting = 8;
        String[] valves = {"BV DN15.xml", "BV DN20.xml", "BV DN15.xml"};
        for (int i = 1; i <= branches.length; i++) {
            ProjectT650.Branch b = p.branches[i];
            b.manufacturer = "Example Valves";
            // Valves cycle by (i - 1) % 3, so branches 1 to 4 get DN15, DN20, DN15 and then DN15
            // again.
            b.valveFile = valves[(i - 1) % 3];
            b.initialPresetting = branches[i - 1][0];
            b.initialFlow = branches[i - 1][1];
            b.closedPressure = branches[i - 1][2];
            b.requestFlow = branches[i - 1][3];
        }
        // The test fails here rather than later if the file could not be written.
        assertTrue(p.saveProject(name + ".proj"));
        return p;
    }

    static BalancingAct balancing(String file) {
        // BalancingAct takes the project file name from the PROJECT_FILENAME extra. setup() runs
        // it through create, start and resume, so its screen is ready to click.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BalancingAct.class).putExtra(BalancingAct.PROJECT_FILENAME, file);
        return Robolectric.buildActivity(BalancingAct.class, intent).setup().get();
    }

    /**
     * Three branches, each at presetting 5 and asking for 400, with falling initial flows and
     * closed pressures.
     */
    static final double[][] HOUSE = {{5, 600, 40000, 400}, {5, 500, 35000, 400}, {5, 400, 30000, 400}};

    static Intent started(android.app.Activity a, Class<?> type) {
        // If nothing was started, the intent is null and the next line throws, which fails the
        // test.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps a branch of the opened project and picks an action of its menu. */
    static void branchAction(ProjectsAct projects, int row, int action) {
        // The latest alert dialog is the branch menu that this click has just opened, so the
        // action index picks an item from that menu.
        shadowOf((ListView) projects.findViewById(R.id.listBranches)).performItemClick(row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    static void back(android.app.Activity caller, Intent intent, android.app.Activity screen) {
        // The child must already have set its result, for example through cmOk or the OK button,
        // or the caller receives no result data.
        shadowOf(caller).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void aNewProjectIsMadeMeasuredAndSaved() {
        T650Meter meter = MeasureActTest.meterAndPhone();
        ProjectsAct projects = Robolectric.buildActivity(ProjectsAct.class).setup().get();
        // Each row holds a name, a branch count and the toast that must follow. Counts 0 and 61
        // sit just outside the allowed range of 1 to 60.
        String[][] refused = {{"", "3", "Enter a name"}, {"House", "0", "The number of branches must be from 1 to 60"},
                {"House", "61", "The number of branches must be from 1 to 60"}, {"House", "x", "Wrong number format"}};
        for (String[] r : refused) {
            ((EditText) projects.findViewById(R.id.editName)).setText(r[0]);
            ((EditText) projects.findViewById(R.id.editInputPressure)).setText("50");
            ((EditText) projects.findViewById(R.id.editBranchCount)).setText(r[1]);
            projects.cmNewProject(null);
            assertEquals(r[2], ShadowToast.getTextOfLatestToast());
        }
        ((EditText) projects.findViewById(R.id.editBranchCount)).setText("3");
        ((CheckBox) projects.findViewById(R.id.checkBoxMainValve)).setChecked(true);
        // The name field still holds "House" from the last refused row. With the main valve
        // checked, 3 branches give 4 rows: the main valve and then branches 1 to 3.
        projects.cmNewProject(null);
        ListView branches = projects.findViewById(R.id.listBranches);
        assertEquals(4, branches.getCount());

        // Row 1 is "Branch 1", because row 0 is the main valve. Actions 0 to 4 are valve,
        // presetting, requested flow, flow measurement and pressure measurement.
        branchAction(projects, 1, 0);
        Intent intent = started(projects, SelectValveAct.class);
        SelectValveAct valve = Robolectric.buildActivity(SelectValveAct.class, intent).setup().get();
        shadowOf((ListView) valve.findViewById(R.id.listManufacturers)).performItemClick(0);
        // Manufacturer 0 and valve 1 lead to the BV DN20.xml file that is asserted after saving.
        shadowOf((ListView) valve.findViewById(R.id.listValves)).performItemClick(1);
        valve.cmOk(null);
        back(projects, intent, valve);

        branchAction(projects, 1, 1);
        intent = started(projects, ChangePresettingAct.class);
        ChangePresettingAct presetting = Robolectric.buildActivity(ChangePresettingAct.class, intent).setup().get();
        ((EditText) presetting.findViewById(R.id.editValue)).setText("4");
        presetting.cmOk(null);
        back(projects, intent, presetting);

        branchAction(projects, 1, 2);
        intent = started(projects, SetRequestedFlowAct.class);
        SetRequestedFlowAct flow = Robolectric.buildActivity(SetRequestedFlowAct.class, intent).setup().get();
        ((EditText) flow.findViewById(R.id.editValue)).setText("0.4");
        flow.cmOk(null);
        back(projects, intent, flow);

        // Action 3 measures flow while the meter reads 10000 Pa. Action 4 measures pressure at
        // 35000 Pa, which ends up as the branch's closed pressure.
        for (int action = 3; action <= 4; action++) {
            meter.pressurePa = action == 3 ? 10000 : 35000;
            branchAction(projects, 1, action);
            intent = started(projects, MeasureAct.class);
            assertEquals(action == 3 ? MeasureAct.FLOW : MeasureAct.PRESSURE, intent.getStringExtra(MeasureAct.MEASURE));
            assertEquals("House", intent.getStringExtra(MeasureAct.CAPTION));
            assertEquals("Branch 1", intent.getStringExtra(MeasureAct.CAPTION2));
            MeasureAct measure = MeasureActTest.measure(intent).get();
            measure.findViewById(R.id.buttonOk).performClick();
            back(projects, intent, measure);
        }

        ProjectT650 saved = new ProjectT650(projects);
        assertTrue(saved.loadProject("House.proj"));
        // The "50" typed into the input pressure field comes back from the file as 50000.
        assertEquals(50000, saved.inputPressure, 0.01);
        assertTrue(saved.useMainValve);
        ProjectT650.Branch b = saved.branches[1];
        assertEquals("BV DN20.xml", b.valveFile);
        assertEquals(4, b.initialPresetting, 1e-9);
        // The "0.4" entered on the requested flow screen is stored as 400.
        assertEquals(400, b.requestFlow, 1e-9);
        // kv of BV DN20 at 4 is 2.5
        assertEquals(2.5 * Math.sqrt(100000 / 0.99820), b.initialFlow, 0.5);
        assertEquals(35000, b.closedPressure, 1e-6);
        // The row label shows the valve as "BV DN 20", not as its file name.
        assertTrue(((String) branches.getItemAtPosition(1)).startsWith("Branch 1: Example Valves BV DN 20"));
    }

    @Test
    public void basicBalancingComputesEveryBranchsPresetting() {
        project("House", 50000, false, HOUSE);
        ProjectsAct projects = Robolectric.buildActivity(ProjectsAct.class).setup().get();
        // Opens the single saved project, at list position 0, so that cmBalance has a project to
        // pass on.
        shadowOf((ListView) projects.findViewById(R.id.listProjects)).performItemClick(0);
        projects.cmBalance(null);
        Intent intent = started(projects, BalancingAct.class);
        assertEquals("House.proj", intent.getStringExtra(BalancingAct.PROJECT_FILENAME));
        BalancingAct balancing = Robolectric.buildActivity(BalancingAct.class, intent).setup().get();
        balancing.findViewById(R.id.buttonBasicBalancing).performClick();
        assertEquals("Balancing project:\n - House\nDone.\nCount of balanced branches:\n3 / 3", text(balancing, R.id.textViewStatus));

        ProjectT650 result = new ProjectT650(balancing);
        // The balanced result is read from PROJECT_BALANCED_FILENAME, not from House.proj.
        assertTrue(result.loadProject(BalancingAct.PROJECT_BALANCED_FILENAME));
        Valve valve = new Valve(balancing);
        // For each branch, the valve is reloaded and kv recomputed at the chosen presetting. The
        // presetting must lie strictly between nMin and nMax, rv must be 1/kv, and state 2 marks
        // the branch as balanced.
        for (int i = 1; i <= 3; i++) {
            valve.manufacturerStr = result.branches[i].manufacturer;
            valve.valveFileStr = result.branches[i].valveFile;
            valve.loadValve();
            valve.n = result.branches[i].presetting;
            valve.calculateKv();
            assertTrue(result.branches[i].presetting > valve.nMin && result.branches[i].presetting < valve.nMax);
            assertEquals(1 / result.branches[i].rv, valve.kv, 0.01);
            assertEquals(2, result.branches[i].state);
        }
        // Even a cancelled result makes ProjectsAct refresh its rows. Without a main valve, row 0
        // is branch 1, and its presetting is shown with two decimals.
        shadowOf(projects).receiveResult(intent, android.app.Activity.RESULT_CANCELED, null);
        String row = (String) ((ListView) projects.findViewById(R.id.listBranches)).getItemAtPosition(0);
        assertTrue(row, row.endsWith(String.format("Presetting: %1.2f, balanced", result.branches[1].presetting)));

        // Too little inlet pressure: a pass stops at branch 2 and evaluates it again fully open,
        // and the total flow still counts each branch once
        project("Tight", 41857, false, new double[][]{{4, 643, 47903, 647}, {5, 380, 9151, 933}});
        // The helper starts BalancingAct directly on the file, without going through ProjectsAct.
        balancing = balancing("Tight.proj");
        balancing.cmBasicBalancing(null);
        assertEquals("Balancing project:\n - Tight\nDone.\nCount of balanced branches:\n2 / 2", text(balancing, R.id.textViewStatus));
        assertEquals(balancing.Prutok_Vyp[1] + balancing.Prutok_Vyp[2], balancing.QSum, 1e-6);
    }

    @Test
    public void bindingRebalancesTheProjectWithTheLowerPressure() {
        // A has three branches asking for 400 each. B is balanced on its own first so that its
        // presettings can serve as the baseline.
        project("A", 50000, false, HOUSE);
        // B has a branch more than A: binding balances each project with its own branch count
        project("B", 50000, false, new double[][]{{5, 600, 40000, 300}, {5, 500, 35000, 300}, {5, 400, 30000, 300}, {5, 300, 25000, 100}});
        BalancingAct b = balancing("B.proj");
        b.cmBasicBalancing(null);
        ProjectT650 alone = new ProjectT650(b);
        alone.loadProject(BalancingAct.PROJECT_BALANCED_FILENAME);

        BalancingAct balancing = balancing("A.proj");
        // Binding starts by asking for a second project through FileDialogAct, filtered to *.proj
        // files.
        balancing.findViewById(R.id.buttonMiddlePowerBalancing).performClick();
        Intent intent = started(balancing, FileDialogAct.class);
        assertEquals("*.proj", intent.getStringExtra("filter"));
        FileDialogAct dialog = Robolectric.buildActivity(FileDialogAct.class, intent).setup().get();
        assertEquals("Open the second project", text(dialog, R.id.textViewCaption));
        ListView files = dialog.findViewById(R.id.listFiles);
        // The dialog lists two files, so count + 1 equals 3.
        assertEquals(3, files.getCount() + 1);
        // Item 0 is the already opened A.proj, so the pick is refused with the "two different
        // projects" status.
        shadowOf(files).performItemClick(0);
        back(balancing, intent, dialog);
        assertEquals("Select two different projects", text(balancing, R.id.textViewStatus));

        balancing.findViewById(R.id.buttonMiddlePowerBalancing).performClick();
        intent = started(balancing, FileDialogAct.class);
        dialog = Robolectric.buildActivity(FileDialogAct.class, intent).setup().get();
        // Item 1 is B.proj, which does bind with A.
        shadowOf((ListView) dialog.findViewById(R.id.listFiles)).performItemClick(1);
        back(balancing, intent, dialog);
        assertEquals("Binding projects:\n - A\n - B\nDone.", text(balancing, R.id.textViewStatus));

        // Binding writes its result back into B.proj itself and sets the project state to 2.
        ProjectT650 bound = new ProjectT650(b);
        assertTrue(bound.loadProject("B.proj"));
        assertEquals(2, bound.state);
        // B needs the lower pressure: it is rebalanced at A's, so its branches close further
        for (int i = 1; i <= 4; i++) {
            assertTrue(bound.branches[i].presetting <= alone.branches[i].presetting);
            assertEquals(2, bound.branches[i].state);
        }
        // Branch 1 must close by more than 0.005, not merely stay equal to its baseline.
        assertTrue(bound.branches[1].presetting < alone.branches[1].presetting - 0.005);
        // B was basic-balanced before: its rows now show the bound presettings
        ProjectsAct projects = Robolectric.buildActivity(ProjectsAct.class).setup().get();
        shadowOf((ListView) projects.findViewById(R.id.listProjects)).performItemClick(1);
        for (int i = 1; i <= 4; i++) {
            String row = (String) ((ListView) projects.findViewById(R.id.listBranches)).getItemAtPosition(i - 1);
            assertTrue(row, row.endsWith(String.format("Presetting: %1.2f, balanced", bound.branches[i].presetting)));
        }
    }

    @Test
    public void aProjectFileRoundTripsAndADamagedOneIsRefused() throws Exception {
        // Branch 2 gets a presetting and a state that project() never sets, so the round trip
        // covers those fields too.
        ProjectT650 p = project("Round", 42000, true, HOUSE);
        p.branches[2].presetting = 3.25;
        p.branches[2].state = 3;
        p.saveProject("Round.proj");
        ProjectT650 q = new ProjectT650(RuntimeEnvironment.getApplication());
        // The file is loaded by full path here and by bare name below, so loadProject accepts both
        // forms.
        assertTrue(q.loadProject(new java.io.File(p.defaultPath(), "Round.proj").getPath()));
        assertEquals("Round", q.name);
        assertEquals(3, q.branchCount);
        assertEquals(42000, q.inputPressure, 0);
        assertEquals("BV DN20.xml", q.branches[0].valveFile);
        assertEquals(3.25, q.branches[2].presetting, 0);
        assertEquals(3, q.branches[2].state);
        assertEquals(400, q.branches[3].requestFlow, 0);

        java.io.File file = new java.io.File(p.defaultPath(), "Round.proj");
        String text = new String(java.nio.file.Files.readAllBytes(file.toPath()));
        // Branch 2's initialFlow line is broken to "5x". The file stores each branch field as
        // branch.N.field=value.
        java.nio.file.Files.write(file.toPath(), text.replace("branch.2.initialFlow=500.0", "branch.2.initialFlow=5x").getBytes());
        assertFalse(q.loadProject("Round.proj"));
        // A failed load leaves the project emptied: the name is "" and the branch count is 0.
        assertEquals("", q.name);
        assertEquals(0, q.branchCount);
        assertFalse(q.loadProject("Missing.proj"));
    }
}
