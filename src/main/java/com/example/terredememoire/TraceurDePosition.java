/*
 * Tracks GPS fixes and, at each fix, compares the position with the list of bornes fetched through
 * VolleyCall. A borne the fix comes within distanceProche of is recorded once in borneTraversees
 * and announced through borneChanged. Visited bornes are then dropped, and the nearest remaining
 * one goes to positionBaliseBoussole with param 1, or a "Plus de bornes à visiter" report goes out
 * with param 2 once none remain. start must run before stop, since stop uses the LocationManager
 * that start obtains. The visited lists, currentBorne and borneAct persist across fixes.
 */
package com.example.terredememoire;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class TraceurDePosition implements LocationListener{
    private static int compteur;
    private int minTimeUpdate;
    private int minDistanceUpdate;
    private int distanceProche;
    private Context appCtx;
    private IBorneChangedEventListener BCEL;
    private Borne currentBorne, borneAct;

    private LocationManager locationManager;
    private Location positionBalise, positionAct;
    /**
     * Visited bornes and their numbers, filled together in the same order; the duplicate check
     * reads the number list.
     */
    ArrayList<Borne> borneTraversees;
    ArrayList<Integer> borneTraverseesID;

    public TraceurDePosition( Context appCtx, IBorneChangedEventListener BCEL ) {
        // Updates are requested at most every 3000 ms and only after a 2 m move. distanceProche is
        // the threshold handed to Borne.proche.
        this.minTimeUpdate = 3000;
        this.minDistanceUpdate =2;
        this.distanceProche = 15;
        this.appCtx = appCtx;
        this.BCEL = BCEL;
        this.borneAct = null;
        // positionAct and positionBalise are reused, with new coordinates written into them at
        // each fix instead of allocating per borne.
        this.positionAct=new Location("");
        this.positionBalise =new Location("");
        borneTraversees = new ArrayList<Borne>();
        borneTraverseesID = new ArrayList<Integer>();
    }
    public void start(){
        this.locationManager = (LocationManager) appCtx.getSystemService(Context.LOCATION_SERVICE);
        // Registers this object with the GPS provider; each update arrives in onLocationChanged.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, this.minTimeUpdate, this.minDistanceUpdate, this);
    }
    public void stop(){
        locationManager.removeUpdates(this);
    }

    /**
     * Wraps the borne in a BorneChangedEvent and passes it to the listener given in the
     * constructor.
     */
    public void fireBCE( Borne newBorne ) {
        BorneChangedEvent bce = new BorneChangedEvent( newBorne );
        this.BCEL.borneChanged( bce );
    }
    @Override
    public void onLocationChanged(@NonNull final Location localisation) {

        // Each fix starts a new fetch, and all the work happens in onSuccess, using the fix
        // captured as localisation.
        final VolleyCall call = new VolleyCall(appCtx);
        call.getLesBornes(new IVolleyCallback() {
            @Override
            public void onSuccess(List<Borne> result) {

                ArrayList<Float> dist = new ArrayList<>();
                ArrayList<Borne> bornesCandidates = new ArrayList<>();

                // Built from the fix's latitude, longitude and altitude converted to float and the
                // current time, then passed unchanged to the listener.
                GeomagneticField geoField = new GeomagneticField(
                        Double.valueOf(localisation.getLatitude()).floatValue(),
                        Double.valueOf(localisation.getLongitude()).floatValue(),
                        Double.valueOf(localisation.getAltitude()).floatValue(), System.currentTimeMillis());

                positionAct.setLatitude(localisation.getLatitude());
                positionAct.setLongitude(localisation.getLongitude());

                // positionBalise is one reused object, overwritten for each borne before
                // distanceTo. dist and bornesCandidates grow together, so index i refers to the same
                // borne in both.
                for (Borne borne : result) {
                    positionBalise.setLatitude(borne.getLocation().getLatitude());
                    positionBalise.setLongitude(borne.getLocation().getLongitude());
                    dist.add(positionAct.distanceTo(positionBalise));
                    bornesCandidates.add(borne);

                    if (borne.proche( localisation, distanceProche ) ) {
                        // currentBorne is compared by reference. The number check below makes
                        // borneChanged fire only on the first arrival at a given borne number.
                        if (borne != currentBorne) {
                            currentBorne = borne;

                            int idBorne = currentBorne.getNumBorne();
                            if ( !( borneTraverseesID.contains(idBorne) )) {
                                borneTraversees.add(currentBorne);
                                borneTraverseesID.add(idBorne);
                                fireBCE(currentBorne);
                            }
                        }// Curent != borne
                    }//Proche
                }//Avec la foreach on vérifie quelle est la balise la plus proche

                // On retire les bornes déjà traversées de la liste des candidates
                for (int i=0; i < borneTraversees.size(); i++) {
                    // Bornes are matched by name, and removing at the same index j from both lists
                    // keeps dist and bornesCandidates aligned.
                    for (int j=0 ; j < bornesCandidates.size(); j++) {
                        if(borneTraversees.get(i).getNom().equals(bornesCandidates.get(j).getNom())) {
                            bornesCandidates.remove(j);
                            dist.remove(j);
                        }
                    }
                }

                // The two sizes are always equal, so this is simply the non-empty case.
                if (dist.size() >0 && bornesCandidates.size()>0) {
                    float min = dist.get(0);//Pour connaitre la balise la plus proche et netre sur cette balise
                    int index = 0;//Ici on choisis la balise la plus proche donc elle seras la balise numéro 1.

                    // Linear minimum search. With dist [40, 12, 25], min drops from 40 to 12 at i
                    // = 1, so the second candidate is chosen and 12 is reported.
                    for (int i = 0; i < dist.size(); i++) {

                        if (dist.get(i) < min) {
                            min = dist.get(i);
                            index = i;
                        }
                    }

                    borneAct = bornesCandidates.get(index);

                    // A new Location is built because positionBalise still holds the last borne of
                    // the loop, not the chosen one.
                    Location positionBaliseNew = new Location("");
                    positionBaliseNew.setLongitude(borneAct.getLocation().getLongitude());
                    positionBaliseNew.setLatitude(borneAct.getLocation().getLatitude());

                    boussoleBalise(borneAct.getNom(),min, positionAct, positionBaliseNew , geoField, borneAct,1);

                }
                // Empty when the fetch returned no bornes or all were visited. It is reported with
                // distance 0, a Location with no coordinates set, and borneAct, which stays null
                // if no borne was ever chosen.
                if (bornesCandidates.size() == 0) {
                    Location positionBaliseNew = new Location("");

                    boussoleBalise("Plus de bornes à visiter", 0.0f, positionAct, positionBaliseNew , geoField, borneAct,2);
                }
            }

        });
    }

    /**
     * Forwards its arguments unchanged to the listener's positionBaliseBoussole.
     */
    public void boussoleBalise( String nomBalise, float distanceBalise, Location positionAct , Location positionBalise, GeomagneticField geomagneticField, Borne currentBorne , int param) {
        this.BCEL.positionBaliseBoussole(nomBalise, distanceBalise, positionAct , positionBalise , geomagneticField ,  currentBorne , param);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.i( "RIEUCROSGPS" ,"Le " + provider + " est activé." );
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Only logs the provider status under the RIEUCROSGPS tag; no tracking state changes.
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                Log.i("RIEUCROSGPS","Le " + provider + " est indisponible.");
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                Log.i("RIEUCROSGPS","Le " + provider + " est temporairement indisponible.");
                break;
            case LocationProvider.AVAILABLE:
                Log.i("RIEUCROSGPS","Le " + provider + " est disponible.");
                break;
            default:
                Log.i( "RIEUCROSGPS" ,"Le " + provider + " est " + status + ".");
                break;
        }
    }
}
