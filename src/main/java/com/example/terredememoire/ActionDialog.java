/*
 * Builds a full-screen, untitled Dialog whose layout is picked by the caller's name string. The
 * constructor creates it once, and showDialog and dismiss then act on that same instance.
 */
package com.example.terredememoire;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;

public class ActionDialog {

    private Activity activity;
    private Dialog dialog;

    public ActionDialog(Activity _activity, String activiteAppelante) {
        this.activity = _activity;
        setDialog(activiteAppelante);
    }

    /**
     * Only "CarteActivity" and "Ballade" create a dialog, so callers must pass one of them. Any
     * other name leaves dialog null for the later calls.
     */
    private void setDialog(String activite) {
        if (activite.equals("CarteActivity")) {
            dialog = new Dialog(activity);
            // The title feature has to be requested before setContentView, so these two calls must
            // stay in this order.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog_carte_activity);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
        }
        if (activite.equals("Ballade")) {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog_ballade);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    public void showDialog() { dialog.show(); }

    public void dismiss() {
        dialog.dismiss();
    }

}
