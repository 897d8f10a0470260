/*
 * Shows the info page with a toolbar whose back arrow finishes the activity, which returns to
 * whatever screen started it.
 */
package com.example.terredememoire;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Info page about the walk and the app; the toolbar's back arrow returns.
 */
public class Infos extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same saved theme as the other screens, chosen before setContentView.
        boolean nuit = getSharedPreferences("Menus", MODE_PRIVATE).getBoolean("modeNuit", false);
        setTheme(nuit ? R.style.DarkTheme : R.style.LightTheme);
        setContentView(R.layout.activity_infos);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null only because setSupportActionBar ran just above; moving
        // this line earlier would throw NullPointerException.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitle("Informations");
    }
}
