/*
 * Receives the updates of TraceurDePosition: a borne reached for the first time, and the nearest
 * remaining borne with position data.
 */
package com.example.terredememoire;

import android.hardware.GeomagneticField;
import android.location.Location;

public interface IBorneChangedEventListener {
    public void borneChanged( BorneChangedEvent bce );
    public void positionBaliseBoussole( String nomBalise, float distanceBalise, Location positionAct , Location positionBalise, GeomagneticField geomagneticField, Borne currentBorne , int param);
}
