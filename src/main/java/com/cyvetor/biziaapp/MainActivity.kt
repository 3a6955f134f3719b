package com.cyvetor.biziaapp

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // BiziaApp is the root of the Compose content for this activity.
        setContent {
            BiziaApp()
        }
    }
}
