package com.example.terredememoire;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.MinimapOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Map screen that shows the bornes fetched from the server, user-placed pins and a compass needle
 * pointing at the current balise.
 */
public class Ballade extends AppCompatActivity implements SensorEventListener, IBorneChangedEventListener{

    protected ImageButton btCenterMap;
    protected ImageButton btFollowMe;
    protected ImageButton btOrthoMap;
    protected ImageButton btToLocation;
    TraceurDePosition tracker;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    Toolbar toolbar;
    ImageView icBoussole;
    RequestQueue fileRequeteWS;
    private TextView tvContenuBouton;
    private GeomagneticField geoFieldAct;
    private Location positionAct;
    private Location positionBalise;
    private float currentDegree = 0f;
    private String fournisseur;
    private Borne borneAct;
    private Context appCtx;
    /**
     * Static, so this survives recreate() and is shared between instances.
     */
    private static SensorManager sensorManager;
    private static Sensor sensor;

    /*-----------------------------Animations-------------------------------*/

    private static int cmp = 0;
    /**
     * Static view reference. It is reassigned in modeBallade case 0, which always runs first after
     * onCreate resets cmp.
     */
    @SuppressLint("StaticFieldLeak")
    private static ImageView gifBtn;

    /*-----------------------------------------------------------------------------*/

    /* initialisation de la map */
    private MapView map = null;

    ArrayList<Borne> borneTraversees = new ArrayList<Borne>();

    private JSONArray jsonArrayLesBornes = new JSONArray();
    private ActionDialog dialog;

    private LocationManager locationManager = null;
    private MyLocationNewOverlay mLocationOverlay;
    private ScaleBarOverlay mScaleBarOverlay;
    private RotationGestureOverlay mRotationGestureOverlay;
    private MinimapOverlay mMinimapOverlay;
    private SensorManager mSensorManager;
    private final int REQUEST_PERMISSIONS_REQUEST_CODE = 1;


    /**
     * Fonction lancé à la création de l'activité
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //garde allumé l'écran
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // cmp is static and would otherwise keep the previous instance's button state across
        // recreate().
        cmp = 0;

        super.onCreate(savedInstanceState);

        //Modification de l'apparence de l'appli
        if (loadState()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            // The theme has to be applied before setContentView inflates the layout.
            this.setTheme(R.style.DarkTheme);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            this.setTheme(R.style.LightTheme);
        }

        //création du gestionnaire de requetes WEB
        this.fileRequeteWS = Volley.newRequestQueue(this);
        // The request is asynchronous and Volley delivers the response on the main thread after
        // onCreate returns, so map is assigned before processBorne uses it.
        requestBorne();
        Context ctx = getApplicationContext();

        // Affiche la page associée à l'activité
        setContentView(R.layout.activity_ballade);

        /*-----------------------------------Boussole------------------------------------------*/

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        /*-----------------------------------Panneau------------------------------------------*/

        // création du traceur de position
        tracker = new TraceurDePosition(this,this);

