/*
 * Stand-in for Google Play services' fused location provider, which no Robolectric device has (its
 * client fails at once there). LocationServices.getFusedLocationProviderClient answers from the
 * device's LocationManager, with the two members that requireCurrentLocation calls:
 * getCurrentLocation and lastLocation. It is listed in robolectric.properties, so it applies only
 * under Robolectric; the build keeps the real library.
 */
package com.valdavex.sales.stub

import android.content.Context
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
            val manager = context.getSystemService(LocationManager::class.java)!!
            return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, method, _ ->
                when (method.name) {
                    // The newest fix the device has; requireCurrentLocation then checks its age and accuracy.
                    "getCurrentLocation", "getLastLocation" -> Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
                    else -> throw UnsupportedOperationException(method.name)
                }
            } as FusedLocationProviderClient
        }
    }
}
