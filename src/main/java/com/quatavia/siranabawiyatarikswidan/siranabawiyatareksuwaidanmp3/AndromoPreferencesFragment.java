package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Empty override of onCreatePreferences, the superclass's one abstract method; the class adds
     * nothing else to its superclass.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
