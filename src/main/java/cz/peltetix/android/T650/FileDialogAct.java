/*
 * Shows the files of a folder passed in the intent and returns the name of the one tapped.
 * onCreate reads caption, default_path and filter, builds the list with listFiles, and shows an
 * empty-view text when nothing matches.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the files of default_path that match filter ("*.proj") under caption; a tap returns the
 * file's name under file_name. Back returns nothing.
 */
public class FileDialogAct extends Activity {
    List<String> files = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((TextView) findViewById(R.id.textViewCaption)).setText(getIntent().getStringExtra("caption"));
        files = listFiles(getIntent().getStringExtra("default_path"), getIntent().getStringExtra("filter"));
        ListView listFiles = findViewById(R.id.listFiles);
        listFiles.setEmptyView(findViewById(R.id.textViewEmpty));
        // The adapter shows the files list itself, so a tapped position indexes the same list that
        // the click listener reads.
        listFiles.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, files));
        listFiles.setOnItemClickListener((parent, view, position, id) -> {
            Intent result = new Intent();
            result.putExtra("file_name", files.get(position));
            setResult(RESULT_OK, result);
            finish();
        });
    }

    /**
     * The names in path that match filter, a name with '*' for any text, sorted.
     */
    static List<String> listFiles(String path, String filter) {
        List<String> names = new ArrayList<>();
        // A null path, or a folder that cannot be listed, gives an empty list.
        String[] all = path == null ? null : new File(path).list();
        if (all == null)
            return names;
        // The filter is quoted literally and each '*' becomes .*, so "*.proj" turns into
        // \Q\E.*\Q.proj\E. That matches any name ending in .proj, with the dot taken literally;
        // with no filter, every name matches.
        String regex = filter == null ? ".*" : ("\\Q" + filter + "\\E").replace("*", "\\E.*\\Q");
        // Folders whose names match are left out by the isFile check.
        for (String n : all)
            if (n.matches(regex) && new File(path, n).isFile())
                names.add(n);
        // The list is sorted in String order, so upper-case names come before lower-case ones.
        Collections.sort(names);
        return names;
    }
}
