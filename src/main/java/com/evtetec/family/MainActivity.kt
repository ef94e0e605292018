package com.evtetec.family

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import com.evtetec.family.ui.FamilyRoot
import com.evtetec.family.ui.theme.FamilyTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            FamilyGuardianApp()
        }
    }
}

@Composable
fun FamilyGuardianApp() {
    FamilyTheme { FamilyRoot() }
}
