package com.tordavan.angellive.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class UiUtils {
    // The one tag under which showSingleDialogFrag keeps its dialog in a FragmentManager.
    private static final String SINGLE_DIALOG_TAG = "single_dialog";

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * An activity that is finishing or destroyed can no longer show windows.
     */
    public static boolean isSafe(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * A spinner with the message that the user cannot cancel; closeProgress takes it down.
     */
    public static ProgressDialog showProgress(Activity activity, String message) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        if (isSafe(activity)) {
            dialog.show();
        }
        return dialog;
    }

    public static void closeProgress(Activity activity, ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing() && activity != null && !activity.isDestroyed()) {
            dialog.dismiss();
        }
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only one such dialog is shown per FragmentManager: the one shown before is dismissed first.
     * Like that dismissal, it is allowed after the state is saved, since socket events and answers
     * also arrive while the screen is stopped.
     */
    public static void showSingleDialogFrag(FragmentManager fragmentManager, DialogFragment dialogFragment) {
        dismissSingleDialogFrag(fragmentManager);
        fragmentManager.beginTransaction().add(dialogFragment, SINGLE_DIALOG_TAG).commitAllowingStateLoss();
    }

    public static void dismissSingleDialogFrag(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(SINGLE_DIALOG_TAG);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    public static void hideSoftInput(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
