/*
 * Shows a fixed layout; closing it plays a slide animation.
 */
package com.draratra.proxy.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.draratra.proxy.R

/**
 * Questions and answers about the app.
 */
class FaqActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the animation applies to this closing transition.
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left)
    }
}
