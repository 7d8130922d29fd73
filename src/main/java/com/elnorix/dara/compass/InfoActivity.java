/*
 * Shows the accelerometer and magnetometer accuracy texts and the magnetic field strength passed
 * in the intent, colouring the strength and choosing a warning message by its size. onCreate
 * stores the two accuracy strings in fields, and onStart rebuilds the two-row list from them each
 * time the screen becomes visible.
 */
package com.elnorix.dara.compass;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Html;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class InfoActivity extends AppCompatActivity {

    private ArrayList<InfoItem> items;
    private ListView listView;

    private String accAccuracy;
    private String magAccuracy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        listView = (ListView)findViewById(R.id.listv1);
        TextView txtMess = (TextView)findViewById(R.id.txtMessage);

        items = new ArrayList<InfoItem>();
        Intent intent = getIntent();

        if(intent != null){
            try {
                // These are assigned before the strength is parsed, so the list built in onStart
                // still gets them even if parseFloat throws.
                this.accAccuracy = intent.getStringExtra("acc_accr");
                this.magAccuracy = intent.getStringExtra("mag_accr");
                String mag_str = intent.getStringExtra("mag_str");

                TextView magT = (TextView) findViewById(R.id.txtmag_str);
                // A missing mag_str makes parseFloat throw; the catch below then leaves the
                // layout's default texts in place.
                float magStrength = Float.parseFloat(mag_str);

                String layoutMessage = txtMess.getText().toString();

                magT.setText(Html.fromHtml(getResources().getString(R.string.mag_strength)
                        + " <font color='#00AA8D'>" + Math.round(magStrength) + " \u00b5T</font>"));

                // Bands: above 60 and below 90 µT gives a yellow warning, 90 or more gives red,
                // and exactly 0 is treated as no sensor. Any other value, such as 45.6, keeps the
                // teal "46 µT" and returns before txtMess is changed, so the layout's message
                // stays.
                String mess = "";
                if (magStrength > 60.0f && magStrength < 90.0f) {
                    magT.setText(Html.fromHtml(getResources().getString(R.string.mag_strength)
                            + " <font color='#FFD740'>" + Math.round(magStrength) + " \u00b5T</font>"));
                    // The warning resource is put in front of the layout's own message text rather
                    // than replacing it.
                    mess = getResources().getString(R.string.warning) + layoutMessage;
                } else if (magStrength >= 90.0f) {
                    magT.setText(Html.fromHtml(getResources().getString(R.string.mag_strength)
                            + " <font color='#ff4433'>" + Math.round(magStrength) + " \u00b5T</font>"));
                    mess = getResources().getString(R.string.highlevel) + layoutMessage;
                } else if (magStrength == 0){
                    magT.setText(getResources().getString(R.string.notsupport));
                    try{
                        magT.setTextColor(Color.parseColor("#FF9100"));
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    mess = getResources().getString(R.string.mess);
                }
                else{
                    return;
                }

                txtMess.setText(mess);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart(){
		super.onStart();
        InfoItem accSensor = new InfoItem(getString(R.string.accsensor), accAccuracy);
        InfoItem magSensor =  new InfoItem(getString(R.string.magsensor), magAccuracy);

        // Clearing first keeps the list at two rows when onStart runs again after the activity
        // comes back.
        items.clear();
        items.add(accSensor);
        items.add(magSensor);

        SensorAdapter adapter = new SensorAdapter(
                this,
                R.layout.mem_list_layout,
                R.id.txt_name,
                items
        );
        listView.setAdapter(adapter);
    }
}
