package com.zenladex.care

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenladex.care.ui.theme.CustomerCareTheme
import com.zenladex.care.ui.theme.FontSize

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Throws if the manifest's application class is not CareApp.
        val repository = (application as CareApp).repository

        setContent {
            // NORMAL is used until the repository's first value arrives.
            val fontSize by repository.fontSize.collectAsStateWithLifecycle(initialValue = FontSize.NORMAL)
            CustomerCareTheme(fontSize = fontSize) {
                CareApp()
            }
        }
    }
}
