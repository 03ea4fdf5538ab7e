/*
 * Shows an alert with the app's name as the title and "Version" plus the package's version name,
 * falling back to "unknown" when the package lookup fails.
 */
package com.example.rawx;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import alert.AlertDialogBuilder;

/**
 * The app's name and version.
 */
public class AboutDialogFragment extends DialogFragment {
    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        String version;
        try {
            version = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "unknown";
        }
        // The dialog comes from the app's own builder, with the fields of params set before
        // create.
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        builder.params.title = getString(R.string.app_name);
        builder.params.message = "Version " + version;
        builder.params.positiveText = "OK";
        return builder.create();
    }
}
