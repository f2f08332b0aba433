/*
 * Entry screen: a button press starts CenPayDetail, passing whatever text the bill-code field
 * holds in the "CenPay" extra.
 */
package com.example.chillpaydemo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class MainActivity extends BaseClass {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        final EditText billCode = findViewById(R.id.bill_code);
        findViewById(R.id.btn_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, CenPayDetail.class);
                // The text is passed unchecked; the tests open CenPayDetail with a malformed code
                // and expect its error status.
                intent.putExtra("CenPay", billCode.getText().toString());
                startActivity(intent);
            }
        });
    }
}
