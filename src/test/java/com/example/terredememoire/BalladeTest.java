/*
 * Drives the walk screen under Robolectric. Each test opens Ballade through ouvrir, feeds it
 * simulated GPS fixes and compass events through the shadow LocationManager and SensorManager, and
 * checks the texts, markers, started intents and dialogs that follow. The @Before grants fine
 * location and turns the GPS provider on. A compass sensor exists only when a test adds one with
 * boussole before ouvrir. Marker helpers come from CarteActivityTest, and waits go through
 * Outils.attendre with a condition.
 */
package com.example.terredememoire;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BalladeTest {
    /**
     * Set only by ouvrir. Every test must call it, because arreter uses it unconditionally and
     * would throw NullPointerException otherwise.
     */
    private ActivityController<Ballade> controller;
    private Ballade a;
    private MapView map;
    private LocationManager lm;
    private SensorManager sm;

    @Before
    public void demarrer() {
        Outils.demarrer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void ouvrir() {
        controller = Robolectric.buildActivity(Ballade.class).setup();
        a = controller.get();
        map = a.findViewById(R.id.map);
    }

    @After
    public void arreter() {
        // Runs the rest of the lifecycle so each test ends with the activity destroyed.
        controller.pause().stop().destroy();
    }

    private String texte(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A GPS fix, a few seconds after the previous one; returns once Ballade has shown its answer. */
    private void fix(double latitude, double longitude) throws Exception {
        // Moves the main looper's clock on by 4 s, running whatever was posted in between, so
        // successive fixes are spaced in time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Snapshot of the name and distance texts. The wait below ends only when they change, so a
        // fix that leaves both texts the same would never return.
        String avant = texte(R.id.TextViewNomBalise) + texte(R.id.TextViewPositionBalise);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        // Stamped with the current wall clock and elapsed realtime so the fix is current rather
        // than dated at zero.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        Outils.attendre(() -> !avant.equals(texte(R.id.TextViewNomBalise) + texte(R.id.TextViewPositionBalise)));
    }

    private Sensor boussole() {
        // Must be added before ouvrir; the test without it shows that a missing compass gives a
        // toast when the screen opens.
        Sensor s = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sm).addSensor(s);
        return s;
    }

    @Test
    public void showsTheBornesAndDropsPins() throws Exception {
        ouvrir();
        // Four bornes come from the server answer. On this screen the snippet stays empty, unlike
        // the map screen, where it holds the description.
        Outils.attendre(() -> CarteActivityTest.marqueurs(map).size() == 4);
        Marker lavoir = CarteActivityTest.marqueurs(map).get(0);
        assertEquals("Le lavoir", lavoir.getTitle());
        assertEquals("", lavoir.getSnippet());

        // Lays the map out so the width and height used for the long press at its centre are not
        // zero.
        Outils.dessiner(a);
        map.getOverlayManager().onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0), map);
        Marker repere = CarteActivityTest.marqueurs(map).get(4);
        assertEquals("Point repère", repere.getTitle());
        // The snippet is the pressed point's latitude and longitude to two decimals, and a long
        // press on the new pin removes it again.
        assertEquals("44.53  3.48", repere.getSnippet());
        Outils.dessiner(a);
        assertTrue(repere.onLongPress(CarteActivityTest.surMarqueur(map, repere, MotionEvent.ACTION_DOWN), map));
        assertFalse(map.getOverlays().contains(repere));

        // The first row has empty coordinates and gives no marker, so La grange becomes the fifth
        // marker, in the slot the removed pin left.
        a.processBorne("[[\"5\",\"Sans position\",\"\",\"\",\"\",\"\"],[\"6\",\"La grange\",\"44.531\",\"3.482\",\"\",\"\"]]");
        assertEquals("La grange", CarteActivityTest.marqueurs(map).get(4).getTitle());
    }

    @Test
    public void toolbarMenuShowsHelpAndAsksBeforeRestarting() {
        ouvrir();
        shadowOf(Looper.getMainLooper()).idle();
        a.toolbar.getMenu().performIdentifierAction(R.id.plusInfos, 0);
        assertTrue(Outils.textes(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("Aide du mode Ballade"));

        a.toolbar.getMenu().performIdentifierAction(R.id.recharge, 0);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Outils.message(question).startsWith("Voulez-vous relancer le mode Ballade ?"));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming builds a new Ballade, so the controller now holds a different instance.
        assertNotSame(a, controller.get());
    }

    @Test
    public void walkOpensEachBorneOnceAndPointsToTheNext() throws Exception {
        ouvrir();
        // Far from every borne, the screen names the borne to head for and shows its distance in
        // km with decimals.
        fix(44.5400, 3.4900);
        assertEquals("La croix du chemin", texte(R.id.TextViewNomBalise));
        assertTrue(texte(R.id.TextViewPositionBalise).matches("1\\.\\d+ km"));
        // About 23 m from the lavoir, as distanceTo gives for these points: the name switches to
        // it and the distance is shown in metres.
        fix(44.529732, 3.479731);
        assertEquals("Le lavoir", texte(R.id.TextViewNomBalise));
        assertEquals(23f, Float.parseFloat(texte(R.id.TextViewPositionBalise).replace(" m", "")), 0.5f);

        // Exactly on the lavoir its page opens with all four strings. REORDER_TO_FRONT lets an
        // existing BorneActivity be brought back instead of stacking a new one. The marker turns
        // into a visited one and the next borne is named.
        fix(44.5299, 3.4799);
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(BorneActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("Le lavoir", page.getStringExtra("nom"));
        assertEquals("http://bornes.example/borne.pdf", page.getStringExtra("lienPdf"));
        assertEquals("http://bornes.example/borne.png", page.getStringExtra("lienImage"));
        assertTrue(page.getStringExtra("desc").startsWith("Le lavoir du village"));
        assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        Marker lavoir = CarteActivityTest.marqueurs(map).get(0);
        assertEquals("Borne visitée", lavoir.getSnippet());
        assertEquals(R.drawable.ic_location_passe, shadowOf(lavoir.getIcon()).getCreatedFromResId());
        assertEquals("La fontaine", texte(R.id.TextViewNomBalise));

        // Less than 3 m from the lavoir again, nothing starts, so a visited borne is not reopened.
        fix(44.52992, 3.47992);
        assertNull(shadowOf(a).getNextStartedActivity());

        // The remaining fixes reach the last bornes; after the final one no borne is left and the
        // text says so.
        fix(44.5303, 3.4803);
        fix(44.5307, 3.4807);
        fix(44.5310, 3.4813);
        assertEquals("La croix du chemin", shadowOf(a).getNextStartedActivity().getStringExtra("nom"));
        assertEquals("Plus de bornes à visiter", texte(R.id.TextViewNomBalise));
    }

    @Test
    public void bornePageShowsEachReachedBorneAndItsPdf() throws Exception {
        ouvrir();
        // Intents produced by the walk itself feed the page, so the extras Ballade sends and the
        // ones BorneActivity reads must use the same keys.
        fix(44.5299, 3.4799);
        Intent lavoir = shadowOf(a).getNextStartedActivity();
        fix(44.5303, 3.4803);
        Intent fontaine = shadowOf(a).getNextStartedActivity();

        ActivityController<BorneActivity> page = Robolectric.buildActivity(BorneActivity.class, lavoir).setup();
        BorneActivity b = page.get();
        assertEquals("Le lavoir", ((TextView) b.findViewById(R.id.nomBorne)).getText().toString());
        assertTrue(((TextView) b.findViewById(R.id.descBorne)).getText().toString().startsWith("Le lavoir du village"));
        // The image arrives asynchronously through Volley, hence the wait.
        Outils.attendre(() -> ((ImageView) b.findViewById(R.id.imageBorne)).getDrawable() != null);

        // A second borne arrives through onNewIntent on the same instance and replaces name,
        // description and PDF link.
        page.newIntent(fontaine);
        assertEquals("La fontaine", ((TextView) b.findViewById(R.id.nomBorne)).getText().toString());
        assertTrue(((TextView) b.findViewById(R.id.descBorne)).getText().toString().startsWith("La fontaine de la place"));
        b.findViewById(R.id.pdfBorne).performClick();
        Intent pdf = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("http://bornes.example/borne.pdf", pdf.getDataString());
    }

    @Test
    public void compassNeedleTurnsTowardsTheBorne() throws Exception {
        Sensor s = boussole();
        ouvrir();
        fix(44.529732, 3.479731);
        // Sends an azimuth of 270 degrees to Ballade as the orientation sensor's reading.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s)
                .setValues(new float[]{270f, 0f, 0f}).setTimestamp(1L).build());

        Location depart = new Location("");
        depart.setLatitude(44.529732);
        depart.setLongitude(3.479731);
        Location lavoir = new Location("");
        lavoir.setLatitude(44.5299);
        lavoir.setLongitude(3.4799);
        // The declination at this point, at sea level and now, turns the magnetic azimuth into a
        // true heading.
        float declinaison = new GeomagneticField(44.529732f, 3.479731f, 0f, System.currentTimeMillis()).getDeclination();
        // The needle should end at the bearing to the lavoir minus the true heading.
        float attendu = depart.bearingTo(lavoir) - (270f + declinaison);

        Animation aiguille = a.findViewById(R.id.idBoussole).getAnimation();
        // Gives the animation a size and a start at time 0 so getTransformation can be sampled at
        // chosen milliseconds.
        aiguille.initialize(64, 64, 64, 64);
        aiguille.setStartTime(0);
        assertEquals(0f, ecart(angle(aiguille, 1000), attendu), 1f);
        // Halfway, the needle has made half of its turn and no extra one.
        assertEquals(0f, ecart(angle(aiguille, 105), attendu / 2), 1f);
    }

    /**
     * Reads the rotation in degrees from the transform matrix as atan2 of the sine term MSKEW_Y
     * over the cosine term MSCALE_X, which lies between -180 and 180.
     */
    private static float angle(Animation aiguille, long temps) {
        Transformation t = new Transformation();
        aiguille.getTransformation(temps, t);
        float[] v = new float[9];
        t.getMatrix().getValues(v);
        return (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
    }

    /**
     * Brings the difference of two angles into -180 to 180, so equal directions compare as 0.
     * Example: 190 against -170 gives 360 % 360 = 0, then (0 + 540) % 360 - 180 = 0. Adding 540
     * keeps the Java remainder non-negative.
     */
    private static float ecart(float angle, float attendu) {
        return ((angle - attendu) % 360 + 540) % 360 - 180;
    }

    @Test
    public void withoutCompassSensorItSaysSo() {
        ouvrir();
        // No sensor was added in this test, so opening the screen shows this toast.
        assertEquals("Impossible d'utliser cette fonction avec cet appareil", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void followMeTogglesWithGpsOnElseOffersSettings() {
        ouvrir();
        ImageButton suivre = a.findViewById(R.id.ic_follow_me);
        MyLocationNewOverlay position = (MyLocationNewOverlay) map.getOverlays().stream()
                .filter(o -> o instanceof MyLocationNewOverlay).findFirst().get();
        // Following starts on, and each tap flips it while the icon shows the new state.
        assertTrue(position.isFollowLocationEnabled());
        suivre.performClick();
        assertFalse(position.isFollowLocationEnabled());
        assertEquals(R.drawable.ic_follow_me, shadowOf(suivre.getDrawable()).getCreatedFromResId());
        suivre.performClick();
        assertTrue(position.isFollowLocationEnabled());
        assertEquals(R.drawable.ic_follow_me_on, shadowOf(suivre.getDrawable()).getCreatedFromResId());

        // With the GPS provider off, a tap leaves following as it was, the mode card stays
        // inactive, and a snackbar offers the location settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        suivre.performClick();
        assertTrue(position.isFollowLocationEnabled());
        a.findViewById(R.id.aCardView).performClick();
        assertEquals("Activer le mode ballade", texte(R.id.balTextField));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Outils.textes(a.getWindow().getDecorView()).contains("Le GPS n'est pas activé"));
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void modeCardGoesThroughItsThreeStates() {
        ouvrir();
        View carte = a.findViewById(R.id.aCardView);
        // The first tap shows the compass fully opaque with an empty label, the second shows X,
        // and the third returns to the start and hides the compass again.
        carte.performClick();
        assertEquals("", texte(R.id.balTextField));
        assertEquals(1f, a.findViewById(R.id.idBoussole).getAlpha(), 0f);
        carte.performClick();
        assertEquals("X", texte(R.id.balTextField));
        carte.performClick();
        assertEquals("Activer le mode ballade", texte(R.id.balTextField));
        assertEquals(0f, a.findViewById(R.id.idBoussole).getAlpha(), 0f);

        carte.performClick();
        carte.performClick();
        // Left for 6 s in the X state, the label becomes _, and a tap from there goes back to X.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("_", texte(R.id.balTextField));
        carte.performClick();
        assertEquals("X", texte(R.id.balTextField));
    }

    @Test
    public void leavingStopsTrackingAndPauseStopsTheCompass() throws Exception {
        boussole();
        ouvrir();
        // The compass listener follows the lifecycle: registered while resumed, removed on pause.
        assertTrue(shadowOf(sm).hasListener(a));
        controller.pause();
        assertFalse(shadowOf(sm).hasListener(a));
        controller.resume();
        assertTrue(shadowOf(sm).hasListener(a));

        // Location updates go to a.tracker, which leaving through the toolbar removes.
        List<?> suivis = shadowOf(lm).getLocationUpdateListeners();
        assertTrue(suivis.contains(a.tracker));
        Outils.retour(a.toolbar);
        assertTrue(a.isFinishing());
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(a.tracker));

        // Left by the system back key before the bornes arrive: tracking ends, the answer is dropped.
        Ballade autre = Outils.fermerAvantLaReponse(() -> Robolectric.buildActivity(Ballade.class).setup()).get();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(autre.tracker));
    }
}
