package com.velrenix.owari;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the preferences that MainActivity reads: prefUndo, prefHint and prefSlam.
 */
public class OwariSettings extends PreferenceActivity {
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