        //initialisation du menu Navigation
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        //initialisation de la toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Not null here because setSupportActionBar was just called.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops tracking and drops the keep-screen-on flag set at the top of onCreate
                // before leaving. This is the only place the flag is cleared.
                tracker.stop();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                finish();
            }
        });

        //LOAD / INIT map
        setTitle("Mode Ballade");

        map = findViewById(R.id.map);
        map.setTileSource(TileSourceFactory.MAPNIK);
        //Mettre un agent
        Configuration.getInstance().setUserAgentValue("com.example.terredememoire");

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Start point. The same coordinates are repeated in the btCenterMap listener, so keep both
        // in sync.
        GeoPoint point = new GeoPoint(44.529732,3.479731);

        // The initial zoom of 15 lies within the 14 to 18 range allowed below.
        map.getController().setZoom(15.0);
        map.setMaxZoomLevel(18.0);
        map.setMinZoomLevel(14.0);
        map.getController().setCenter(point);

        this.mLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(this), map);
        this.mScaleBarOverlay = new ScaleBarOverlay(this.map);
        mScaleBarOverlay.setCentred(true);
        // Puts the scale bar half a screen width across and 10 px from the top.
        mScaleBarOverlay.setScaleBarOffset(dm.widthPixels / 2, 10);
        RotationGestureOverlay mRotationGestureOverlay = new RotationGestureOverlay(ctx, map);
        mRotationGestureOverlay.setEnabled(true);

        // permet d'obtenir le rendu natif
        map.setTilesScaledToDpi(true);

        // ajout des controlleur tactile
        map.setBuiltInZoomControls(true);
        map.setMultiTouchControls(true);
        map.setFlingEnabled(true);

        map.getOverlays().add(this.mScaleBarOverlay);
        map.getOverlays().add(mRotationGestureOverlay);

        //MapEventsReceiver qui intercepte les appuier long sur la map
        MapEventsReceiver mReceive = new MapEventsReceiver(){
            // Returning false leaves single taps to the other overlays.
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                //ne fait rien
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                // A long press drops a user pin at the pressed point.
                Marker marker = new Marker(map);
                marker.setPosition(new GeoPoint(p.getLatitude(), p.getLongitude()));

                float lattitude, longitude;
                // Rounds to two decimals for display only, e.g. 44.529732 becomes 44.53. The
                // marker keeps full precision.
                lattitude = (float) (Math.round( p.getLatitude() * 100.0 ) / 100.0);
                longitude = (float) (Math.round( p.getLongitude() * 100.0 ) / 100.0);

                marker.setSnippet(String.valueOf(lattitude) + "  " + String.valueOf(longitude));
                marker.setTitle("Point repère");
                marker.setDraggable(true);

                InfoWindow infoWindow = new CustomMarkerInfoWindow(map);
                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                marker.setInfoWindow(infoWindow);
                marker.setIcon(getResources().getDrawable(R.drawable.ic_location_user));

                marker.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {
                    @Override
                    public void onMarkerDrag(Marker marker) {
                    }

                    @Override
                    public void onMarkerDragEnd(Marker marker) {
                    }

                    // Starting a drag deletes the pin, which is how the user removes one.
                    @Override
                    public void onMarkerDragStart(Marker marker) {
                        //Supression du marqueur au cas ou il est déplacé
                        map.getOverlays().remove(marker);
                    }
                });

                //évenement à effectuer lors du click sur un markeur
                marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker, MapView arg1) {
                        //ajout de l'infoWindows du markeur
                        marker.showInfoWindow();
                        // Returning true consumes the click, so only the info window opens.
                        return true;
                    }});
                //ajout du markeur sur la map
                map.getOverlays().add(marker);
                //actualisation de la map
                map.invalidate();

                // Returning false lets other overlays still see the long press.
                return false;
            }
        };
        //ajout de l'écouteur sur la map
        MapEventsOverlay evOverlay = new MapEventsOverlay(mReceive);

        this.mLocationOverlay.enableMyLocation();
        this.mLocationOverlay.setOptionsMenuEnabled(true);
        this.map.getOverlays().add(this.mLocationOverlay);
        // Follow mode starts on, and the FollowMe button toggles it afterwards.
        this.mLocationOverlay.enableFollowLocation();
        // The event overlay is added last, after the location overlay.
        this.map.getOverlays().add(evOverlay);

        // bouton Center Map qui recentre la carte sur le point de départ
        btCenterMap = findViewById(R.id.ic_center_map);
        btCenterMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeoPoint myPosition = new GeoPoint(44.529732,3.479731);
                map.getController().animateTo(myPosition);
            }
        });

        //bouton FollowMe qui suit automatiquement la position de l'utilisateur
        btFollowMe = findViewById(R.id.ic_follow_me);
        btFollowMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GPS must be on before follow mode can be toggled. Otherwise the user is only
                // offered the settings screen.
                if (!verifGPS()){
                    demandeGPS();
                }
                else if (!mLocationOverlay.isFollowLocationEnabled()) {
                    mLocationOverlay.enableFollowLocation();
                    btFollowMe.setImageResource(R.drawable.ic_follow_me_on);
                } else {
                    mLocationOverlay.disableFollowLocation();
                    btFollowMe.setImageResource(R.drawable.ic_follow_me);
                }
            }
        });

        //bouton OrthoMap qui remet la map avec une orientation nord-sud
        btOrthoMap = findViewById(R.id.ic_map_ortho);
        btOrthoMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 puts north back at the top after a rotation gesture.
                map.setMapOrientation(0);
            }
        });

        /*----------------- Boussole ----------------------------*/
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // values[0] of this sensor is the magnetic azimuth in degrees, read in onSensorChanged.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
        else {
            Toast.makeText(getApplicationContext(), "Impossible d'utliser cette fonction avec cet appareil",Toast.LENGTH_LONG).show();
        }
        /*----------------- Boussole ----------------------------*/

        /*----------------- Promeneur ----------------------------*/
        tracker.start();
        /*----------------- Promeneur ----------------------------*/
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.plusInfos:
                // A new dialog is built on every tap.
                dialog = new ActionDialog(this, "Ballade");
                dialog.showDialog();
                break;
            case R.id.recharge:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Voulez-vous relancer le mode Ballade ? (les bornes visitées, les marqueurs placés seront réinitialisés et le mode redémarrera depuis votre position)")
                        .setCancelable(false)
                        .setPositiveButton("oui", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // Re-runs onCreate: markers, visited bornes and cmp are reset and
                                // tracking restarts.
                                recreate();
                            }
                        })
                        .setNegativeButton("non", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                break;
        }

        // Every item, handled or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Verifie si le GPS est activé
     * @return Boolean
     */
    public boolean verifGPS() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts. Network location alone makes this false.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Demande l'activation du GPS à l'utilisateur grâce à un snackbar
     */
    public void demandeGPS () {
        // Anchored on drawerLayout, so this may only be called after onCreate has set it.
        Snackbar.make(drawerLayout, "Le GPS n'est pas activé", Snackbar.LENGTH_LONG)
                .setAction("Activer le GPS", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .show();
    }

    /**
     * Calcul de l'angle entre la position de la balise et la position de l'utilisateur en prenant compte de l'orientation du tel
     * @param sensorEvent
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Until positionBaliseBoussole has run in mode 1, both locations are null and the needle
        // does not move.
        icBoussole = findViewById(R.id.idBoussole);

        if ( positionBalise != null && positionAct != null) {

            // Rounded to whole degrees, e.g. 87.6 becomes 88.
            float degree = Math.round(sensorEvent.values[0]);
            // On prend compte du nord géographique et du nord magnétique
            // qui n'ont pas la même position sur le spectre angulaire !
            degree += geoFieldAct.getDeclination();

            //On prend compte de l'angle créée entre balise et utilisateur
            float bearingBoussole = positionAct.bearingTo(positionBalise);

            //Calcul du degrée d'orientation de la boussole;
            float angle = (bearingBoussole - degree) * -1 ;
            // On normalise le nombre pour le rendre compris entre 0 et 360 degrés
            angle = normalizeDegree(angle);

            // On créé l'animation qui va tourner notre aiguille
            RotateAnimation rotateAnimation = new RotateAnimation(
                    currentDegree,
                    -angle,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            // Should stay short, since sensor events keep arriving while it runs.
            rotateAnimation.setDuration(210);
            // Keeps the needle at its end angle after the animation instead of snapping back.
            rotateAnimation.setFillAfter(true);

            // on lance l'animation
            icBoussole.setAnimation(rotateAnimation);
            // The next animation starts from here, which avoids jumps between updates.
            currentDegree = -angle;
        }
    }

    /**
     * Normalise le degré entre 0-360
     * @param angle
     * @return un float
     */
    private float normalizeDegree(float angle)
    {
        // Values from 0 to 180 are kept. Any other is brought into 0-360, e.g. -90 becomes 270 and
        // 400 becomes 40.
        if (angle >= 0 && angle <= 180)
            return angle;
        else
            return (angle % 360 + 360) % 360;
    }

    /**
     * Changement de l'affichage en fonction du mode, proche, moyen ou loin
     * @param nomBalise
     * @param distanceBalise
     * @param positionActParam
     * @param positionBaliseParam
     * @param geoFieldParam
     * @param borneParam
     * @param param
     */
    @Override
    public void positionBaliseBoussole(String nomBalise, float distanceBalise, Location positionActParam, Location positionBaliseParam, GeomagneticField geoFieldParam, Borne borneParam, int param) {
        // Called by the position tracker. param 1 is the close mode, 2 the middle mode.
        TextView tvNomBalise = findViewById(R.id.TextViewNomBalise);
        TextView tvPositionBalise = findViewById(R.id.TextViewPositionBalise);

        //Mode proche
        if(param == 1) {
            tvNomBalise.setText(nomBalise);
            float distanceSimplifiee;
            // Distances from 1000 m upward are shown in km with two decimals, e.g. 1234.5 becomes
            // 1.23 km. Below that, metres with two decimals, e.g. 87.456 becomes 87.46 m.
            if ( distanceBalise >= 1000){
                distanceSimplifiee = (float)Math.round(distanceBalise/1000 * 100) / 100;
                tvPositionBalise.setText(String.valueOf(distanceSimplifiee) + " km");
            } else {
                distanceSimplifiee = (float)Math.round(distanceBalise * 100) / 100;
                tvPositionBalise.setText(String.valueOf(distanceSimplifiee) + " m");
            }

            // Stores the data onSensorChanged needs. Only mode 1 sets these, which unlocks the
            // needle.
            positionAct = positionActParam;
            positionBalise = positionBaliseParam;
            geoFieldAct = geoFieldParam;
            borneAct = borneParam;
            //Debloquage de la boussole
        }

        //mode moyen entre proche et loin
        if(param == 2) {
            tvNomBalise.setText(nomBalise);
            // The middle mode shows the raw float and stops compass updates.
            tvPositionBalise.setText(String.valueOf(distanceBalise));
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // not in use
    }

    /*----------------- Fonction Native Android ----------------------------*/

    public void onPause() {
        super.onPause();
        //unregister boussole listener
        mSensorManager.unregisterListener(this);
        if (this.map != null)
            this.map.onPause();
    }

    public void onResume() {
        super.onResume();
        //register boussole listener
        mSensorManager.registerListener(this, this.mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        if (this.map != null)
            this.map.onResume();
    }

    public void onDestroy() {
        // Leaving by the system back key or through recreate() also ends the tracking, and drops
        // the bornes request still under way with its queue.
        tracker.stop();
        fileRequeteWS.cancelAll(requete -> true);
        fileRequeteWS.stop();
        super.onDestroy();
    }

    /*----------------- Fonction Native Android ----------------------------*/


    /**
     * on récupere l'event lors d'un click Marker sur un marker de borne
     * @param event
     */
    @Override
    public void borneChanged(BorneChangedEvent event) {
        //ajout de la popup définie dans XLM
        Intent i = new Intent(this, BorneActivity.class);

        //récupération des infomations de la borne
        String nom = event.getLaBorne().getNom();
        String lienPdf = event.getLaBorne().getLienPdf();
        String lienImage = event.getLaBorne().getLienImage();
        String desc = event.getLaBorne().getDesc();

        //ajout des infomations et compléments pour une bonne execution
        i.putExtra("nom", nom);
        i.putExtra("lienPdf", lienPdf);
        i.putExtra("lienImage", lienImage);
        i.putExtra("desc", desc);
        // An existing BorneActivity is brought to the front instead of stacking a new one. It
        // receives this intent through onNewIntent.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);

        //modification de l'icon de la borne passé
        List<Overlay> overlay = map.getOverlays();
        for (int j = 0; j < overlay.size(); j++) {
            // A marker is matched to the borne by exact equality of latitude and longitude. Every
            // marker at that exact point is updated.
            if ((overlay.get(j) instanceof Marker) && event.getLaBorne().getLocation().getLatitude() == ((Marker) overlay.get(j)).getPosition().getLatitude() && event.getLaBorne().getLocation().getLongitude() == ((Marker) overlay.get(j)).getPosition().getLongitude()) {
                ((Marker) overlay.get(j)).setIcon(getResources().getDrawable(R.drawable.ic_location_passe));
                ((Marker) overlay.get(j)).setSnippet("Borne visitée");
                ((Marker) overlay.get(j)).setDraggable(true);

                ((Marker) overlay.get(j)).setOnMarkerDragListener(new Marker.OnMarkerDragListener() {

                    @Override
                    public void onMarkerDrag(Marker marker) {
                    }

                    @Override
                    public void onMarkerDragEnd(Marker marker) {
                        //marker en place pour ne pas bouger les markers de bornes
                        marker.setPosition(new GeoPoint(event.getLaBorne().getLocation().getLatitude(), event.getLaBorne().getLocation().getLongitude()));
                    }

                    @Override
                    public void onMarkerDragStart(Marker marker) {
                        //réouverture de la popup lors de la selection du Marker
                        Intent i = new Intent(Ballade.this, BorneActivity.class);

                        //récupération des infomations de la borne
                        String nom = event.getLaBorne().getNom();
                        String lienPdf = event.getLaBorne().getLienPdf();
                        String lienImage = event.getLaBorne().getLienImage();
                        String desc = event.getLaBorne().getDesc();

                        //ajout des infomations et compléments pour une bonne execution
                        i.putExtra("nom", nom);
                        i.putExtra("lienPdf", lienPdf);
                        i.putExtra("lienImage", lienImage);
                        i.putExtra("desc", desc);
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(i);
                    }
                });


            }
        }

    }

    /**
     * API REST SERVEUR, on récupere toutes les infos et on les ajoutes via Markers
     */

    /** Gestion Web Service **/

    /**
     * on envoie une requete HTTP au serveur via l'api rest REST
     */
    public void requestBorne(){
        //définition de l'URL de REST
        String url = "http://bornes.example/getAllBorneData.php";
        // On success, the response body goes to processBorne. Any Volley error goes to gereErreur.
        Response.Listener<String> success = this::processBorne;

        Response.ErrorListener failure = this::gereErreur;

        //On inscrit l'URL REST et les gestionnaires de réponses dans un accusé de reception grace au constructeur StringRequest
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                success,
                failure);
        //On ajoute dans la file de requetes
        this.fileRequeteWS.add(stringRequest);
    }

    /**
     * on récupere le tableau json de la réponse, puis les bornes pour leurs ajoutées via un marker
     * @param Reponse
     */

    public void processBorne(String Reponse){
        try {
            //création du tableau JSON à partir de la réponse du serveur REST
            this.jsonArrayLesBornes = new JSONArray(Reponse);

            for (int i = 0; i < this.jsonArrayLesBornes.length(); i++) {
                // A malformed row is logged and skipped without stopping the others.
                try {
                    //Réccupération d'un tableau Json (repesente les innformations d'une borne)
                    JSONArray jsonArrayUneBorne = this.jsonArrayLesBornes.getJSONArray(i);

                    //Réccupération des infors de bornes purs
                    String nomBorne = jsonArrayUneBorne.getString(1);
                    String lienImageBorne = jsonArrayUneBorne.getString(5);

                    //Réccupération des infos de latitude, longitude pour le placement sur la map
                    double latitude = Double.parseDouble(jsonArrayUneBorne.getString(2));
                    double longitude = Double.parseDouble(jsonArrayUneBorne.getString(3));

                    Marker marker = new Marker(map);
                    marker.setPosition(new GeoPoint(latitude, longitude));
                    marker.setSnippet("");
                    marker.setTitle(nomBorne);

                    InfoWindow infoWindow = new CustomMarkerInfoWindow(map);
                    marker.setInfoWindow(infoWindow);

                    marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                    marker.setIcon(getResources().getDrawable(R.drawable.ic_location_en_cours));
                    //affichage de la pop-up d'information au click
                    marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker, MapView arg1) {
                            marker.showInfoWindow();
                            return true;
                        }});
                    map.getOverlays().add(marker);
                    // Redrawn after each marker, so markers appear as they are parsed.
                    map.invalidate();

                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (JSONException jx) { gereErreur (jx); }
    }

    /* gere les erreurs */
    public void gereErreur(Throwable erreur)
    {
        // Used for both network errors and a response that cannot be parsed.
        Toast.makeText(this, "Problème de communication avec le serveur", Toast.LENGTH_LONG).show();
        Log.e ( "Erreur", "Problème de communication avec le serveur", erreur);
    }

    /**
     * relance l'activité sans animation
     */
    public void refesh() {
        finish();
        // A zero transition on both sides restarts the screen without animation.
        overridePendingTransition(0, 0);
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    /**
     * action au click btnModeBallade
     * @param v
     */
    public void modeBallade(View v) {

        if (!verifGPS()){
            demandeGPS();
        }
        else {
            final CardView cardBallade = findViewById(R.id.aCardView);
            final TextView txtField = findViewById(R.id.balTextField);
            ImageView imgBoussole = findViewById(R.id.idBoussole);
            TextView nomBalise = findViewById(R.id.TextViewNomBalise);
            TextView positionBalise = findViewById(R.id.TextViewPositionBalise);

            // Built on every click but only started in case 1. Five seconds, ticking every second,
            // with an empty onTick.
            final CountDownTimer action = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    // If the button was not pressed again within the five seconds, it goes back to
                    // state 1 and the gif reappears.
                    if (cmp == 2) {
                        cmp = 1;
                        gifBtn.setAlpha(1f);
                        txtField.setText("_");
                    }
                }

            };

            // Button state in cmp. 0 opens the card and shows the compass (goes to 1). 1 shows "X"
            // and starts the timer (goes to 2). 2 within five seconds closes everything (goes to
            // 0).
            switch (cmp) {
                //reactivation
                case 2: {
                    // Scales the card's width from half back to full around its centre. fillAfter
                    // keeps the final size.
                    Animation anim = new ScaleAnimation(
                            0.5f, 1f,
                            1f, 1f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    anim.setDuration(1000);
                    anim.setFillAfter(true);
                    cardBallade.startAnimation(anim);
                    txtField.setText("Activer le mode ballade");
                    txtField.setTextSize(18);
                    imgBoussole.setAlpha(0f);
                    nomBalise.setAlpha(0f);
                    positionBalise.setAlpha(0f);
                    cmp = 0;
                    break;
                }

                //Premier click
                case 0: {
                    // Halves the card's width around its centre and keeps it that way.
                    Animation anim2 = new ScaleAnimation(
                            1f, 0.5f,
                            1f, 1f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    anim2.setDuration(1000);
                    anim2.setFillAfter(true);
                    cardBallade.startAnimation(anim2);
                    txtField.setText("");
                    // gifBtn is assigned here, before case 1 or the timer can use it.
                    gifBtn = findViewById(R.id.gifPromenade);
                    imgBoussole.setAlpha(1f);
                    nomBalise.setAlpha(1f);
                    positionBalise.setAlpha(1f);
                    gifBtn.setScaleX(2f);
                    gifBtn.setAlpha(1f);
                    cmp++;
                    break;
                }
                //si dans les 5 prochaine sec le btn est appuyé
                case 1: {
                    gifBtn.setAlpha(0f);
                    txtField.setText("X");
                    txtField.setTextSize(18);
                    action.start();
                    cmp++;
                    break;
                }
            }
        }
    }

    private Boolean loadState (){
        SharedPreferences storeState = getSharedPreferences("Menus", MODE_PRIVATE);
        // Defaults to false, which gives the light theme.
        return storeState.getBoolean("modeNuit", false);
    }

}
