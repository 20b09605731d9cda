/*
 * Turns accelerometer samples into shake callbacks. Start registers at UI rate and stop
 * unregisters and resets the streak. Each sample either breaks or extends a run of strong
 * readings, and a finished run fires only outside the throttle window.
 */
package com.landerex.telepath.feedback

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/**
 * 基于加速度计的摇一摇检测：加速度模长（以 g 为单位）连续 2 次 >= 阈值视为一次摇一摇，
 * 调用 [onShake]。含 3 秒节流。仅在 [start]~[stop] 期间监听。
 */
class ShakeDetector(context: Context, private val onShake: () -> Unit) : SensorEventListener {
    /**
     * This can be null; then isSupported is false and start does nothing.
     */
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    /**
     * Zero lets the first shake fire.
     */
    private var lastFiredAt = 0L
    private var hits = 0
    private var listening = false

    val isSupported: Boolean get() = accelerometer != null

    @Synchronized
    fun start() {
        // The listening flag prevents a second registration.
        if (listening || accelerometer == null) return
        sensorManager?.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
        listening = true
    }

    @Synchronized
    fun stop() {
        if (!listening) return
        sensorManager?.unregisterListener(this)
        listening = false
        // The reset keeps a streak from before stop from counting after a restart.
        hits = 0
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return
        val gx = event.values[0] / SensorManager.GRAVITY_EARTH
        val gy = event.values[1] / SensorManager.GRAVITY_EARTH
        val gz = event.values[2] / SensorManager.GRAVITY_EARTH
        // Gravity is included, so a phone at rest reads about 1 g. For example, readings of 2, 1.5
        // and 1 g on the three axes give sqrt(4 + 2.25 + 1) ≈ 2.69, which is over 2.4.
        val g = sqrt(gx * gx + gy * gy + gz * gz)
        if (g < THRESHOLD_G) { hits = 0; return } // 连续峰值过滤
        // The first strong sample returns here, and the second reaches 2 and continues.
        if (++hits < REQUIRED_HITS) return
        hits = 0
        val now = System.currentTimeMillis()
        // A run 2 s after the last shake is used up but dropped; one after 3 s fires.
        if (now - lastFiredAt < THROTTLE_MS) return
        lastFiredAt = now
        onShake()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    companion object {
        private const val THRESHOLD_G = 2.4f
        private const val THROTTLE_MS = 3000L
        private const val REQUIRED_HITS = 2
    }
}
