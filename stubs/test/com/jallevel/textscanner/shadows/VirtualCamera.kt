/*
 * Stand-in for the phone's camera under Robolectric: a back camera that CameraX 1.5.3 accepts
 * (without SCALER_STREAM_CONFIGURATION_MAP its init fails with "StreamConfigurationMap is null!"
 * and retries for ever). It binds and opens; no frames arrive, so what it "sees" comes from
 * ShadowPreviewView.scene.
 */
package com.jallevel.textscanner.shadows

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Size
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

fun addBackCamera(ctx: Context) {
    val cc = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(cc).apply {
        set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
        set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            // internal (HAL) formats: PRIVATE = 0x22, YUV_420_888 = 0x23, BLOB (JPEG) = 0x21
            .addOutputSize(ImageFormat.PRIVATE, Size(1920, 1080))
            .addOutputSize(ImageFormat.PRIVATE, Size(640, 480))
            .addOutputSize(ImageFormat.PRIVATE, Size(320, 240))   // fits Robolectric's small default display
            .addOutputSize(ImageFormat.YUV_420_888, Size(640, 480))
            .addOutputSize(ImageFormat.YUV_420_888, Size(320, 240))
            .addOutputSize(0x21, Size(1920, 1080))
            .build())
    }
    shadowOf(ctx.getSystemService(CameraManager::class.java)).addCamera("0", cc)
    shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
    shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
}
