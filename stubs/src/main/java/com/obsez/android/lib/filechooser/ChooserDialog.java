/*
 * Stand-in for the unserved android-file-chooser library: its ChooserDialog, with only the members
 * the app calls. It lists the files under the start folder that pass the filter (folders only or files with the given
 * extensions; hidden ones only when allowed), lets the user check one, and on OK hands its path
 * and File to the chosen listener.
 */
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChooserDialog {

    /**
     * Receives the path and the File the user picked.
     */
    public interface Result {
        void onChoosePath(String path, File file);
    }

    private Context context;
    private boolean dirsOnly, allowHidden;
    private String[] extensions = {};
    private String startPath = "/";
    private int titleId, okId, cancelId;
    private Result listener;
    private AlertDialog dialog;
    private int checked = -1;

    /** The context the dialog is shown in. */
    public ChooserDialog with(Context context) {
        this.context = context;
        return this;
    }

    /** Filter: folders only, hidden entries too, and the file extensions to list (none: all). */
    public ChooserDialog withFilter(boolean dirsOnly, boolean allowHidden, String... extensions) {
        this.dirsOnly = dirsOnly;
        this.allowHidden = allowHidden;
        this.extensions = extensions;
        return this;
    }

    /** The folder the listing starts from. */
    public ChooserDialog withStartFile(String startPath) {
        this.startPath = startPath;
        return this;
    }

    /** String resources of the title, the OK button and the cancel button. */
    public ChooserDialog withResources(int titleId, int okId, int cancelId) {
        this.titleId = titleId;
        this.okId = okId;
        this.cancelId = cancelId;
        return this;
    }

    public ChooserDialog withChosenListener(Result listener) {
        this.listener = listener;
        return this;
    }

    /** Builds the dialog over the entries found now. */
    public ChooserDialog build() {
        final List<File> files = new ArrayList<>();
        collect(new File(startPath), files);
        Collections.sort(files);
        String[] names = new String[files.size()];
        for (int n = 0; n < names.length; n++) {
            names[n] = files.get(n).getPath().substring(startPath.length()).replaceFirst("^/", "");
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setSingleChoiceItems(names, -1, (d, which) -> checked = which)
                .setPositiveButton(okId, (d, which) -> {
                    if (checked >= 0 && listener != null) {
                        File file = files.get(checked);
                        listener.onChoosePath(file.getAbsolutePath(), file);
                    }
                })
                .setNegativeButton(cancelId, null)
                .create();
        return this;
    }

    public ChooserDialog show() {
        dialog.show();
        return this;
    }

    private void collect(File dir, List<File> out) {
        File[] entries = dir.listFiles();
        if (entries == null) return;
        for (File entry : entries) {
            if (entry.isHidden() && !allowHidden) continue;
            if (entry.isDirectory()) {
                if (dirsOnly) out.add(entry);
                collect(entry, out);
            } else if (!dirsOnly && matches(entry.getName())) {
                out.add(entry);
            }
        }
    }

    private boolean matches(String name) {
        if (extensions == null || extensions.length == 0) return true;
        for (String extension : extensions) {
            if (name.toLowerCase().endsWith("." + extension.toLowerCase())) return true;
        }
        return false;
    }
}
