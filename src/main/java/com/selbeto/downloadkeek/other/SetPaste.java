/*
 * Static helpers that fill an EditText from the clipboard and tell a past_listener when text was
 * placed. OnClick pastes only into an empty field and otherwise shows a hint toast; OnLongClick
 * pastes and overwrites whatever is there. Both use the old text clipboard below Honeycomb and the
 * ClipData clipboard from Honeycomb on. Both show a no-text toast when the clipboard yields
 * nothing, and they report exceptions to Firebase Crash instead of throwing.
 */
package com.selbeto.downloadkeek.other;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.selbeto.downloadkeek.R;
import com.selbeto.downloadkeek.utils.Utils;
import com.google.firebase.crash.FirebaseCrash;

public class SetPaste {

    private static final String TAG = "SET_PASTE";

    public static void OnClick(Activity actv, EditText edit, past_listener pastListener) {
        try {
            // Works on an empty field only; a field that already holds text shows the paste_desc
            // toast, and the clipboard is not read.
            if (Utils.isEmpty(edit.getText().toString())) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    pasteAPI11(actv, edit, pastListener);
                else
                    pasteAll(actv, edit, pastListener);
            } else
                Utils.makeText(actv, actv.getString(R.string.paste_desc), Toast.LENGTH_LONG);

        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "OnClick");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    public static boolean OnLongClick(Activity actv, EditText edit, past_listener pastListener) {
        // Both helpers return true, and a caught exception leaves this initial value, so the
        // result is always true.
        boolean result = true;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                result = pasteAPI11(actv, edit, pastListener);
            else
                result = pasteAll(actv, edit, pastListener);

        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "OnLongClick");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    private static boolean pasteAPI11(Activity actv, EditText edit, past_listener pastListener) {
        try {
            // Older clipboard service, read here only as text.
            android.text.ClipboardManager clip = (android.text.ClipboardManager) actv.getSystemService(Context.CLIPBOARD_SERVICE);
            // getText is null on an empty clipboard, which then shows the toast.
            String text = (clip.getText() != null) ? clip.getText().toString() : "";
            if (Utils.isEmpty(text))
                showToast(actv);
            else {
                edit.setText(text);
                pastListener.OnYesPaste();
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "pasteAPI11");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private static boolean pasteAll(Activity actv, EditText edit, past_listener pastListener) {
        try {
            ClipboardManager clipboard = (ClipboardManager) actv.getSystemService(Context.CLIPBOARD_SERVICE);

            ClipData clip = clipboard.getPrimaryClip();
            // Null when nothing has been copied.
            if (clip == null)
                showToast(actv);
            else {
                // Only the first item is read; any further items in the clip are ignored.
                ClipData.Item item = clip.getItemAt(0);
                if (item == null)
                    showToast(actv);
                else {
                    // getText is null for URI or intent clips, which then show the toast.
                    String text = (item.getText() != null) ? item.getText().toString() : "";
                    if (Utils.isEmpty(text))
                        showToast(actv);
                    else {
                        // Replaces the field's whole text, which is how OnLongClick overwrites
                        // existing input.
                        edit.setText(text);
                        pastListener.OnYesPaste();
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "pasteAll");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Shared toast for each case where the clipboard yields no text.
     */
    private static void showToast(Activity actv) {
        Utils.showToast(actv, R.string.msg_no_text_clipboard, Toast.LENGTH_SHORT);
    }

    /**
     * OnYesPaste is called once per successful paste, after setText, and never on the toast paths.
     */
    public interface past_listener {
        void OnYesPaste();
    }

}
