package com.example.pranavi.faceswap_0710;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Says what each button of the photo editor does.
 */
public class Help extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
