/*
 * Robolectric tests of CenPayDetail, each opened through MainActivity by Start.open with a bill
 * code. Tests that press a button first start a local HTTP service and point the cenpay.url
 * property at it. Start.press then waits for the screen's answer dialog, and the test checks its
 * message, presses OK and checks which single status view is shown. The @After method stops the
 * service and clears the property, so no test inherits another's URL.
 */
package com.example.chillpaydemo;

import static com.example.chillpaydemo.Start.STATUSES;
import static com.example.chillpaydemo.Start.open;
import static com.example.chillpaydemo.Start.press;
import static com.example.chillpaydemo.Start.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;

import cenpay.CenPayService;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class CenPayDetailTest {

    /**
     * Fields follow a leading bar and are split by carriage returns: tax ID, order number, a third
     * field, and the amount in hundredths, which the tests expect to show as 1500.50.
     */
    static final String BILL = "|010555512345600\rINV001\r20261223001\r150050";

    HttpServer service;

    // the stand-in in stubs/ on this machine, with the URL setting pointed at it
    void startService(String secretKey) throws IOException {
        // Port 0 lets the system pick a free port, which is read back from the server's address
        // for the URL; the key decides whether the screen's checksum matches.
        service = CenPayService.start(0, secretKey);
        System.setProperty("cenpay.url", "http://localhost:" + service.getAddress().getPort() + "/");
    }

    @After
    public void stopService() {
        if (service != null) {
            service.stop(0);
        }
        // Cleared even when no service was started, since noServiceShowsErrorStatus sets the
        // property without one.
        System.clearProperty("cenpay.url");
    }

    static void assertOnlyStatus(CenPayDetail screen, int shown) {
        for (int id : STATUSES) {
            // Each status view must be shown exactly when it is the expected one; the resource
            // entry name labels a failure with the offending view.
            assertEquals(screen.getResources().getResourceEntryName(id), id == shown, screen.findViewById(id).isShown());
        }
    }

    static void pressOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the OK click posted to the main looper, so status and button
        // changes are in place before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openingBillShowsTaxIdOrderNoAndAmount() {
        CenPayDetail screen = open(BILL);

        assertEquals("010555512345600", text(screen, R.id.taxID));
        assertEquals("INV001", text(screen, R.id.order_no));
        assertEquals("1500.50", text(screen, R.id.amount));
        assertEquals(View.GONE, screen.findViewById(R.id.linearLayout_status).getVisibility());
    }

    // the amount goes into the comma-joined checksum data and to the service: a decimal point in any locale
    @Test
    @Config(qualifiers = "de-rDE")
    public void amountKeepsDecimalPointInCommaLocale() {
        assertEquals("1500.50", text(open(BILL), R.id.amount));
    }

    @Test
    public void malformedBillShowsErrorStatus() {
        assertOnlyStatus(open("garbage"), R.id.text_status_error);
    }

    @Test
    public void successPostsAcceptedRecordAndHidesButtonsAfterOk() throws Exception {
        startService("YOUR_SECRET_KEY");
        CenPayDetail screen = open(BILL);
        ((RadioButton) screen.findViewById(R.id.rb_card)).setChecked(true);

        // With the card radio checked, the pay type sent is Card; the service echoes the record
        // status A, the pay type and the order number.
        AlertDialog dialog = press(screen, R.id.btn_success);
        assertEquals("Success : 0000 : Record A (Card) of order INV001 accepted", shadowOf(dialog).getMessage().toString());
        pressOk(dialog);

        assertOnlyStatus(screen, R.id.text_status_success);
        assertTrue(screen.findViewById(R.id.btn_success).getVisibility() == View.GONE
                && screen.findViewById(R.id.btn_cancel).getVisibility() == View.GONE);
    }

    @Test
    public void cancelPostsRecordStatusCAndShowsCancelStatus() throws Exception {
        startService("YOUR_SECRET_KEY");
        CenPayDetail screen = open(BILL);

        AlertDialog dialog = press(screen, R.id.btn_cancel);
        // With no radio checked, the pay type sent is Cash, and cancel sends record status C.
        assertEquals("Success : 0000 : Record C (Cash) of order INV001 accepted", shadowOf(dialog).getMessage().toString());
        pressOk(dialog);

        assertOnlyStatus(screen, R.id.text_status_cancel);
    }

    @Test
    public void refusedRecordShowsFailStatus() throws Exception {
        // The screen signs with a different key, so the checksum doesn't match and the answer is
        // code 9001.
        startService("ANOTHER_SECRET_KEY");
        CenPayDetail screen = open(BILL);

        AlertDialog dialog = press(screen, R.id.btn_success);
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Failes : 9001"));
        pressOk(dialog);

        assertOnlyStatus(screen, R.id.text_status_fail);
        // Unlike success, a refusal leaves the buttons visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_success).getVisibility());
    }

    @Test
    public void noServiceShowsErrorStatus() throws Exception {
        int freePort;
        // Binding port 0 and then closing the socket gives a port where nothing listens, so the
        // request fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        System.setProperty("cenpay.url", "http://localhost:" + freePort + "/");
        CenPayDetail screen = open(BILL);

        // press returns null when the error status appears without a dialog; the loading overlay
        // must be hidden again.
        assertNull(press(screen, R.id.btn_success));
        assertOnlyStatus(screen, R.id.text_status_error);
        assertEquals("loading overlay", View.GONE, screen.findViewById(R.id.frame).getVisibility());
    }

    @Test
    public void toolbarNavigationStartsMainActivity() {
        CenPayDetail screen = open(BILL);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The navigation icon is the toolbar's ImageButton child, and clicking it must start
        // MainActivity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }

        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
