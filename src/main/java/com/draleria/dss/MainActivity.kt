/*
 * Starts a Compose activity that draws edge to edge, wraps a full-screen Scaffold in the app theme
 * and shows a greeting inside the Scaffold's padding.
 */
package com.draleria.dss

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.draleria.dss.ui.theme.DSSTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content goes behind the system bars, so the innerPadding passed to Greeting keeps the
        // text clear of them.
        enableEdgeToEdge()
        setContent {
            DSSTheme {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    Greeting(
                        name = "Android",
                        modifier = Modifier.padding(innerPadding)
                    )
                }
            }
        }
    }
}

/**
 * Builds the text by interpolation, e.g. name "Android" shows "Hello Android!"; layout comes only
 * from the caller's modifier.
 */
@Composable
fun Greeting(name: String, modifier: Modifier = Modifier) {
    Text(
        text = "Hello $name!",
        modifier = modifier
    )
}

@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    DSSTheme {
    }
}
