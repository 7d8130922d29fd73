/*
 * Shows a fixed screen built entirely from the activity_list_supported_models layout, adding no
 * behavior beyond inflating it.
 */
package com.elnorix.dara.compass;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

public class ListSupportedModelsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_supported_models);
    }
}
