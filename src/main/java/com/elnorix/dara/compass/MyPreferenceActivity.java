/*
 * Hosts SettingsFragment full-screen in a PreferenceActivity that builds no headers, hiding the
 * action bar when one exists.
 */
package com.elnorix.dara.compass;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import java.util.List;

public class MyPreferenceActivity extends PreferenceActivity {

    @Override
    public void onBuildHeaders(List<Header> target) {
    }

    @Override
    protected boolean isValidFragment(String fragmentName)
    {
        // Only SettingsFragment may be attached through this activity; any other fragment name is
        // rejected.
        if (SettingsFragment.class.getName().equals(fragmentName))
            return true;
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // getActionBar can return null under some themes; the catch keeps that from stopping
            // the fragment setup.
            getActionBar().hide();
        }catch (Exception e){e.printStackTrace();}

        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }


}
