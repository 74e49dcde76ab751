package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Empty override of a(); the class adds nothing else to its superclass.
     */
    @Override
    public final void a() {
    }
}
