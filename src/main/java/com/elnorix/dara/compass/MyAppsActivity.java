/*
 * Shows a list of ten store entries and opens the tapped entry's web page. onCreate registers a
 * click listener once, and onStart refills the shared apps list and attaches a new adapter each
 * time the screen starts. The listener maps a tapped row position straight into the apps list, so
 * the rows on screen and the list must stay in the same order.
 */
package com.elnorix.dara.compass;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class MyAppsActivity extends AppCompatActivity {

    private ListView listView;

    /**
     * Shared by the click listener and onStart; a row's position is used as an index into this
     * list.
     */
    private ArrayList<AppInfo> apps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);

        listView = (ListView) findViewById(R.id.listv1);
        apps = new ArrayList<AppInfo>();

        // The listener reads apps at click time, so it sees whatever onStart last put there.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Open the store page of the selected app
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apps.get(position).getUrl()));
                // ACTION_VIEW with an https Uri lets the system choose an app to show the page;
                // startActivity throws ActivityNotFoundException if none can.
                startActivity(intent);

            }
        });
    }

    /**
     * Runs on every return to this screen, not just the first, so the entries are rebuilt each
     * time.
     */
    @Override
    public void onStart() {
        super.onStart();

        AppInfo gpsMap = new AppInfo("GPS Map", " Street view, route finder");
        gpsMap.setUrl("https://play.google.com/store/apps/details?id=com.navigation.gps.map");

        AppInfo flashlight = new AppInfo("Flashlight", " Simple & bright flashlight");
        flashlight.setUrl("https://play.google.com/store/apps/details?id=com.elnorix.sample.flashlight&hl=en");

        AppInfo digitalClock = new AppInfo("Digital Clock", " Digital clock wallpaper with custom settings");
        digitalClock.setUrl("https://play.google.com/store/apps/details?id=com.elnorix.sample.diclockwallpaper&hl=en");

        AppInfo nightMode = new AppInfo("Night Mode", "Save battery & reduce blue light");
        nightMode.setUrl("https://play.google.com/store/apps/details?id=com.elnorix.sample.nightmode&hl=en");

        AppInfo appLock = new AppInfo("App Lock", "Easy to protect your apps and secret");
        appLock.setUrl("https://play.google.com/store/apps/details?id=pinpattern.applock.app.lock&hl=en");

        AppInfo callFlashLight = new AppInfo("Call Flash Light", "Flash light alert on incoming call");
        callFlashLight.setUrl("https://play.google.com/store/apps/details?id=com.call.flash.light&hl=en");

        AppInfo soundMute = new AppInfo("Sound Mute", "Mute device's sounds and more");
        soundMute.setUrl("https://play.google.com/store/apps/details?id=com.elnorix.sample.asoundsmute&hl=en");

        AppInfo speedometer = new AppInfo("Speedometer", "Easy to get current speed while driving or biking");
        speedometer.setUrl("https://play.google.com/store/apps/details?id=com.exampledev.app.speedometer");

        AppInfo screenshot = new AppInfo("Screenshot", "Easy to capture screen by shaking");
        screenshot.setUrl("https://play.google.com/store/apps/details?id=com.screen.shot.screenshot&hl=en");

        AppInfo metalDetector = new AppInfo("Metal Detector", "Easy to find metal around you");
        metalDetector.setUrl("https://play.google.com/store/apps/details?id=com.exampledev.metal.detector");

        // Needed because onStart repeats: without clearing, the first return to the screen would
        // grow the list from 10 to 20 entries.
        apps.clear();
        // The order of these adds, not the order of construction above, sets the row order; for
        // example, position 0 opens the Flashlight URL.
        apps.add(flashlight);
        apps.add(gpsMap);
        apps.add(digitalClock);
        apps.add(nightMode);
        apps.add(callFlashLight);
        apps.add(appLock);
        apps.add(speedometer);
        apps.add(metalDetector);
        apps.add(screenshot);
        apps.add(soundMute);

        // A fresh adapter is set over the same apps list each start, so the displayed rows reflect
        // the list just refilled.
        AppListAdapter adapter = new AppListAdapter(this, R.layout.mem_list_layout, R.id.txt_name, apps);
        listView.setAdapter(adapter);
    }
}
