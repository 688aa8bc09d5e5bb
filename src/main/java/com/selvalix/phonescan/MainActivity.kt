package com.selvalix.phonescan

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import com.selvalix.phonescan.ui.ScanScreen
import com.selvalix.phonescan.ui.ScanViewModel

/** 앱의 시작: 카메라 권한을 묻고 스캔 화면을 띄운다. */
class MainActivity : ComponentActivity() {

    private val vm: ScanViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val granted = mutableStateOf(hasCamera())
        // Up to API 28 the gallery and Download folders are written directly, which needs storage access.
        val wanted = listOfNotNull(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE.takeIf { Build.VERSION.SDK_INT < Build.VERSION_CODES.Q }
        ).filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (wanted.isNotEmpty()) {
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                granted.value = hasCamera()
            }.launch(wanted.toTypedArray())
        }
        setContent {
            MaterialTheme { ScanScreen(vm, granted.value) }
        }
    }

    private fun hasCamera() =
        checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
}
