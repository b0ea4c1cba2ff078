/*
 * Activity that only shows the after-call layout when it is created.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.os.Bundle;

import com.ajwaatlk.dialer.app.R;

public class AfterCall extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aftercall);
    }

}
