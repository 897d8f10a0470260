/*
 * Resolves the app's launch activity through the package manager, starts it under Robolectric and
 * drains the main looper, then prints the texts under the toolbar's parent and the navigation menu
 * tree before rendering the window into a PNG. The looper is idled first so work posted during
 * setup has run before anything is read or drawn.
 */
package com.example.terredememoire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as its launcher would, on Robolectric (the phone here), prints what the home
 * screen shows and saves it as target/dashbord.png. Not a test: run it with
 * mvn -q test -Dtest=LancerApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LancerApp {

    @Test
    @SuppressWarnings("unchecked")
    public void lancer() throws Exception {
        Intent lanceur = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // getLaunchIntentForPackage returns null when the package declares no launcher activity,
        // so this line would then throw a NullPointerException; the cast is unchecked, hence the
        // suppression.
        Class<? extends Activity> ecran = (Class<? extends Activity>) Class.forName(lanceur.getComponent().getClassName());
        // setup() drives the activity through create, start, resume and visible, so its views are
        // laid out and have a size.
        Activity a = Robolectric.buildActivity(ecran, lanceur).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Écran lancé : " + ecran.getSimpleName());
        // Starting from the toolbar's parent also takes in its sibling views, read depth-first,
        // one text a line.
        System.out.print("Barre d'outils et cartes :\n" + Outils.textes((View) a.findViewById(R.id.toolbar).getParent()));
        System.out.println("Menu latéral :");
        imprimer(((NavigationView) a.findViewById(R.id.nav_view)).getMenu(), "  ");

        View racine = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw IllegalArgumentException.
        Bitmap image = Bitmap.createBitmap(racine.getWidth(), racine.getHeight(), Bitmap.Config.ARGB_8888);
        racine.draw(new Canvas(image));
        // The path is relative to the working directory, and the target folder must already exist.
        try (OutputStream out = new FileOutputStream("target/dashbord.png")) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Capture : target/dashbord.png");
    }

    /**
     * Prints each title, then recurses into submenus with two more spaces, so a submenu item under
     * a top-level item is printed with four spaces.
     */
    private void imprimer(Menu menu, String marge) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println(marge + item.getTitle());
            if (item.hasSubMenu()) {
                imprimer(item.getSubMenu(), marge + "  ");
            }
        }
    }
}
