/*
 * Exercises the home screen. demarrer builds a Dashbord and runs the main looper, menu fires a
 * drawer item and runs the looper again, and ouvert pops the next intent the activity started, or
 * null. Tests cover the saved theme, the permission and network checks before the map and the
 * walk, and the pages each card and drawer item opens. They also cover the theme switch, leaving,
 * and permission results. No @After runs, so each Dashbord built is left as it is.
 */
package com.example.terredememoire;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class DashbordTest {

    private Dashbord demarrer() {
        Dashbord a = Robolectric.buildActivity(Dashbord.class).setup().get();
        // Runs the main looper so anything posted during setup has run before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private void menu(Dashbord a, int id) {
        a.navigationView.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent ouvert(Dashbord a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void opensWithSavedThemeDrawerAndFourCards() {
        Dashbord a = demarrer();
        assertEquals(R.style.LightTheme, a.getThemeResId());
        // The default night mode is global to AppCompat, so it shows the value applied from the
        // saved preference, here false.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        for (int id : new int[]{R.id.carte, R.id.ballade, R.id.infos, R.id.web}) {
            assertTrue(a.findViewById(id).isShown());
        }
        assertEquals(6, a.navigationView.getMenu().size());

        // commit writes synchronously, so the Dashbord built next already reads modeNuit as true.
        a.getSharedPreferences("Menus", Context.MODE_PRIVATE).edit().putBoolean("modeNuit", true).commit();
        Dashbord b = demarrer();
        assertEquals(R.style.DarkTheme, b.getThemeResId());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void mapAndWalkOpenOnlyWithPermissionsAndNetwork() {
        Dashbord a = demarrer();
        a.findViewById(R.id.carte).performClick();
        // Without permissions, the map card only shows a dialog about storage, and nothing starts.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("L'autorisation d'accès au stockage est désactivée", Outils.message(ShadowDialog.getLatestDialog()));
        assertNull(ouvert(a));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, READ_EXTERNAL_STORAGE);
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be restored after simulating no connection.
        NetworkInfo reseau = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        menu(a, R.id.nav_ballade);
        // Offline, the walk item shows a custom toast whose view has id toast_no_internet instead
        // of opening.
        assertEquals(R.id.toast_no_internet, ShadowToast.getLatestToast().getView().getId());
        assertNull(ouvert(a));

        shadowOf(cm).setActiveNetworkInfo(reseau);
        // With permissions and network, both cards and both drawer items open their activity.
        a.findViewById(R.id.carte).performClick();
        assertEquals(CarteActivity.class.getName(), ouvert(a).getComponent().getClassName());
        a.findViewById(R.id.ballade).performClick();
        assertEquals(Ballade.class.getName(), ouvert(a).getComponent().getClassName());
        menu(a, R.id.nav_map);
        assertEquals(CarteActivity.class.getName(), ouvert(a).getComponent().getClassName());
        menu(a, R.id.nav_ballade);
        assertEquals(Ballade.class.getName(), ouvert(a).getComponent().getClassName());
    }

    @Test
    public void infosWebAndSettingsOpenTheirPages() {
        Dashbord a = demarrer();
        a.findViewById(R.id.infos).performClick();
        assertEquals(Infos.class.getName(), ouvert(a).getComponent().getClassName());
        menu(a, R.id.nav_info);
        // Builds Infos from the intent the drawer item started, which proves it targets Infos,
        // then checks that its back arrow finishes it.
        Infos infos = Robolectric.buildActivity(Infos.class, ouvert(a)).setup().get();
        Outils.retour(infos.findViewById(R.id.toolbar));
        assertTrue(infos.isFinishing());
        a.findViewById(R.id.web).performClick();
        assertEquals("http://balade-memoire.example/Acceuil", ouvert(a).getDataString());
        menu(a, R.id.nav_web);
        assertEquals(Intent.ACTION_VIEW, ouvert(a).getAction());
        menu(a, R.id.nav_autorisation);
        // Opens the app details settings for this package through a package: URI.
        Intent reglages = ouvert(a);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, reglages.getAction());
        assertEquals("package:com.example.terredememoire", reglages.getDataString());
    }

    @Test
    public void themeSwitchSavesAndAppliesNightMode() {
        Dashbord a = demarrer();
        menu(a, R.id.theme);
        // The switch lives in the theme item's action view and starts unchecked from the default
        // preference.
        Switch sw = a.navigationView.getMenu().findItem(R.id.theme).getActionView().findViewById(R.id.actionSwitch);
        assertFalse(sw.isChecked());
        sw.setChecked(true);
        // Checking it writes modeNuit as true and applies night mode at once.
        assertTrue(a.getSharedPreferences("Menus", Context.MODE_PRIVATE).getBoolean("modeNuit", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        sw.setChecked(false);
        // Read with default true, so the assertion holds only if false was written rather than the
        // key being absent.
        assertFalse(a.getSharedPreferences("Menus", Context.MODE_PRIVATE).getBoolean("modeNuit", true));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void backClosesDrawerThenAsksBeforeQuitting() {
        Dashbord a = demarrer();
        a.drawerLayout.openDrawer(GravityCompat.START);
        Outils.dessiner(a);
        assertTrue(a.drawerLayout.isDrawerOpen(GravityCompat.START));
        // With the drawer open, back only closes it and shows no dialog.
        a.onBackPressed();
        Outils.dessiner(a);
        assertFalse(a.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertNull(ShadowDialog.getLatestDialog());

        // Back with the drawer closed asks before quitting, and the negative button keeps the
        // activity.
        a.onBackPressed();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Voulez-vous quitter l'application ?", Outils.message(question));
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(a.isFinishing());

        // The quit item builds its own dialog, a new instance with the same message. Its positive
        // button finishes the activity once the looper runs.
        menu(a, R.id.quitter);
        AlertDialog quitter = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(question, quitter);
        assertEquals("Voulez-vous quitter l'application ?", Outils.message(quitter));
        quitter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void permissionResultsToastOrExplain() {
        Dashbord a = demarrer();
        int[] accordee = {PackageManager.PERMISSION_GRANTED};
        int[] refusee = {PackageManager.PERMISSION_DENIED};
        // A granted result toasts which permission was granted.
        a.onRequestPermissionsResult(0, new String[]{ACCESS_FINE_LOCATION}, accordee);
        assertEquals("Autorisation de localisation accordée", ShadowToast.getTextOfLatestToast());
        a.onRequestPermissionsResult(123, new String[]{READ_EXTERNAL_STORAGE}, accordee);
        assertEquals("Autorisation de Stockage accordée", ShadowToast.getTextOfLatestToast());

        // A denial while a rationale should be shown brings up an explanation dialog.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        a.onRequestPermissionsResult(0, new String[]{ACCESS_FINE_LOCATION}, refusee);
        assertTrue(Outils.message(ShadowDialog.getLatestDialog()).startsWith("Cette application à besoin de la localisation"));

        // A denial with no rationale brings up a dialog whose positive button opens this app's
        // settings page.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false);
        a.onRequestPermissionsResult(0, new String[]{ACCESS_FINE_LOCATION}, refusee);
        AlertDialog reglages = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("L'autorisation de localisation à été refusée catégoriquement :", Outils.message(reglages));
        reglages.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ouvert(a).getAction());
    }
}
