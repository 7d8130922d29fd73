/*
 * Hosts the settings screen built from an XML preference resource and attaches a handler to each
 * preference that needs one. The handlers reopen ad consent, choose the speed unit, open the
 * locations list, rate the app, open a store page and share a link. The store and email launches
 * catch ActivityNotFoundException, and the consent choice is stored in a static field on
 * MainActivity. onCreate must load the XML before any findPreference call, since every lookup
 * there is used without a null check.
 */
package com.elnorix.dara.compass;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsFragment extends PreferenceFragment {
    /**
     * Opens a store page through ACTION_VIEW; when no app can handle the link, a toast is shown
     * instead.
     */
    private void openQrScannerStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.labeltool")));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(),
                    " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps. Recipients and
     * subject travel as extras, and a missing handler is only logged.
     */
    private void sendEmail(String[] emailIds, String subject) {
        Intent email = new Intent(Intent.ACTION_SENDTO);
        email.setData(Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_EMAIL, emailIds);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);

        Intent emailIntent = Intent.createChooser(email, subject);
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            Log.e("UploadActivity=", ex.getMessage());

        }
    }
    private void openCompassStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.directionfinder")));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(),
                    " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Sends the store link as plain text through the system chooser.
     */
    private void shareApp() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "Accurate Compass");
        share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.directionfinder");

        startActivity(Intent.createChooser(share, "Share via"));
    }

    /**
     * The dialog is not cancelable, so it stays until one of its two buttons is pressed. btpads
     * sets MainActivity.nonPersonalizedAds to false and btnpads sets it to true; either one
     * dismisses the dialog.
     */
    private void showConsentDialog(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(false);
        Button btpads=(Button)dialog.findViewById(R.id.btpads);
        Button btnpads=(Button)dialog.findViewById(R.id.btnpads);
        TextView text1=(TextView)dialog.findViewById(R.id.text3);
        // Makes links inside the text3 view respond to taps.
        text1.setMovementMethod(LinkMovementMethod.getInstance());
        TextView text2=(TextView)dialog.findViewById(R.id.text4);
        StringBuilder txt2=new StringBuilder();
        dialog.show();
        btpads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.nonPersonalizedAds =false;
                dialog.dismiss();
            }
        });
        btnpads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.nonPersonalizedAds =true;
                dialog.dismiss();
            }
        });

    }
    /**
     * Offers three outcomes: dislike dismisses and opens an email with a subject from resources,
     * ok dismisses and opens the store page, and the third button only dismisses. The dialog is
     * cancelable, so back closes it with no action.
     */
    private void showRateDialog(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.rate_dialog);
        Button btnothnk=(Button)dialog.findViewById(R.id.btnothank);
        Button btok=(Button)dialog.findViewById(R.id.btok);
        Button btdlk=(Button)dialog.findViewById(R.id.btdislike);

        dialog.show();
        btdlk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sendEmail(new String[]{"feedback@mail.example"},getActivity().getResources().getString(R.string.sugtext));


            }
        });
        btok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openCompassStore();

            }
        });
        btnothnk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences defined in the XML file
        addPreferencesFromResource(R.xml.fragment_preference);
        // The same store the preference framework writes to, so the list_unit value read below
        // reflects the saved choice.
        final SharedPreferences stng= PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Inside the EEA flag the consent dialog is reopened and any error from it is ignored;
        // elsewhere the click only swaps the summary text.
        final Preference revoke = findPreference("revokeconsent");
        revoke.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(MainActivity.inEeaRegion){
                    try
                    {
                        showConsentDialog();
                    } catch (Throwable ignore)
                    {
                    }}

                else{
                    revoke.setSummary(getActivity().getResources().getString(R.string.revokesum1));
                }


                // Returning false leaves the click unhandled, so any default click behavior from
                // the XML still runs; every click listener here does the same.
                return false;
            }
        });

        // Defaults to "0" when nothing is saved, so a first run shows the mph summary; values
        // other than "0" and "1" leave the summary from the XML.
        String list_unit=stng.getString("list_unit","0");
        final Preference listUnit=findPreference("list_unit");
        if(list_unit.equals("0"))
            listUnit.setSummary(getResources().getString(R.string.mph));
        else if(list_unit.equals("1"))
            listUnit.setSummary(getResources().getString(R.string.kph));
        listUnit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The value is saved here because every branch returns false, which tells the
                // preference not to store it itself. For example, choosing "1" saves "1" and shows
                // the kph summary. An unknown value is still saved but keeps the old summary.
                stng.edit().putString("list_unit",newValue.toString()).apply();
                if(newValue.toString().equals("0")){
                    listUnit.setSummary(getResources().getString(R.string.mph));
                    return false;
                }
                else if(newValue.toString().equals("1")){
                    listUnit.setSummary(getResources().getString(R.string.kph));
                    return false;
                }
                else
                    return false;
            }
        });



        Preference listOfLocations = findPreference("list_of_locations");
        listOfLocations.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent myIntent = new Intent(getActivity(), LocationsListActivity.class);
                getActivity().startActivity(myIntent);
                return false;
            }
        });

        Preference rateApp = findPreference("rate");
        rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showRateDialog();
                return false;
            }
        });
        Preference qrcode = findPreference("qrcode");
        qrcode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openQrScannerStore();
                return false;
            }
        });
        Preference shareapp = findPreference("shareapp");
        shareapp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                shareApp();
                return false;
            }
        });

    }
}
