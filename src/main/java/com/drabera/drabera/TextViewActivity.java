/*
 * Shows the text held in the static textToShow field in a TextView; the field is read only once in
 * onCreate, so it must be set before the activity starts.
 */
package com.drabera.drabera;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class TextViewActivity extends AppCompatActivity {

    public static String textToShow;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_text_view);

        TextView editText = findViewById(R.id.editText);
        editText.setText(textToShow);
    }
}
