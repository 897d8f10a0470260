/*
 * Holds one borne parsed from a JSON row and says whether a position is near it. The constructor
 * reads the row once, the getters only return what it stored, and proche measures against the
 * stored Location.
 */
package com.example.terredememoire;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One borne of the walk, read from a row of getAllBorneData.php: 0 number, 1 name, 2 latitude,
 * 3 longitude, 4 PDF link, 5 image link, 6 description.
 */
public class Borne {
    private int numBorne;
    private String nom;
    private Location location;
    private String lienPdf;
    private String lienImage;
    private String desc;

    /**
     * Needs at least seven entries. getString throws JSONException on a shorter row, and parseInt
     * or parseDouble throw NumberFormatException on a non-numeric number or an empty coordinate,
     * so a bad row never yields a half-built Borne.
     */
    public Borne(JSONArray uneBorne) throws JSONException {
        this.numBorne = Integer.parseInt(uneBorne.getString(0));
        this.nom = uneBorne.getString(1);
        // Parsed as the screens parse their markers, so a borne and its marker match exactly.
        this.location = new Location("");
        this.location.setLatitude(Double.parseDouble(uneBorne.getString(2)));
        this.location.setLongitude(Double.parseDouble(uneBorne.getString(3)));
        this.lienPdf = uneBorne.getString(4);
        this.lienImage = uneBorne.getString(5);
        this.desc = uneBorne.getString(6);
    }

    public int getNumBorne() {
        return numBorne;
    }

    public String getNom() {
        return nom;
    }

    public Location getLocation() {
        return location;
    }

    public String getLienPdf() {
        return lienPdf;
    }

    public String getLienImage() {
        return lienImage;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * True when the position lies within distanceProche metres of the borne.
     */
    public boolean proche(Location position, int distanceProche) {
        // distanceTo gives metres as a float, and the limit is inclusive: with distanceProche 20,
        // a position 20.0 m away counts as near and one 23 m away does not.
        return position.distanceTo(location) <= distanceProche;
    }
}
