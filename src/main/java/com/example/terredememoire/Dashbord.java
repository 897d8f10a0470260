/*
 * Home screen activity that applies the saved light or dark theme, sets up a navigation drawer and
 * four cards, and routes taps to the map, walk, info and web screens. The map and walk screens
 * open only when verifPermission returns "Ok" and verifInternet returns true. Each such tap
 * therefore first checks the location and storage permissions, showing dialogs that request any
 * missing one, and then checks the network state. Permission answers come back through
 * onRequestPermissionsResult, which confirms with a toast or offers a retry or the app settings
 * page. The night mode flag lives in SharedPreferences; the theme switch writes it through
 * saveState, and loadState reads it at every creation.
 */
package com.example.terredememoire;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public class Dashbord extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener {

    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult
     * to tell which permission an answer concerns.
     */
    private static final int PERMISSION_REQUEST_GPS = 0;
    private static final int PERMISSION_REQUEST_STOCKAGE = 123;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    Toolbar toolbar;
    CardView carte, ballade, infos, web;
    private MenuItem gps;
    private MenuItem stockage;
    private Menu mMenu;

    /**
     * Holds the last no-network toast so verifInternet can cancel it before showing a new one.
     */
    Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is chosen from the stored flag before setContentView, so the inflated layout
        // already uses the dark or light style. The default of false gives the light theme on
        // first launch.
        if (loadState()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            setTheme(R.style.DarkTheme);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.dashbord);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        toolbar = findViewById(R.id.toolbar);
        carte = findViewById(R.id.carte);
        ballade = findViewById(R.id.ballade);
        infos = findViewById(R.id.infos);
        web = findViewById(R.id.web);

        setSupportActionBar(toolbar);
        setTitle("");
        // Raises the drawer above the other children of its parent so its items receive taps
        // instead of the content below.
        navigationView.bringToFront();

        // The toggle ties the toolbar's navigation button to the drawer. Registering it as a
        // drawer listener and calling syncState makes the button reflect whether the drawer is
        // open.
        ActionBarDrawerToggle drawerToggle =
                new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                        R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close);

        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);
        // Marks the home entry as selected, matching the screen being shown.
        navigationView.setCheckedItem(R.id.nav_home);

        // The activity handles all four card taps itself in onClick, which dispatches on the view
        // id.
        carte.setOnClickListener(this);
        ballade.setOnClickListener(this);
        infos.setOnClickListener(this);
        web.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.carte: {
                // The && short-circuits, so verifInternet runs, and may show its toast, only once
                // both permissions are granted. Otherwise nothing opens and the permission dialogs
                // from verifPermission stay on screen.
                if (verifPermission().equals("Ok") && verifInternet()) {
                    Intent carte = new Intent(this, CarteActivity.class);
                    startActivity(carte);
                }
                break;
            }
            case R.id.ballade: {
                if (verifPermission().equals("Ok") && verifInternet()) {
                    Intent ballade = new Intent(this, Ballade.class);
                    startActivity(ballade);
                }
                break;
            }
            case R.id.infos: {
                // The info and web cards open without any permission or network check.
                Intent i = new Intent(Dashbord.this, Infos.class);
                startActivity(i);
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            }
            case R.id.web: {
                // Hands the URL to whatever app handles ACTION_VIEW for an http address.
                String url = "http://balade-memoire.example/Acceuil";
                Intent j = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(j);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does it ask whether to
        // quit.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(Dashbord.this);

            builder.setMessage("Voulez-vous quitter l'application ?")
                    .setPositiveButton("oui", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Calls the superclass back handling rather than this override, so the
                            // default back action runs instead of showing the dialog again.
                            Dashbord.super.onBackPressed();
                        }
                    })
                    .setNegativeButton("non", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Returns true for every item, which tells NavigationView to show the item as selected.
        switch (menuItem.getItemId()) {
            case R.id.nav_home: {
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            }
            case R.id.nav_map: {
                // Uses the same gate as the map card; the drawer is closed whether or not the
                // screen opened.
                if (verifPermission().equals("Ok") && verifInternet()) {
                    Intent carte = new Intent(this, CarteActivity.class);
                    startActivity(carte);
                }
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            }
            case R.id.nav_autorisation: {
                // Opens the system details page for this package, where the user can change the
                // app's permissions by hand.
                Intent autorisation = new Intent();
                autorisation.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                autorisation.setData(uri);
                startActivity(autorisation);
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            }
            case R.id.nav_info: {
                Intent i = new Intent(Dashbord.this, Infos.class);
                startActivity(i);
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            }
            case R.id.nav_ballade: {
                // The nested ifs behave like the && in onClick: the network is checked only after
                // the permissions pass.
                if (verifPermission().equals("Ok")) {
                    if (verifInternet()) {
                        Intent ballade = new Intent(this, Ballade.class);
                        startActivity(ballade);
                    }
                }
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            }
            case R.id.nav_web: {
                String url = "http://balade-memoire.example/Acceuil";
                Intent j = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(j);
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            }
            case R.id.theme: {
                // Each selection inflates theme_switch as the item's action view and looks up its
                // switch, so the switch exists only after the theme item has been chosen once.
                menuItem.setActionView(R.layout.theme_switch);
                final Switch sw = menuItem.getActionView().findViewById(R.id.actionSwitch);

                // The checked state is restored from the stored flag before the listener is
                // attached, so restoring it does not fire onCheckedChanged and save or recreate.
                if (loadState()) {
                    sw.setChecked(true);
                }

                sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Turning the switch on stores true and recreates the activity, so
                        // onCreate runs again and loadState applies DarkTheme. Turning it off
                        // stores false and sets MODE_NIGHT_NO without recreating.
                        if (isChecked) {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                            saveState(true);
                            recreate();
                        } else {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                            saveState(false);
                        }
                    }
                });
                break;
            }
            case R.id.quitter: {
                // Shows the same quit confirmation as onBackPressed.
                AlertDialog.Builder builder = new AlertDialog.Builder(Dashbord.this);

                builder.setMessage("Voulez-vous quitter l'application ?")
                        .setPositiveButton("oui", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Dashbord.super.onBackPressed();
                            }
                        })
                        .setNegativeButton("non", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
        return true;
    }

    /**
     * Returns "Ok" only when both the location and storage permissions are granted, otherwise
     * "pasOk", and callers compare the result with "Ok". For each missing permission it shows a
     * dialog whose positive button requests that one permission, so with both missing, two dialogs
     * are shown.
     */
    private String verifPermission() {
        String etat = "";
        int permStockage, permGPS;
        permStockage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        permGPS = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        // checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so the sum
        // is 0 only when both are granted. Granted plus denied gives -1, and both denied gives -2.
        if (permStockage + permGPS != 0) {
//Vérif GPS
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
// Permission GPS manquante
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Permission manquante : ");
                builder.setMessage("L'autorisation de localisation est désactivée");
                builder.setPositiveButton("Activer l'autorisation", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(Dashbord.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_GPS);

                    }
                });
                builder.setNegativeButton("Refuser", null);
                AlertDialog alertDialog = builder.create();
                // show does not block, so the method returns "pasOk" at once while the dialog
                // stays open. The request happens later, from the button.
                etat = "pasOk";
                alertDialog.show();
            }
