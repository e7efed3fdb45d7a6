package tech.velvivan.focusnow.utility

import android.content.Context
import android.hardware.SensorManager

/**
 * Holds the phone's SensorManager, looked up once from the application context.
 */
class SensorManagerHelper(context: Context) {
    val sensorManager: SensorManager =
        context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
}
