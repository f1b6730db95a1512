/*
 * Shows a directory picker in an AlertDialog. The dialog lists subdirectory names under a title
 * holding the current path, with OK, a back button and Cancel. chooseDirectory builds the dialog
 * once. After that, each navigation step changes m_dir and calls updateDirectory, which refills
 * the same m_subdirs list that backs m_listAdapter, so the dialog itself is never rebuilt. Tapping
 * an entry descends into it or, for the new-directory entry, asks for a name and creates the
 * folder; the back key and the back button climb to the parent. OK hands the current m_dir to the
 * ChosenDirectoryListener.
 */
package com.selbeto.downloadkeek.other;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selbeto.downloadkeek.R;
import com.selbeto.downloadkeek.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FolderChooser {

    /**
     * Scroll position saved on each list tap: the first visible row and its top offset in pixels.
     * The field is static, so it is shared by all FolderChooser instances, and only BackListener
     * restores it.
     */
    private static int index;
    private static int top;

    /**
     * Canonical path of the external storage root. Going back stops here, found by string equality
     * against m_dir, which chooseDirectory also canonicalizes.
     */
    private String m_sdcardDirectory = "";

    /**
     * Path shown in the title and returned on OK; chooseDirectory sets it and each navigation step
     * changes it.
     */
    private String m_dir = "";
    /**
     * Backing list of m_listAdapter; updateDirectory refills it in place so the adapter keeps
     * working on the same list object.
     */
    private List<String> m_subdirs = null;
    private ChosenDirectoryListener m_chosenDirectoryListener = null;
    private ArrayAdapter<String> m_listAdapter = null;
    private final Context m_context;

    //////////////////////////////////////////////////////
    // Callback interface for selected directory
    //////////////////////////////////////////////////////
    public interface ChosenDirectoryListener {
        void onChosenDir(String chosenDir);
    }

    public FolderChooser(Context context, ChosenDirectoryListener chosenDirectoryListener) {
        m_context = context;
        m_sdcardDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        m_chosenDirectoryListener = chosenDirectoryListener;

        try {
            // Canonical form makes this comparable with m_dir; on IOException the absolute path
            // from Environment is kept as it is.
            m_sdcardDirectory = new File(m_sdcardDirectory).getCanonicalPath();
        } catch (IOException ignored) {
        }

    }

    /////////////////////////////////////////////////////////////////////
    // chooseDirectory(String) - shows the dialog opened at the given
    // directory, or at the sd card directory if it does not exist
    //////////////////////////////////////////////////////////////////////
    public void chooseDirectory(String dir) {
        File dirFile = new File(dir);
        // A missing path or a plain file falls back to the storage root, so passing a file path
        // opens the picker at the sd card directory.
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            dir = m_sdcardDirectory;
        }

        // If the path cannot be canonicalized, no dialog is shown and the listener is never
        // called.
        try {
            dir = new File(dir).getCanonicalPath();
        } catch (IOException ioe) {
            return;
        }

        m_dir = dir;
        // Must be filled before create_dir_chooser runs, since the adapter is built over this
        // list.
        m_subdirs = getDirectories(dir);

        class DirectoryOnClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Create a new directory or navigate into the sub-directory
                final AlertDialog adDir = (AlertDialog) dialog;
                String Item = adDir.getListView().getAdapter().getItem(item).toString();
                // Recorded before navigating, so BackListener can restore this scroll position
                // after coming back up. A list with no visible child gives offset 0.
                index = adDir.getListView().getFirstVisiblePosition();
                View v = adDir.getListView().getChildAt(0);
                top = (v == null) ? 0 : v.getTop();
                // Matching is by displayed text, so both the top and the bottom new-directory
                // entries lead here.
                if (Item.equals(m_context.getString(R.string.new_dir))) {
                    final EditText input = new EditText(m_context);
                    input.setMaxLines(1);
                    new AlertDialog.Builder(m_context, R.style.dialogStyle).setTitle(m_context.getString(R.string.new_dir_msg)).setView(input).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String newDir = input.getText().toString();
                            // Create new directory
                            if (createSubDir(m_dir + File.separator + newDir)) {
                                // The picker moves into the new folder only after mkdir succeeds.
                                // An existing name or a failed mkdir leaves m_dir unchanged and
                                // shows the failure toast.
                                m_dir = m_dir + File.separator + newDir;
                                updateDirectory(adDir);
                            } else
                                Utils.makeText(m_context, m_context.getString(R.string.failed_new_dir), Toast.LENGTH_LONG);
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
                } else {
                    // Descends by appending the tapped name to the current path, then refreshes
                    // the list and title.
                    m_dir += File.separator + ((AlertDialog) dialog).getListView().getAdapter().getItem(item);
                    updateDirectory(adDir);
                }
            }
        }

        // Item taps go to DirectoryOnClickListener; a tap on a single-choice list does not close
        // the dialog.
        AlertDialog.Builder dialogBuilder = create_dir_chooser(m_subdirs, new DirectoryOnClickListener());

        // OK reports m_dir as it is at the moment of the press. The back button gets a null
        // listener here and its real listener only after show().
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (m_chosenDirectoryListener != null) {
                    m_chosenDirectoryListener.onChosenDir(m_dir);
                }
            }
        }).setNeutralButton(m_context.getString(R.string.to_back), null).setNegativeButton(android.R.string.cancel, null);
        final AlertDialog dirsDialog = dialogBuilder.create();

        // Back key goes up one directory, or closes the dialog at the sd card directory or at the
        // root of the file system
        dirsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is acted on, so one press moves up one level rather than two
                // (down and up). Returning true consumes the key.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (m_dir.equals(m_sdcardDirectory) || new File(m_dir).getParent() == null)
                        dialog.dismiss();
                    else {
                        // Moves up one level, e.g. /storage/emulated/0/Movies becomes
                        // /storage/emulated/0, then refreshes the list.
                        m_dir = new File(m_dir).getParent();
                        updateDirectory((AlertDialog) dialog);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Show directory chooser dialog
        dirsDialog.show();
        // Buttons exist only after show(). Replacing the button's own click listener bypasses the
        // dialog's automatic dismiss, so going back keeps the dialog open.
        Button btnBack = dirsDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        btnBack.setOnClickListener(new BackListener(dirsDialog));
    }

    private boolean createSubDir(String newDir) {
        File newDirFile = new File(newDir);
        // False when the name already exists or mkdir fails. For example, an empty name yields a
        // path ending in a separator, which File reduces to the current directory; that exists, so
        // the result is false.
        return !newDirFile.exists() && newDirFile.mkdir();
    }

    private List<String> getDirectories(String dir) {
        List<String> dirs = new ArrayList<>();
        // The new-directory entry always comes first, so even an unreadable folder offers it.
        dirs.add(m_context.getString(R.string.new_dir));
        try {
            File dirFile = new File(dir);
            if (!dirFile.exists() || !dirFile.isDirectory())
                return dirs;

            // Plain files are skipped, and names keep the order listFiles returns, without
            // sorting. If listFiles returns null, the exception is caught and the list built so
            // far is returned.
            for (File file : dirFile.listFiles()) {
                if (file.isDirectory()) {
                    dirs.add(file.getName());
                }
            }
            // Long lists also get the "new directory" entry at the bottom
            if (dirs.size() > 5)
                dirs.add(m_context.getString(R.string.new_dir));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dirs;
    }

    private AlertDialog.Builder create_dir_chooser(List<String> listItems, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(m_context, R.style.dialogStyle);
        dialogBuilder.setTitle(m_dir);
        m_listAdapter = createListAdapter(listItems);
        // -1 means no row starts checked. The adapter is kept in m_listAdapter so updateDirectory
        // can notify it.
        dialogBuilder.setSingleChoiceItems(m_listAdapter, -1, onClickListener);
        // Back does not cancel the dialog; the key listener set in chooseDirectory decides what
        // back does.
        dialogBuilder.setCancelable(false);
        return dialogBuilder;
    }

    private void updateDirectory(Dialog dialog) {
        // Needs chooseDirectory to have run first, since m_subdirs and m_listAdapter are null
        // until then.
        m_subdirs.clear();
        m_subdirs.addAll(getDirectories(m_dir));
        m_listAdapter.notifyDataSetChanged();

        dialog.setTitle(m_dir);
    }

    private ArrayAdapter<String> createListAdapter(List<String> items) {
        // Each name goes into the text1 view of the app's dialog_list row layout. The adapter
        // works on the given list, which updateDirectory relies on when it refills m_subdirs.
        return new ArrayAdapter<String>(m_context, R.layout.dialog_list, android.R.id.text1, items);
    }

    private class BackListener implements View.OnClickListener {
        private Dialog dialog;

        BackListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // Closes at the sd card directory or at the root, which has no parent to go up to
            if (m_dir.equals(m_sdcardDirectory) || new File(m_dir).getParent() == null)
                dialog.dismiss();
            else {
                m_dir = new File(m_dir).getParent();
                updateDirectory(dialog);
                final AlertDialog adDir = (AlertDialog) dialog;
                // Posting waits until the list has been refreshed, then scrolls back to the row
                // and offset saved at the last tap.
                adDir.getListView().post(new Runnable() {
                    public void run() {
                        adDir.getListView().setSelectionFromTop(index, top);
                    }
                });
            }
        }
    }
}
