package com.example.chillpaydemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// Starts the app under Robolectric, its host here, as the README says:
//   mvn -q test -Dtest=Start -Dbill=<bill code> [-Dpress=btn_success|btn_cancel] [-Dcenpay.url=<service URL>]
// It launches MainActivity, puts the bill code into its field, presses its button, and prints what
// CenPayDetail shows; with -Dpress it presses that button, waits for the service's answer, prints the
// dialog and presses its OK.
@RunWith(RobolectricTestRunner.class)
public class Start {

    // the status views, of which the screen shows at most one
    static final int[] STATUSES = {R.id.text_status_success, R.id.text_status_fail, R.id.text_status_error, R.id.text_status_cancel};

    @Test
    public void start() throws InterruptedException {
        CenPayDetail screen = open(System.getProperty("bill", ""));
        String press = System.getProperty("press", "");
        if (!press.isEmpty()) {
            AlertDialog dialog = press(screen, screen.getResources().getIdentifier(press, "id", screen.getPackageName()));
            if (dialog != null) {
                System.out.println("dialog: " + shadowOf(dialog).getMessage());
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        System.out.println("tax ID: " + text(screen, R.id.taxID));
        System.out.println("order no: " + text(screen, R.id.order_no));
        System.out.println("amount: " + text(screen, R.id.amount));
        for (int id : STATUSES) {
            if (screen.findViewById(id).isShown()) {
                System.out.println("status: " + text(screen, id));
            }
        }
        System.out.println("buttons: " + (screen.findViewById(R.id.btn_success).isShown() ? "shown" : "hidden"));
    }

    // MainActivity with the bill code in its field and its button pressed: the screen it starts
    static CenPayDetail open(String bill) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.bill_code)).setText(bill);
        main.findViewById(R.id.btn_open).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(CenPayDetail.class, next).setup().get();
    }

    // the screen's HTTP thread answers through its Handler on the main looper: idle it until the answer
    // has come, as a dialog or the error status, for at most ten seconds
    static AlertDialog press(CenPayDetail screen, int buttonId) throws InterruptedException {
        screen.findViewById(buttonId).performClick();
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowAlertDialog.getLatestAlertDialog() != null) {
                return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            }
            if (screen.findViewById(R.id.text_status_error).getVisibility() == View.VISIBLE) {
                return null;
            }
            Thread.sleep(50);
        }
        return null;
    }

    static String text(CenPayDetail screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
