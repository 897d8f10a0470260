/*
 * Downloads the list of bornes in one GET, turns each row of the JSON array into a Borne and
 * passes the list to the callback on the main thread. The callback only ever hears of success. A
 * network error or a body that is not a JSON array is logged, and onSuccess is never called.
 */
package com.example.terredememoire;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Fetches the bornes from the web service and hands them to an IVolleyCallback.
 */
public class VolleyCall {
    private RequestQueue fileRequeteWS;

    public VolleyCall(Context ctx) {
        this.fileRequeteWS = Volley.newRequestQueue(ctx);
    }

    public void getLesBornes(final IVolleyCallback callback) {
        String url = "http://bornes.example/getAllBorneData.php";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                reponse -> {
                    // One queue a call: its threads end with the answer.
                    fileRequeteWS.stop();
                    ArrayList<Borne> lesBornes = new ArrayList<>();
                    try {
                        JSONArray jsonArrayLesBornes = new JSONArray(reponse);
                        // Example: an array of three rows, one of them with an empty latitude,
                        // gives a list of two Bornes.
                        for (int i = 0; i < jsonArrayLesBornes.length(); i++) {
                            // A malformed row is logged and skipped, as the screens do.
                            try {
                                lesBornes.add(new Borne(jsonArrayLesBornes.getJSONArray(i)));
                            } catch (JSONException | NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException jx) {
                        // The whole body failed to parse, so the callback is not called at all. An
                        // empty array, by contrast, reaches onSuccess with an empty list.
                        gereErreur(jx);
                        return;
                    }
                    callback.onSuccess(lesBornes);
                },
                erreur -> {
                    fileRequeteWS.stop();
                    gereErreur(erreur);
                });
        fileRequeteWS.add(stringRequest);
    }

    /**
     * Shared by both failure paths, so a parse error and a network error leave the same log line.
     */
    private void gereErreur(Throwable erreur) {
        Log.e("Erreur", "Problème de communication avec le serveur", erreur);
    }
}
