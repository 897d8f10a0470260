/*
 * Shows an osmdroid map centred on a fixed point and places one marker for each borne returned by
 * a web service. onCreate applies the saved day or night theme, sets up the map, its overlays and
 * three buttons, then calls requestBorne. Volley later delivers the body to processBorne, or a
 * failure to gereErreur. The toolbar menu opens an info dialog or rebuilds the screen through
 * recreate. The request queue made in onCreate is stopped in onDestroy, and onResume and onPause
 * pass the lifecycle on to the map.
 */
package com.example.terredememoire;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONException;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class CarteActivity extends AppCompatActivity
{
    /**
     * Holds the ActionDialog made by the info menu item; a new one replaces it on each selection.
     */
    private ActionDialog dialog;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    Toolbar toolbar;
    RequestQueue fileRequeteWS;
    private MapView map;
    /**
     * Stays empty until a response is parsed, then holds the whole last array of bornes rows.
     */
    private JSONArray jsonArrayLesBornes = new JSONArray();
    private ScaleBarOverlay mScaleBarOverlay;
    protected ImageButton btCenterMap;
    protected ImageButton btOrthoMap;
    protected ImageButton btToLocation;
    private CompassOverlay mCompassOverlay;
    private LocationManager locationManager = null;
    private MyLocationNewOverlay mLocationOverlay;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme is chosen before setContentView so the inflated views take its colours;
        // loadState returns false when nothing was saved, giving the light theme.
        if (loadState())
        {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            setTheme(R.style.DarkTheme);
        }
        else
        {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            setTheme(R.style.LightTheme);
        }
        // The queue must exist before requestBorne, at the end of this method, adds to it.
        fileRequeteWS= Volley.newRequestQueue(this);
        Context ctx = getApplicationContext();
        setContentView(R.layout.carte_activity);
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
        Configuration.getInstance().setUserAgentValue("com.example.terredememoire");
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is not null here because setSupportActionBar has just been given the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The up arrow closes this screen instead of navigating, returning to whatever
                // screen started it.
                finish();
            }
        });
        setTitle("Carte du parcours");
        map = findViewById(R.id.map);
        Configuration.getInstance().setUserAgentValue("com.example.terredememoire");
        DisplayMetrics dm = getResources().getDisplayMetrics();
        //On initialise la carte avec les coordonnées du centre, puis le zoom
        GeoPoint point = new GeoPoint(44.529732, 3.479731);
        // Starting zoom 15 lies inside the 14 to 18 range set just below, so the user can zoom out
        // one level and in three.
        map.getController().setZoom(15.0);
        map.setMaxZoomLevel(18.0);
        map.setMinZoomLevel(14.0);
        map.getController().setCenter(point);
        mScaleBarOverlay = new ScaleBarOverlay(map);
        mScaleBarOverlay.setCentred(true);
        // With centring on, the horizontal offset is the bar's middle, so half the screen width
        // puts it mid-screen, 540 px on a 1080 px wide display, 10 px from the top.
        mScaleBarOverlay.setScaleBarOffset(dm.widthPixels / 2, 10);
        RotationGestureOverlay mRotationGestureOverlay = new RotationGestureOverlay(ctx, map);
        mRotationGestureOverlay.setEnabled(true);
        map.setTilesScaledToDpi(true);
        map.setBuiltInZoomControls(true);
        map.setMultiTouchControls(true);
        map.setFlingEnabled(true);
        // Overlays draw in list order, so the markers added later in processBorne draw above these
        // two.
        map.getOverlays().add(mScaleBarOverlay);
        map.getOverlays().add(mRotationGestureOverlay);
        //Boutons pour la gestion de la carte
        btCenterMap = findViewById(R.id.ic_center_map);
        btCenterMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These are the same coordinates as the starting centre, so the button pans back
                // to the initial view.
                double myLatitude=44.529732;
                double myLongitude=3.479731;
                GeoPoint myPosition = new GeoPoint(myLatitude, myLongitude);
                map.getController().animateTo(myPosition);
            }
        });
        btOrthoMap = findViewById(R.id.ic_map_ortho);
        btOrthoMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Orientation 0 undoes any turn made with the rotation gesture overlay, putting
                // north back at the top.
                map.setMapOrientation(0);
            }
        });
        btToLocation= findViewById(R.id.ic_location);
        btToLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Concatenating the doubles gives "google.navigation:q=44.5271,3.48254", a fixed
                // destination that differs slightly from the map centre.
                String geocode = "google.navigation:q="+44.5271+","+3.48254;
                Uri gmmIntentUri = Uri.parse(geocode);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                // resolveActivity returns null when no installed activity of that package handles
                // the intent, so the toast replaces a crash from startActivity.
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                } else {
                    Toast.makeText(CarteActivity.this,"Impossible d'ouvrir Google Maps",Toast.LENGTH_LONG).show();
                }
            }
        });
        // The request is asynchronous: onCreate returns with no markers, and they appear when the
        // response arrives.
        requestBorne();
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (@NonNull MenuItem item)
    {
        // Both handled items still fall through to the superclass call below, whose result is
        // returned.
        switch (item.getItemId())
        {
            case R.id.plusInfos:
                // The string tells the dialog which screen opened it; a fresh dialog is built on
                // every tap.
                dialog = new ActionDialog(this,"CarteActivity");
                dialog.showDialog();
                break;
            case R.id.recharge:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Voulez-vous recharger la carte ?");
                // Not cancellable, so back or an outside touch cannot dismiss it and the user must
                // answer.
                builder.setCancelable(false);
                builder.setPositiveButton(
                        "oui",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                    // recreate destroys and rebuilds the activity, so onDestroy
                                    // cancels the current queue and onCreate fetches the bornes
                                    // again onto a fresh map.
                                    recreate();
                            }
                        });
                builder.setNegativeButton(
                        "non",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void requestBorne()
    {
        // The endpoint is expected to return a JSON array of arrays, one inner array per borne.
        String url ="http://bornes.example/getAllBorneData.php";
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                this::processBorne,this::gereErreur);
        // Add the request to the RequestQueue.
        fileRequeteWS.add(stringRequest);
    }

    public void processBorne(String reponse)
    {
        try {
            // Each row is read by position: index 1 the name, 2 and 3 the latitude and longitude,
            // 9 the summary. If the whole body is not a JSON array, the outer catch hands it to
            // gereErreur and no marker is added.
            jsonArrayLesBornes=new JSONArray(reponse);
            for(int i =0;i<jsonArrayLesBornes.length();i++)
            {
                // A row that fails JSON access or holds no number for a coordinate is only logged
                // and skipped, so the remaining rows still get their markers.
                try
                {
                    JSONArray jsonArrayUneBorne = jsonArrayLesBornes.getJSONArray(i);
                    String nomBorne = jsonArrayUneBorne.getString(1);
                    // getString turns a JSON number into text too, so both "44.52" and 44.52
                    // parse; a row shorter than 10 entries throws and is skipped.
                    double latitude= Double.parseDouble(jsonArrayUneBorne.getString(2));
                    double longitude= Double.parseDouble(jsonArrayUneBorne.getString(3));
                    String resumeBorne= jsonArrayUneBorne.getString(9);
                    Marker marker = new Marker(map);
                    GeoPoint geoPoint = new GeoPoint(latitude, longitude);
                    marker.setPosition(geoPoint);
                    marker.setSnippet(resumeBorne);
                    marker.setTitle(nomBorne);
                    InfoWindow infoWindow;
                    // Each marker gets its own info window rather than a shared one.
                    infoWindow = new CustomMarkerInfoWindow(map);
                    marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                    marker.setInfoWindow(infoWindow);
                    marker.setIcon(getResources().getDrawable(R.drawable.ic_location_en_cours));
                    // Dragging is enabled, but the drag-end listener below puts the marker back on
                    // its original coordinates.
                    marker.setDraggable(true);
                    marker.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {
                        @Override
                        public void onMarkerDrag(Marker marker) {

                        }

                        @Override
                        public void onMarkerDragEnd(Marker marker) {
                            // latitude and longitude are this row's local values, captured by the
                            // listener, so each marker snaps back to its own position.
                            marker.setPosition(new GeoPoint(latitude, longitude));
                        }

                        @Override
                        public void onMarkerDragStart(Marker marker) {
                            Toast.makeText(getApplicationContext(),"Test",Toast.LENGTH_LONG).show();
                        }
                    });
                    marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker , MapView arg1) {
                            // Returning true marks the click as handled, so the map's default
                            // marker click handling does not run as well.
                            marker.showInfoWindow();
                            return true;
                        }
                    });
                    map.getOverlays().add(marker);
                    // Redraws after each marker so markers show as they are added.
                    map.invalidate();
                }
                catch (JSONException | NumberFormatException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch(JSONException jx)
        {
            // A body that is not a JSON array gets the same toast and log as a network failure.
            gereErreur(jx);
        }
    }

    public void gereErreur(Throwable t)
    {
        // The same message is shown for Volley errors and for a response that fails to parse,
        // since both routes end here.
        Toast.makeText(this, "Impossible de récupérer l'emplacement des balises", Toast.LENGTH_LONG).show();
        Log.e("WS", "Pas de connexion internet", t);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Guards against the map reference being absent before passing the resume on to the
        // MapView.
        if(map!=null)
        {
            map.onResume();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(map!=null)
        {
            // Passes the pause on to the MapView, matching the resume above.
            map.onPause();
        }
    }

    @Override
    public void onDestroy()
    {
        // Drops the bornes request still under way and ends the queue's threads.
        fileRequeteWS.cancelAll(requete -> true);
        fileRequeteWS.stop();
        super.onDestroy();
    }

    /**
     * Writes the flag into the "Menus" file under "modeNuit", the same key loadState reads.
     */
    private void saveState(Boolean nuit)
    {
        // enregistre l'état de l'affichage(diurne ou nocturne)
        SharedPreferences preferences = getSharedPreferences("Menus", MODE_PRIVATE);
        SharedPreferences.Editor editeur =  preferences.edit();
        editeur.putBoolean("modeNuit",nuit);
        editeur.apply();
    }

    private Boolean loadState()
    {
        // Charge l'état de l'affichage(diurne ou nocturne)
        SharedPreferences preferences = getSharedPreferences("Menus", MODE_PRIVATE);
        // Defaults to false, so a first launch with nothing saved uses the light theme.
        return preferences.getBoolean("modeNuit", false);
    }
}
