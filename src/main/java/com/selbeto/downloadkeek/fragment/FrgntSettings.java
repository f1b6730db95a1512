/*
 * Shows and edits the download folder settings: one folder per file type or a single folder for
 * everything, plus a notification checkbox. onCreateView binds the views and wires the folder
 * pickers and the restore button. onStart makes sure the shared MainActivity.prefs exists, then
 * calls getDefault to fill the views from it, and then InstanceSave to attach the listeners that
 * write edits back. Because the checkbox and radio listeners are attached only after the first
 * load, the values loaded on the first start are not written back as changes. Every step catches
 * its own exceptions and reports them to FirebaseCrash, so a failure leaves the screen partly
 * filled rather than crashing it.
 */
package com.selbeto.downloadkeek.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.selbeto.downloadkeek.R;
import com.selbeto.downloadkeek.free.FirebaseAnalyticsGoogle;
import com.selbeto.downloadkeek.free.GoogleAds;
import com.selbeto.downloadkeek.free.PopupPlus;
import com.selbeto.downloadkeek.other.FolderChooser;
import com.selbeto.downloadkeek.utils.Utils;
import com.selbeto.downloadkeek.utils.UtilsFolder;
import com.selbeto.downloadkeek.utils.UtilsSettings;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;

public class FrgntSettings extends Fragment {

    /**
     * Values stored under the "radio_dir" int preference: GROUP_All shows the single-folder row,
     * and GROUP_TYPE shows the per-type rows. GROUP_TYPE is also the default when the key is
     * missing.
     */
    public static final int GROUP_All = 0;
    public static final int GROUP_TYPE = 1;

    private static final String TAG = "SETTINGS";

    /**
     * Captured in onCreateView and used later as the Context for prefs, toasts, the folder chooser
     * and the ads. Later callbacks rely on it staying set after that.
     */
    private Activity mActivity;

    private RadioGroup radioGroupDir;

    private CheckBox chkVisibility;
    private CheckBox chkSize;

    private EditText edtGeneralAll;
    private EditText edtGeneralType;
    private EditText edtAudio;
    private EditText edtVideo;
    private EditText edtImage;
    private EditText edtText;
    private EditText edtApp;

    private LinearLayout linGeneralAll;
    private LinearLayout linGeneralType;
    private LinearLayout linAudio;
    private LinearLayout linVideo;
    private LinearLayout linImage;
    private LinearLayout linText;
    private LinearLayout linApp;

