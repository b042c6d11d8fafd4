/*
 * An activity that only shows the no-internet layout, drawn edge to edge, with no logic of its
 * own.
 */
package com.mivovio.app.commonui

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.mivovio.app.R

class NoInternetActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_no_internet)
    }
}
