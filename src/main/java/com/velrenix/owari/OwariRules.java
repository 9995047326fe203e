/*
 * Shows the rules screen, rendering the HTML-formatted rules string resource through Html.fromHtml
 * so its tags become styled text.
 */
package com.velrenix.owari;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.TextView;

public class OwariRules extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owari_rules);
        TextView text = findViewById(R.id.rules);
        text.setText(Html.fromHtml(getString(R.string.rules)));
    }
}
