/*
 * Shows a bill read from a scanned code, lets the user confirm or cancel its payment, and reports
 * the outcome to a remote payment service. onCreate splits the scanned text into tax ID, order
 * number, payment reference and amount and fills the screen. Each of the two buttons stamps the
 * current time, builds a comma-joined string ending in the secret key, hashes it with checksum,
 * and passes the fields plus the hash to getHttpPost. getHttpPost runs HttpRequestThread on a new
 * thread, which form-encodes and posts the fields and hands the reply to m_httpRequestHandler. The
 * handler calls ProcessHttpResponse on the main thread, where a dialog shows the status and its OK
 * button switches the screen to a success, cancel or fail state.
 */
package com.example.chillpaydemo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CenPayDetail extends BaseClass {

    Button btn_success, btn_cancel;
    TextView textStatus_Cancel,textStatus_Fail,textStatus_Error,textStatus_Success;
    TextView taxID, orderNo, amount, text_select;
    View lineV3, lineV4, overlay;
    /**
     * Parsed from the scanned text in onCreate and reused unchanged by both buttons; Amount is
     * already formatted with two decimals.
     */
    String TaxID, OrderNo, Amount;
    /**
     * ServiceID is sent as a request field and also starts the checksum string; SecretKey ends the
     * checksum string but is never put into the request fields.
     */
    String ServiceID = "YOUR_MERCHANT_CODE";
    String SecretKey = "YOUR_SECRET_KEY";
    /**
     * Per-request values: CustomerName and RefNo3 are empty, RefNo1 copies OrderNo, PayRefNo comes
     * from the scan, RespCode and RespMsg are fixed in onCreate, and PayType is read from the
     * radio group at each tap.
     */
    String CustomerName, RefNo1, RefNo3, PayRefNo, RespCode, RespMsg, PayType;
    LinearLayout linearLayout_status,linearLayout_type;
    private RadioGroup radioTypeGroup;
    private RadioButton radioTypeButton;
    ProgressBar spinner;
    FrameLayout frameLayout;
    /**
     * Endpoint for both the confirm and the cancel posts; a JVM system property named cenpay.url
     * replaces the default when it is set.
     */
    String urlConfirm = System.getProperty("cenpay.url", "https://sandbox-apibank2.chillpay.co/api/CenpayService");

    Toolbar toolbar;
    /**
     * Both formatters use the default locale and time zone and are applied to the same Date in
     * each tap, so PaymentDate and RefNo2 describe the same instant; RefNo2 is always 12 digits,
     * two each for year, month, day, hour, minute and second.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    String PaymentDate;
    DateFormat dateFormat2 = new SimpleDateFormat("yyMMddHHmmss");
    String RefNo2;
    String RecordStatus;
    /**
     * Data holds the last string fed to checksum, secret key included; Checksum holds its hex
     * digest, which is what gets sent.
     */
    String Data ="";
    String Checksum = "";
    /**
     * builder is created once in onCreate and reused for every dialog, so each setMessage and
     * setPositiveButton call replaces the previous dialog's settings before create.
     */
    AlertDialog alertDialog;
    AlertDialog.Builder builder;

    /**
     * Fills the bill from the scanned text passed as the CenPay extra and wires the buttons; if
     * parsing fails, the buttons get no listeners and only the error status is shown.
     */
    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cenpay_detail);

        overlay = findViewById(R.id.activity_cenpay);
        // Hides the status and navigation bars and lets the layout draw under them;
        // ProcessHttpResponse applies the same flag set to each dialog window.
        overlay.setSystemUiVisibility(
                             View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                               | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // The back arrow starts a new MainActivity rather than finishing this one.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
        });

        // Status rows and the spinner start hidden; ProcessHttpResponse or the catch below reveals
        // one status line later.
        linearLayout_status = findViewById(R.id.linearLayout_status);
        linearLayout_status.setVisibility(View.GONE);

        spinner = findViewById(R.id.progressBar1);
        spinner.setVisibility(View.GONE);

        frameLayout = findViewById(R.id.frame);
        radioTypeGroup = findViewById(R.id.rbType);
        // Read once here; the click handlers look the checked button up again before using it.
        int selectedId = radioTypeGroup.getCheckedRadioButtonId();
        radioTypeButton = findViewById(selectedId);

        try {
            // Expected layout of the extra: fields split on carriage returns, with index 0 the tax
            // ID (pipe characters stripped), 1 the order number, 2 the payment reference and 3 the
            // amount in hundredths. A null extra, fewer than four parts or a non-numeric amount
            // throws and lands in the catch at the end.
            String text_qr_code = getIntent().getStringExtra("CenPay");

            String[] data = text_qr_code.split("\r");
            taxID = findViewById(R.id.taxID);
            orderNo = findViewById(R.id.order_no);
            amount = findViewById(R.id.amount);

            TaxID = data[0].replace("|", "");
            OrderNo = data[1];

            // The scanned amount is in hundredths: "12550" becomes 125.5 and is formatted as
            // "125.50". Locale.US forces a dot as the decimal separator, so the hashed and sent
            // string does not depend on the device locale.
            Double AmountRaw = Double.parseDouble(data[3]) / 100;
            Amount = String.format(Locale.US, "%.2f", AmountRaw);
            CustomerName = "";
            // RefNo1 mirrors the order number; RespCode and RespMsg are fixed values sent with
            // both the confirm and the cancel request.
            RefNo1 = OrderNo;
            RefNo3 = "";
            PayRefNo = data[2];
            RespCode = "0100";
            RespMsg = "Success";

            taxID.setText(TaxID);
            orderNo.setText(OrderNo);
            amount.setText(Amount);

            text_select = findViewById(R.id.txt_select);

            lineV3 = findViewById(R.id.lineV3);
            lineV4 = findViewById(R.id.lineV4);

            textStatus_Fail = findViewById(R.id.text_status_fail);
            textStatus_Error = findViewById(R.id.text_status_error);
            textStatus_Success = findViewById(R.id.text_status_success);
            textStatus_Cancel = findViewById(R.id.text_status_cancel);
            linearLayout_type = findViewById(R.id.linearLayout_type);

            builder = new AlertDialog.Builder(this);
            builder.setTitle("Result Message");

            btn_success = findViewById(R.id.btn_success);
            btn_success.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the overlay and spinner; they stay until the user taps OK on the
                    // result dialog or the error status is shown.
                    loading();
                    // Lifts the StrictMode thread restrictions for the calling thread; the request
                    // itself still runs on a separate thread started by getHttpPost.
                    if (Build.VERSION.SDK_INT > 9) {
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(policy);
                    }

                    // One Date feeds both formatted stamps so they agree.
                    Date date = new Date();
                    // use the pay type currently selected, not the one checked at start
                    radioTypeButton = findViewById(radioTypeGroup.getCheckedRadioButtonId());
                    PayType = radioTypeButton.getText().toString();
                    PaymentDate = dateFormat.format(date);
                    RefNo2 = dateFormat2.format(date);
                    // A marks the confirm request; the cancel button sends C with otherwise
                    // identical steps.
                    RecordStatus = "A";

                    // Fifteen comma-joined values in a fixed order, secret key last; an empty
                    // field still adds its comma, so empty CustomerName yields ",," at that spot.
                    // The request fields below carry the first fourteen values plus the hash, so
                    // any change to a value here must be mirrored there, and the order must stay
                    // as written for the hash to come out the same.
                    Data = ServiceID + "," + TaxID + "," + OrderNo + "," + PaymentDate + "," + Amount + "," + PayType + "," +
                            CustomerName + "," + RefNo1 + "," + RefNo2 + "," + RefNo3 + "," +
                            RecordStatus + "," + PayRefNo + "," + RespCode + "," + RespMsg + "," +
                            SecretKey;

                    Checksum  = checksum(Data);

                    // The JSON object only carries the fields; encodeParams later turns it into a
                    // form body inside HttpRequestThread.
                    final JSONObject params = new JSONObject();
                    try {
                        params.put("ServiceID", ServiceID);
                        params.put("TaxID", TaxID);
                        params.put("OrderNo", OrderNo);
                        params.put("PaymentDate", PaymentDate);
                        params.put("Amount", Amount);
                        params.put("PayType", PayType);
                        params.put("CustomerName", CustomerName);
                        params.put("RefNo1", RefNo1);
                        params.put("RefNo2", RefNo2);
                        params.put("RefNo3", RefNo3);
                        params.put("RecordStatus", RecordStatus);
                        params.put("PayRefNo", PayRefNo);
                        params.put("RespCode", RespCode);
                        params.put("RespMsg", RespMsg);
                        params.put("Checksum", Checksum);

                        // Request id 0 tells ProcessHttpResponse that this reply belongs to a
                        // confirm.
                        getHttpPost(urlConfirm, 0, params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            btn_cancel = findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same steps as the confirm button except RecordStatus and the request id.
                    loading();
                    if (Build.VERSION.SDK_INT > 9) {
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(policy);
                    }

                    Date date = new Date();
                    // use the pay type currently selected, not the one checked at start
                    radioTypeButton = findViewById(radioTypeGroup.getCheckedRadioButtonId());
                    PayType = radioTypeButton.getText().toString();
                    PaymentDate = dateFormat.format(date);
                    RefNo2 = dateFormat2.format(date);
                    // C marks a cancellation; it changes the hash as well as the sent field.
                    RecordStatus = "C";

                    Data = ServiceID + "," + TaxID + "," + OrderNo + "," + PaymentDate + "," + Amount + "," + PayType + "," +
                            CustomerName + "," + RefNo1 + "," + RefNo2 + "," + RefNo3 + "," +
                            RecordStatus + "," + PayRefNo + "," + RespCode + "," + RespMsg + "," +
                            SecretKey;

                    Checksum  = checksum(Data);

                    final JSONObject params = new JSONObject();
                    try {
                        params.put("ServiceID", ServiceID);
                        params.put("TaxID", TaxID);
                        params.put("OrderNo", OrderNo);
                        params.put("PaymentDate", PaymentDate);
                        params.put("Amount", Amount);
                        params.put("PayType", PayType);
                        params.put("CustomerName", CustomerName);
                        params.put("RefNo1", RefNo1);
                        params.put("RefNo2", RefNo2);
                        params.put("RefNo3", RefNo3);
                        params.put("RecordStatus", RecordStatus);
                        params.put("PayRefNo", PayRefNo);
                        params.put("RespCode", RespCode);
                        params.put("RespMsg", RespMsg);
                        params.put("Checksum", Checksum);

                        // Request id 2 routes the reply to the cancel branch of
                        // ProcessHttpResponse.
                        getHttpPost(urlConfirm, 2, params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            // Reached when the scanned text can't be parsed; no button listeners were attached, so
            // the screen only shows the error status.
            linearLayout_status.setVisibility(View.VISIBLE);
            // the failure may come before the status views were looked up
            textStatus_Error = findViewById(R.id.text_status_error);
            textStatus_Error.setVisibility(View.VISIBLE);

            Log.e("Log", ex.toString());
        }
    }

    /**
     * Covers the screen with the frame and spinner while a request is in flight; nothing in this
     * method hides them again.
     */
    public void loading(){
        spinner.setVisibility(View.VISIBLE);
        frameLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the MD5 digest of data as 32 lowercase hex characters. getBytes uses the platform
     * default charset, so non-ASCII text is hashed in that encoding. Returns an empty string if
     * MD5 is unavailable.
     */
    public String checksum(final String data)  {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Runs on the main thread via m_httpRequestHandler. Reads StatusCode and StatusMessage from
     * the JSON reply; "0000" counts as success and anything else as failure. Ids other than 0 and
     * 2 are ignored.
     */
    void ProcessHttpResponse(int requestId, String resp) {
        try {
            if (requestId == 0) {
                JSONObject jsonObject = new JSONObject(resp);

                String submit_code = jsonObject.getString("StatusCode");
                String submit_mesg = jsonObject.getString("StatusMessage");

                // Confirm accepted: the dialog's OK handler locks the screen into the success
                // state.
                if (submit_code.equals("0000")) {
                    alertDialog = builder.setMessage("Success : " + submit_code + " : " + submit_mesg)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Buttons, the pay type choice and the separators are hidden
                                    // so no second request can be sent; the back icon becomes a
                                    // home icon that still starts MainActivity.
                                    linearLayout_status.setVisibility(View.VISIBLE);
                                    textStatus_Error.setVisibility(View.GONE);
                                    textStatus_Fail.setVisibility(View.GONE);
                                    textStatus_Success.setVisibility(View.VISIBLE);
                                    textStatus_Cancel.setVisibility(View.GONE);

                                    spinner.setVisibility(View.GONE);
                                    frameLayout.setVisibility(View.GONE);
                                    btn_success.setVisibility(View.GONE);
                                    btn_cancel.setVisibility(View.GONE);
                                    linearLayout_type.setVisibility(View.GONE);
                                    text_select.setVisibility(View.GONE);
                                    lineV3.setVisibility(View.GONE);
                                    lineV4.setVisibility(View.GONE);
                                    toolbar.setNavigationIcon(R.drawable.ic_home);
                                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                            startActivity(intent);
                                        }
                                    });

                                    toolbar.invalidate();
                                }
                            }).create();

                    // The window is made unfocusable before show so its appearance does not bring
                    // the system bars back, the immersive flags are then applied to its decor
                    // view, and focusability is restored afterwards so the dialog can take key
                    // input.
                    alertDialog.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    alertDialog.show();

                    alertDialog.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                } else {
                    // Rejected confirm: OK shows the fail line and removes the overlay but leaves
                    // both buttons in place, so the user can send again.
                    alertDialog = builder.setMessage("Failes : " + submit_code + " : " + submit_mesg)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    linearLayout_status.setVisibility(View.VISIBLE);
                                    textStatus_Error.setVisibility(View.GONE);
                                    textStatus_Fail.setVisibility(View.VISIBLE);
                                    textStatus_Success.setVisibility(View.GONE);
                                    textStatus_Cancel.setVisibility(View.GONE);
                                    spinner.setVisibility(View.GONE);
                                    frameLayout.setVisibility(View.GONE);
                                }
                            }).create();

                    // Same focus and immersive handling as the success dialog.
                    alertDialog.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    alertDialog.show();

                    alertDialog.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            } else if (requestId == 2) {
                // Cancel reply: handled as above, but a success shows the cancel status line
                // instead of the success one.
                JSONObject jsonObject = new JSONObject(resp);

                String submit_code = jsonObject.getString("StatusCode");
                String submit_mesg = jsonObject.getString("StatusMessage");

                if (submit_code.equals("0000")) {
                    alertDialog = builder.setMessage("Success : " + submit_code + " : " + submit_mesg)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    linearLayout_status.setVisibility(View.VISIBLE);
                                    textStatus_Error.setVisibility(View.GONE);
                                    textStatus_Fail.setVisibility(View.GONE);
                                    textStatus_Success.setVisibility(View.GONE);
                                    textStatus_Cancel.setVisibility(View.VISIBLE);

                                    spinner.setVisibility(View.GONE);
                                    frameLayout.setVisibility(View.GONE);
                                    btn_success.setVisibility(View.GONE);
                                    btn_cancel.setVisibility(View.GONE);
                                    linearLayout_type.setVisibility(View.GONE);
                                    text_select.setVisibility(View.GONE);
                                    lineV3.setVisibility(View.GONE);
                                    lineV4.setVisibility(View.GONE);

                                    toolbar.setNavigationIcon(R.drawable.ic_home);
                                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                            startActivity(intent);
                                        }
                                    });

                                    toolbar.invalidate();
                                }
                            }).create();

                    alertDialog.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    alertDialog.show();

                    alertDialog.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                } else {
                    // A rejected cancel behaves like a rejected confirm: fail status shown,
                    // buttons kept.
                    alertDialog = builder.setMessage("Failes : " + submit_code + " : " + submit_mesg)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    linearLayout_status.setVisibility(View.VISIBLE);
                                    textStatus_Error.setVisibility(View.GONE);
                                    textStatus_Fail.setVisibility(View.VISIBLE);
                                    textStatus_Success.setVisibility(View.GONE);
                                    textStatus_Cancel.setVisibility(View.GONE);
                                    spinner.setVisibility(View.GONE);
                                    frameLayout.setVisibility(View.GONE);
                                }
                            }).create();

                    alertDialog.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    alertDialog.show();

                    alertDialog.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            }
        } catch (Exception ex) {
            // Catches an empty or non-JSON reply, which is what a failed connection yields because
            // HttpRequestThread still posts whatever it read; an empty body makes new JSONObject
            // throw, so the overlay is cleared and the error line shown.
            spinner.setVisibility(View.GONE);
            frameLayout.setVisibility(View.GONE);
            linearLayout_status.setVisibility(View.VISIBLE);
            textStatus_Error.setVisibility(View.VISIBLE);

            Log.e("Log", ex.toString());
        }
    }

    /**
     * Starts one new thread per call; the reply arrives later through m_httpRequestHandler, so
     * this returns before the request is sent.
     */
    public void getHttpPost(String url, int requestId, JSONObject params) {
        try {
            HttpRequestThread req = new HttpRequestThread();
            req.SetRequestParam(url, requestId, params);
            Thread reqThread = new Thread(req);
            reqThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Post Method
    public class HttpRequestThread implements Runnable {
        /**
         * Replaced in SetRequestParam by a copy made through a toString round trip, so later
         * changes to the caller's object don't reach the request.
         */
        JSONObject Params = new JSONObject();
        String Url;
        int RequestId;

        /**
         * Must be called before the thread starts; run reads these three fields.
         */
        public void SetRequestParam(String url, int requestId, JSONObject params) throws JSONException {
            Url = url;
            RequestId = requestId;
            Params = new JSONObject(params.toString());
        }

        /**
         * Posts Params as a UTF-8 form body with the merchant code and API key headers, reads the
         * reply, and always sends a message to m_httpRequestHandler, even after an exception, so
         * the screen can leave its loading state.
         */
        @Override

        public void run() {
            URL url;
            HttpURLConnection urlConnection = null;
            StringBuilder str = new StringBuilder();

            try {
                String MerchantCode = "YOUR_MERCHANT_CODE";
                String ApiKey = "YOUR_API_KEY";

                url = new URL(Url);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                // The merchant code and API key go as headers on every request, separate from the
                // hashed body fields.
                urlConnection.addRequestProperty("X-CHILLPAY-MerchantCode", MerchantCode);
                urlConnection.addRequestProperty("X-CHILLPAY-ApiKey", ApiKey);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                // The body must be fully written and closed before getInputStream, which sends the
                // request and waits for the reply.
                writer.write(encodeParams(Params));
                writer.flush();
                writer.close();
                os.close();

                // Read
                BufferedReader bf = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream()));
                String line = "";

                // Lines are trimmed and joined without separators, so a pretty-printed JSON reply
                // becomes one compact string that still parses.
                while ((line = bf.readLine()) != null) {
                    str.append(line.trim());
                }
                bf.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // what = 1 is the only value the handler acts on, and RequestId lets
            // ProcessHttpResponse pick the confirm or cancel branch. If reading failed, Response
            // holds whatever was read, often an empty string.
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putInt("RequestId", RequestId);
            b.putString("Response", str.toString());
            msg.setData(b);
            msg.what = 1;
            m_httpRequestHandler.sendMessage(msg);
        }
    }

    /**
     * Created while the activity is constructed, so the no-argument constructor binds it to the
     * main thread's looper; handleMessage therefore runs ProcessHttpResponse on the UI thread,
     * where views can be changed.
     */
    Handler m_httpRequestHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Bundle b = msg.getData();
                ProcessHttpResponse(b.getInt("RequestId"), b.getString("Response"));
            }
        }
    };

    /**
     * Builds key=value pairs joined by &, each part URL-encoded as UTF-8, in the order
     * params.keys() returns. Spaces become + and a slash becomes %2F, so a value like A B/C
     * encodes as A+B%2FC. An empty JSON object yields an empty string.
     */
    private static String encodeParams(JSONObject params) throws Exception {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Iterator<String> itr = params.keys(); itr.hasNext(); ) {
            String key = itr.next();
            Object value = params.get(key);
            // first suppresses the & before the first pair only.
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(key, "UTF-8"))
                    .append("=")
                    .append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Defers entirely to the superclass, unlike the toolbar icon, which starts MainActivity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
