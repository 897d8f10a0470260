/*
 * Shows a borne's page from the strings in the Intent that opened it, with the picture loaded over
 * the network. The first Intent (in onCreate) and each later one (in onNewIntent) go through
 * afficheBorne. It replaces the name, description and PDF link and restarts the image load on the
 * one queue the activity keeps until onDestroy.
 */
package com.example.terredememoire;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

/**
 * Page of a reached borne: its name, image, description and a button opening its PDF. Ballade
 * brings it back to the front for each new borne, which then arrives through onNewIntent.
 */
public class BorneActivity extends AppCompatActivity {
    private RequestQueue fileRequeteWS;
    /**
     * Written only by afficheBorne, so the PDF button opens the link of the borne shown last.
     */
    private String lienPdf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same saved theme as the other screens, chosen before setContentView.
        boolean nuit = getSharedPreferences("Menus", MODE_PRIVATE).getBoolean("modeNuit", false);
        setTheme(nuit ? R.style.DarkTheme : R.style.LightTheme);
        setContentView(R.layout.activity_borne);
        fileRequeteWS = Volley.newRequestQueue(this);

        findViewById(R.id.pdfBorne).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(lienPdf)));
            }
        });
        afficheBorne(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the borne on screen.
        setIntent(intent);
        afficheBorne(intent);
    }

    @Override
    protected void onDestroy() {
        fileRequeteWS.stop();
        super.onDestroy();
    }

    private void afficheBorne(Intent intent) {
        ((TextView) findViewById(R.id.nomBorne)).setText(intent.getStringExtra("nom"));
        ((TextView) findViewById(R.id.descBorne)).setText(intent.getStringExtra("desc"));
        lienPdf = intent.getStringExtra("lienPdf");

        final ImageView image = findViewById(R.id.imageBorne);
        image.setImageDrawable(null);
        // Drops the previous borne's image request, which is tagged with this activity below, so a
        // slow earlier answer cannot replace the new picture.
        fileRequeteWS.cancelAll(this);
        // Max sizes of 0 keep the decoded size, and RGB_565 uses two bytes per pixel. On failure
        // the view stays empty and the error is logged.
        ImageRequest requete = new ImageRequest(intent.getStringExtra("lienImage"),
                image::setImageBitmap, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.RGB_565,
                erreur -> Log.e("Erreur", "Problème de communication avec le serveur", erreur));
        requete.setTag(this);
        fileRequeteWS.add(requete);
    }
}
