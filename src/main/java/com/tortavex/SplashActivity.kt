package com.tortavex

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenSecurity.protect(this)
        setContentView(R.layout.activity_splash)
        // The version label is fixed text and is not read from the build.
        findViewById<TextView>(R.id.splashVersion).text = "Version 3.0"
        // Opens login after 1.8 s and finishes the splash so that Back does not return to it;
        // a splash destroyed first (rotation, Back) cancels it.
        handler.postDelayed({
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }, 1800)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