    /**
     * Both stay null if their construction in onCreateView throws. Every later use is wrapped in a
     * try that ignores the failure, so analytics and ads simply do nothing.
     */
    private FirebaseAnalyticsGoogle mFirebaseAnalytics;
    private GoogleAds mGoogleAds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the Fragment framework adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.main_settings, container, false);

        mActivity = getActivity();

        radioGroupDir = (RadioGroup) view.findViewById(R.id.radio_group_dir);
        chkVisibility = (CheckBox) view.findViewById(R.id.chk_visibility);
        chkSize = (CheckBox) view.findViewById(R.id.chk_size);

        linGeneralAll = (LinearLayout) view.findViewById(R.id.lin_dir_general_1);
        linAudio = (LinearLayout) view.findViewById(R.id.lin_dir_audio);
        linVideo = (LinearLayout) view.findViewById(R.id.lin_dir_video);
        linImage = (LinearLayout) view.findViewById(R.id.lin_dir_image);
        linText = (LinearLayout) view.findViewById(R.id.lin_dir_text);
        linApp = (LinearLayout) view.findViewById(R.id.lin_dir_app);
        linGeneralType = (LinearLayout) view.findViewById(R.id.lin_dir_general_2);

        edtGeneralAll = (EditText) view.findViewById(R.id.edt_dir_general_1);
        edtAudio = (EditText) view.findViewById(R.id.edt_dir_audio);
        edtVideo = (EditText) view.findViewById(R.id.edt_dir_video);
        edtImage = (EditText) view.findViewById(R.id.edt_dir_image);
        edtText = (EditText) view.findViewById(R.id.edt_dir_text);
        edtApp = (EditText) view.findViewById(R.id.edt_dir_app);
        edtGeneralType = (EditText) view.findViewById(R.id.edt_dir_general_2);

        FloatingActionButton btnDefaults = (FloatingActionButton) view.findViewById(R.id.btn_defaults);
        Button btnGeneralAll = (Button) view.findViewById(R.id.btn_dir_general_1);
        Button btnAudio = (Button) view.findViewById(R.id.btn_dir_audio);
        Button btnVideo = (Button) view.findViewById(R.id.btn_dir_video);
        Button btnImage = (Button) view.findViewById(R.id.btn_dir_image);
        Button btnText = (Button) view.findViewById(R.id.btn_dir_text);
        Button btnApp = (Button) view.findViewById(R.id.btn_dir_app);
        Button btnGeneralType = (Button) view.findViewById(R.id.btn_dir_general_2);

        // Restore is bound to a long press below, so a plain tap on this button only shows the
        // click_long_restore hint. The folder buttons are the other way round: the hint is on the
        // long press and the tap opens the chooser.
        Utils.setMsgClick(btnDefaults, getString(R.string.click_long_restore));
        Utils.setMsgLongClick(btnGeneralAll, getString(R.string.click_choose_dir_general));
        Utils.setMsgLongClick(btnAudio, getString(R.string.click_choose_dir_audio));
        Utils.setMsgLongClick(btnVideo, getString(R.string.click_choose_dir_video));
        Utils.setMsgLongClick(btnImage, getString(R.string.click_choose_dir_image));
        Utils.setMsgLongClick(btnText, getString(R.string.click_choose_dir_text));
        Utils.setMsgLongClick(btnApp, getString(R.string.click_choose_dir_app));
        Utils.setMsgLongClick(btnGeneralType, getString(R.string.click_choose_dir_general));

        // Ad and analytics setup is kept in its own try so that a failure there still lets the
        // listeners below be wired.
        try {
            mGoogleAds = new GoogleAds(mActivity);
            mGoogleAds.createInterstitial();

            mFirebaseAnalytics = new FirebaseAnalyticsGoogle(mActivity);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "mGoogleAds - mFirebaseAnalytics");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        //click restore values
        btnDefaults.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                restoreDefault();
                return true;
            }
        });

        //choose directories
        btnGeneralAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The all-in-one folder and the general folder used in type mode share the same
                // default, GENERAL, but are stored under separate keys, dir_general_a and
                // dir_general_b. Either one can therefore change without affecting the other.
                chooseDir(edtGeneralAll, "dir_general_a", UtilsFolder.GENERAL);
            }
        });

        btnAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDir(edtAudio, "dir_audio", UtilsFolder.AUDIO);
            }
        });

        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDir(edtVideo, "dir_video", UtilsFolder.VIDEO);
            }
        });

        btnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDir(edtImage, "dir_image", UtilsFolder.IMAGE);
            }
        });

        btnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDir(edtText, "dir_text", UtilsFolder.TEXT);
            }
        });

        btnApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDir(edtApp, "dir_app", UtilsFolder.APP);
            }
        });

        btnGeneralType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDir(edtGeneralType, "dir_general_b", UtilsFolder.GENERAL);
            }
        });

        //premium functions
        chkSize.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The user cannot leave this box unchecked: any change is forced back to checked
                // and the PopupPlus activity is opened. FLAG_ACTIVITY_NEW_TASK starts it as a new
                // task.
                buttonView.setChecked(true);
                startActivity(new Intent(mActivity, PopupPlus.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // prefs is a static field shared with MainActivity and created lazily here as the
            // private "setting" file. It must exist before getDefault runs, because getDefault
            // dereferences it.
            if (MainActivity.prefs == null) {
                MainActivity.prefs = mActivity.getSharedPreferences("setting", Context.MODE_PRIVATE);
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "Set Shared Preferences");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        // Loading must come before InstanceSave. Attaching the listeners first would make the
        // initial radio check and checkbox state fire them and write the loaded values straight
        // back.
        getDefault();
        InstanceSave();
    }

    private void getDefault() {
        try {
            // Each field shows its stored path or, when the key is absent, the default folder
            // UtilsFolder gives for the matching type id. For example, with no "dir_audio" key the
            // audio field shows getFolderById(AUDIO).
            edtGeneralAll.setText(MainActivity.prefs.getString("dir_general_a", UtilsFolder.getFolderById(UtilsFolder.GENERAL)));
            edtGeneralType.setText(MainActivity.prefs.getString("dir_general_b", UtilsFolder.getFolderById(UtilsFolder.GENERAL)));
            edtAudio.setText(MainActivity.prefs.getString("dir_audio", UtilsFolder.getFolderById(UtilsFolder.AUDIO)));
            edtVideo.setText(MainActivity.prefs.getString("dir_video", UtilsFolder.getFolderById(UtilsFolder.VIDEO)));
            edtImage.setText(MainActivity.prefs.getString("dir_image", UtilsFolder.getFolderById(UtilsFolder.IMAGE)));
            edtText.setText(MainActivity.prefs.getString("dir_text", UtilsFolder.getFolderById(UtilsFolder.TEXT)));
            edtApp.setText(MainActivity.prefs.getString("dir_app", UtilsFolder.getFolderById(UtilsFolder.APP)));

            //group folder
            if (MainActivity.prefs.getInt("radio_dir", GROUP_TYPE) == GROUP_All) {
                radioGroupDir.check(R.id.radio_dir_all);
                showViews(View.VISIBLE, View.GONE);
            } else {
                radioGroupDir.check(R.id.radio_dir_type);
                showViews(View.GONE, View.VISIBLE);
            }

            chkVisibility.setChecked(UtilsSettings.showNotification());
            chkSize.setChecked(UtilsSettings.checkShowSize());
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "getDefault");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    //instance for save preferences
    private void InstanceSave() {
        try {
            // Despite the name, nothing is saved here. Each call only registers a listener, and
            // the values are written later, when the user interacts with the views.
            saveRadio();

            saveEdit(edtGeneralAll, "dir_general_a", UtilsFolder.GENERAL);
            saveEdit(edtAudio, "dir_audio", UtilsFolder.AUDIO);
            saveEdit(edtVideo, "dir_video", UtilsFolder.VIDEO);
            saveEdit(edtImage, "dir_image", UtilsFolder.IMAGE);
            saveEdit(edtText, "dir_text", UtilsFolder.TEXT);
            saveEdit(edtApp, "dir_app", UtilsFolder.APP);
            saveEdit(edtGeneralType, "dir_general_b", UtilsFolder.GENERAL);

            // Only the notification box goes through saveCheckBox. Its changes are stored under
            // "show_notification" and logged to analytics as "SHOW_NOTIFICATION".
            saveCheckBox(chkVisibility, "show_notification", "SHOW_NOTIFICATION");
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "InstanceSave");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    //restore
    private void restoreDefault() {
        try {
            // clear() removes every key in MainActivity.prefs, including the folder paths and the
            // grouping. getDefault then falls back to the UtilsFolder defaults and to GROUP_TYPE.
            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            editor.clear();
            // commit() writes synchronously and reports success, so getDefault is guaranteed to
            // read the cleared values. On failure the method returns early, and the fields keep
            // their current text.
            if (editor.commit()) {
                getDefault();
                Utils.showToast(mActivity, R.string.success_restore, Toast.LENGTH_LONG);
            } else {
                Utils.showToast(mActivity, R.string.failed_restore, Toast.LENGTH_SHORT);
                return;
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "restoreDefault");
            FirebaseCrash.report(e);
            e.printStackTrace();
            Utils.showToast(mActivity, R.string.failed_restore, Toast.LENGTH_SHORT);
            return;
        }

        // The interstitial is attempted only after a successful restore. Both failure paths return
        // before this point. If mGoogleAds is null or not ready, the exception is silently
        // ignored.
        try {
            mGoogleAds.showInterstitial();
        } catch (Exception e) {
        }
    }

    //show the layouts of the chosen grouping
    private void showViews(int visible1, int visible2) {
        // visible1 applies to the single-folder row and visible2 to the six per-type rows, so
        // callers pass opposite values. For example, (VISIBLE, GONE) shows only the all-in-one
        // row.
        try {
            linGeneralAll.setVisibility(visible1);
            linAudio.setVisibility(visible2);
            linVideo.setVisibility(visible2);
            linImage.setVisibility(visible2);
            linText.setVisibility(visible2);
            linApp.setVisibility(visible2);
            linGeneralType.setVisibility(visible2);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "showViews");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    private void chooseDir(final EditText edt, final String key, final int id) {
        try {
            // The chooser opens at the field's current trimmed path. The picked directory is
            // written into the field and then run through saveDir, so it is stored only if the
            // path exists.
            new FolderChooser(mActivity, new FolderChooser.ChosenDirectoryListener() {
                @Override
                public void onChosenDir(String chosenDir) {
                    edt.setText(chosenDir);
                    saveDir(edt, key, id);
                }
            }).chooseDirectory(edt.getText().toString().trim());
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "chooseDir");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    private void saveEdit(final EditText edt, final String key, final int id) {
        try {
            // The listener ignores hasFocus, so saveDir runs both when the field gains focus and
            // when it loses it. A path typed by hand is checked and stored, or reverted, once the
            // user leaves the field.
            edt.setOnFocusChangeListener(
                    new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            saveDir(edt, key, id);
                        }
                    }
            );
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "saveEdit");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    private void saveCheckBox(CheckBox chk, final String key, final String analyticsName) {
        try {
            chk.setOnCheckedChangeListener(
                    new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton chk, boolean checked) {
                            // commit() is used here so that the analytics event is logged only
                            // when the write succeeded. A failure inside the analytics call is
                            // ignored and does not undo the saved value.
                            SharedPreferences.Editor editor = MainActivity.prefs.edit();
                            editor.putBoolean(key, checked);
                            if (editor.commit()) {
                                try {
                                    mFirebaseAnalytics.logSC(analyticsName, String.valueOf(checked));
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
            );
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "saveCheckBox");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    private void saveRadio() {
        try {
            radioGroupDir.setOnCheckedChangeListener(
                    new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int id) {
                            // Any button other than radio_dir_all counts as grouping by type.
                            int radioDir = GROUP_TYPE;

                            // Views are switched before saving, so the layout follows the choice
                            // even if the commit below fails.
                            if (id == R.id.radio_dir_all) {
                                radioDir = GROUP_All;
                                showViews(View.VISIBLE, View.GONE);
                            } else {
                                radioDir = GROUP_TYPE;
                                showViews(View.GONE, View.VISIBLE);
                            }

                            SharedPreferences.Editor editor = MainActivity.prefs.edit();
                            editor.putInt("radio_dir", radioDir);
                            if (editor.commit()) {
                                // groupName mirrors the constant's name for the analytics event.
                                // For example, checking radio_dir_all stores 0 and logs
                                // "GROUP_DIR" with "GROUP_All".
                                String groupName = "";
                                if (radioDir == GROUP_All) {
                                    groupName = "GROUP_All";
                                } else {
                                    groupName = "GROUP_TYPE";
                                }
                                try {
                                    mFirebaseAnalytics.logSC("GROUP_DIR", groupName);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
            );
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "saveRadio");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    //save dir in prefs if it exists, otherwise restore the saved one
    private void saveDir(EditText edt, String key, int id) {
        try {
            // A path that fails checkDir is never stored. The field is reset instead: for example,
            // typing "/nope" into the video field and leaving it restores the saved "dir_video"
            // value, or the VIDEO default if nothing was saved.
            if (checkDir(edt)) {
                SharedPreferences.Editor editor = MainActivity.prefs.edit();
                editor.putString(key, edt.getText().toString().trim());
                // apply() returns at once and writes in the background, unlike the commit() calls
                // elsewhere. No success result is available here.
                editor.apply();
            } else {
                edt.setText(MainActivity.prefs.getString(key, UtilsFolder.getFolderById(id)));
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "saveDir");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    private boolean checkDir(EditText edt) {
        boolean ok = false;
        try {
            String dir = edt.getText().toString().trim();
            // The path must be non-empty after trimming and exist on disk. File.exists() is true
            // for any existing path, so it does not require the path to be a directory. An
            // exception makes the result false, which causes saveDir to revert the field.
            if (!Utils.isEmpty(dir) && new File(dir).exists()) {
                ok = true;
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "checkDir");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return ok;
    }
}
