/*
 * Checks the map screen under Robolectric. The @Before opens CarteActivity and the @After destroys
 * whatever controller is current, so a test that reopens the screen must call arreter itself
 * first. Tests cover the markers built from the bornes, their info window and drag, rejected
 * server answers and rows, the map buttons and the toolbar menu. BalladeTest reuses marqueurs and
 * surMarqueur.
 */
package com.example.terredememoire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CarteActivityTest {
    private ActivityController<CarteActivity> controller;
    private CarteActivity a;
    private MapView map;

    @Before
    public void demarrer() {
        Outils.demarrer();
        ouvrir();
    }

    private void ouvrir() {
        controller = Robolectric.buildActivity(CarteActivity.class).setup();
        a = controller.get();
        map = a.findViewById(R.id.map);
    }

    @After
    public void arreter() {
        controller.pause().stop().destroy();
    }

    static List<Marker> marqueurs(MapView map) {
        // Keeps the map's overlay order, so index 0 is the first borne added and any marker added
        // later comes after the bornes.
        return map.getOverlays().stream().filter(o -> o instanceof Marker).map(o -> (Marker) o).collect(Collectors.toList());
    }

    /** A touch on the marker's icon, which hangs above its point; the map must have been drawn. */
    static MotionEvent surMarqueur(MapView map, Marker m, int action) {
        Point p = map.getProjection().toPixels(m.getPosition(), null);
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, p.x, p.y - 8, 0);
    }

    @Test
    public void showsOneMarkerPerBorneWithItsInfoWindow() throws Exception {
        Outils.attendre(() -> marqueurs(map).size() == 4);
        Marker lavoir = marqueurs(map).get(0);
        assertEquals("Le lavoir", lavoir.getTitle());
        // Here the snippet carries the description, and the position is the parsed latitude and
        // longitude.
        assertEquals("Un lavoir couvert au bord du ruisseau.", lavoir.getSnippet());
        assertEquals(new GeoPoint(44.5299, 3.4799), lavoir.getPosition());

        Outils.dessiner(a);
        // A confirmed single tap on the icon opens the CustomMarkerInfoWindow, and a tap on its
        // view closes it.
        assertTrue(lavoir.onSingleTapConfirmed(surMarqueur(map, lavoir, MotionEvent.ACTION_UP), map));
        assertTrue(lavoir.isInfoWindowShown());
        View bulle = lavoir.getInfoWindow().getView();
        assertEquals("Le lavoir", ((TextView) bulle.findViewById(R.id.titreInfoWindow)).getText().toString());
        bulle.performClick();
        assertFalse(lavoir.isInfoWindowShown());

        // A long press followed by a move drags the marker; on release it is back at its borne's
        // position.
        assertTrue(lavoir.onLongPress(surMarqueur(map, lavoir, MotionEvent.ACTION_DOWN), map));
        lavoir.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 10, 10, 0), map);
        assertNotEquals(new GeoPoint(44.5299, 3.4799), lavoir.getPosition());
        lavoir.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0), map);
        assertEquals(new GeoPoint(44.5299, 3.4799), lavoir.getPosition());
    }

    @Test
    public void serverErrorsShowTheToastAndBadRowsAreSkipped() throws Exception {
        // Destroys the activity opened by @Before before reopening; the @After then closes the new
        // one.
        arreter();
        // With Outils.proxy(9) set, the reopened screen's load ends with the error toast and no
        // marker.
        Outils.proxy(9);
        ouvrir();
        Outils.attendre(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Impossible de récupérer l'emplacement des balises", ShadowToast.getTextOfLatestToast());
        assertTrue(marqueurs(map).isEmpty());

        ShadowToast.reset();
        // An answer that is not JSON gives the same toast.
        a.processBorne("<html>erreur</html>");
        assertEquals("Impossible de récupérer l'emplacement des balises", ShadowToast.getTextOfLatestToast());
        // A two-field row and a row with empty coordinates are skipped. A ten-field row is
        // accepted, so extra fields are ignored and only one marker results.
        a.processBorne("[[\"1\",\"Incomplète\"],[\"3\",\"Sans position\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\"],[\"2\",\"La fontaine\",\"44.5303\",\"3.4803\",\"\",\"\",\"\",\"\",\"\",\"Résumé\"]]");
        assertEquals(1, marqueurs(map).size());
        assertEquals("La fontaine", marqueurs(map).get(0).getTitle());
    }

    @Test
    public void mapButtonsRecentreOrientNavigateAndLeave() throws Exception {
        map.getController().setCenter(new GeoPoint(44.6, 3.6));
        a.findViewById(R.id.ic_center_map).performClick();
        // The redraw applies the recentring before the centre is read.
        Outils.dessiner(a);
        assertEquals(44.529732, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(3.479731, map.getMapCenter().getLongitude(), 1e-4);

        map.setMapOrientation(45);
        a.findViewById(R.id.ic_map_ortho).performClick();
        assertEquals(0f, map.getMapOrientation(), 0f);

        // With no app resolving the navigation intent, the button only toasts and starts nothing.
        a.findViewById(R.id.ic_location).performClick();
        assertEquals("Impossible d'ouvrir Google Maps", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=44.5271,3.48254"))
                .setPackage("com.google.android.apps.maps");
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "Navigation";
        // Registering a resolver for this exact intent lets the button start it. filterEquals
        // compares action, data and package but not extras.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(navigation, maps);
        a.findViewById(R.id.ic_location).performClick();
        assertTrue(navigation.filterEquals(shadowOf(a).getNextStartedActivity()));

        Outils.retour(a.toolbar);
        assertTrue(a.isFinishing());

        // Left before the bornes arrive: their answer is dropped.
        Outils.fermerAvantLaReponse(() -> Robolectric.buildActivity(CarteActivity.class).setup());
    }

    @Test
    public void toolbarMenuShowsHelpAndAsksBeforeReloading() {
        shadowOf(Looper.getMainLooper()).idle();
        a.toolbar.getMenu().performIdentifierAction(R.id.plusInfos, 0);
        // The help dialog shows first. The reload question's positive button then recreates the
        // activity, so the controller holds a new instance.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Outils.textes(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("Aide de la carte"));

        a.toolbar.getMenu().performIdentifierAction(R.id.recharge, 0);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Voulez-vous recharger la carte ?", Outils.message(question));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(a, controller.get());
    }
}