//Vérif Stockage
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
// Permission Stockage manquante
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Permission manquante : ");
                builder.setMessage("L'autorisation d'accès au stockage est désactivée");
                builder.setPositiveButton("Activer l'autorisation", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(Dashbord.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STOCKAGE);
                    }
                });
                builder.setNegativeButton("Refuser", null);
                AlertDialog alertDialog = builder.create();
                etat = "pasOk";
                alertDialog.show();
            }
        } else etat = "Ok";

        return etat;
    }

    /**
     * Returns true when an active network is connected. Otherwise it shows the toast_no_internet
     * layout as a short toast, closes the drawer and returns false.
     */
    private boolean verifInternet() {

        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            // notify user you are online
            return true;

        } else {
            // notify user you are not online
            LayoutInflater inflater = getLayoutInflater();

            View layout = inflater.inflate(R.layout.toast_no_internet, findViewById(R.id.toast_no_internet));

            // Cancelling the previous toast keeps repeated taps from queuing several no-network
            // messages.
            if (toast != null) {
                toast.cancel();
            }
            toast = new Toast(getApplicationContext());
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        return false;
    }

    /**
     * Only results[0] is read in each case, since every request made by this class asks for a
     * single permission.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {

        // An interrupted request can deliver an empty results array, and the length checks then
        // make the handler do nothing.
        switch (code) {

            case PERMISSION_REQUEST_GPS: {
                //1ere case
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
//Si autorisation accordée
                    Toast.makeText(getApplicationContext(), "Autorisation de localisation accordée", Toast.LENGTH_SHORT).show();
                } else if (results.length > 0 && results[0] == PackageManager.PERMISSION_DENIED) {

//Sinon si autorisation refusée
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
//Si l'utilisateur à juste refusé l'autorisation proposer de réessayer
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Refus d'autorisation de localisation : ");
                        builder.setMessage("Cette application à besoin de la localisation pour connaitre votre position en temps réel et indiquer la position de la balise la plus proche");
                        builder.setPositiveButton("Activer l'autorisation", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(Dashbord.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_GPS);
                            }
                        });
                        builder.setNegativeButton("Retour", null);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } else {
//Sinon si l'utilisateur à refuser catégoriquement l'autorisation relancer manuellement dans les paramètres

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Impossible de continuer");
                        builder.setMessage("L'autorisation de localisation à été refusée catégoriquement :");
                        // The settings intent is built before the dialog and captured by the
                        // positive button's listener, which launches it only if the user accepts.
                        Intent autorisation = new Intent();
                        autorisation.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        autorisation.setData(uri);
                        builder.setPositiveButton("Modifier les autorisations", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(autorisation);
                            }
                        });
                        builder.setNegativeButton("Retour", null);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }
                break;
            }//1ere case

            // Mirrors the location case for the storage permission, with its own messages and
            // request code.
            case PERMISSION_REQUEST_STOCKAGE: {

                //2e case
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
//Si autorisation accordée
                    Toast.makeText(getApplicationContext(), "Autorisation de Stockage accordée", Toast.LENGTH_SHORT).show();
                } else if (results.length > 0 && results[0] == PackageManager.PERMISSION_DENIED) {
//Sinon si autorisation refusée
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
//Si l'utilisateur à juste refusé l'autorisation proposer de réessayer
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Refus d'autorisation de Stockage : ");
                        builder.setMessage("Cette application à besoin de l'autorisation de stockage pour pouvoir afficher la carte");
                        builder.setPositiveButton("Activer l'autorisation", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(Dashbord.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STOCKAGE);
                            }
                        });
                        builder.setNegativeButton("Retour", null);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } else {
//Sinon si l'utilisateur à refuser catégoriquement l'autorisation relancer manuellement dans les paramètres

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Impossible de continuer");
                        builder.setMessage("L'autorisation de Stockage à été refusée catégoriquement :");
                        Intent autorisation = new Intent();
                        autorisation.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        autorisation.setData(uri);
                        builder.setPositiveButton("Modifier les autorisations", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(autorisation);
                            }
                        });
                        builder.setNegativeButton("Retour", null);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }
                break;
            }//2e case
        } //switch code

    }

    /**
     * Stores the flag under key modeNuit in the private preferences file "Menus". apply writes to
     * disk asynchronously, but the next loadState sees the new value at once.
     */
    private void saveState(Boolean state) {
        SharedPreferences sharedPreferences = getSharedPreferences("Menus", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("modeNuit", state);
        editor.apply();
    }

    /**
     * Returns false when the key has never been written, which selects the light theme.
     */
    private Boolean loadState() {
        SharedPreferences sharedPreferences = getSharedPreferences("Menus", MODE_PRIVATE);
        return sharedPreferences.getBoolean("modeNuit", false);
    }
}
