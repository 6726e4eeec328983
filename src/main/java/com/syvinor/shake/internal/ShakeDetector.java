/*
 * Detects shake gestures from the accelerometer. Each reading is marked strong or not by its
 * magnitude and added to a sliding time window. When the window spans at least 0.25 s and at least
 * three quarters of its samples are strong, the window is cleared and the listener is called.
 * start registers for readings, and stop unregisters and empties the window. Samples form a linked
 * list whose nodes are reused from a pool rather than allocated for each reading.
 */
package com.syvinor.shake.internal;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {
    public int threshold;
    public SensorManager sensorManager;
    public Sensor sensor;
    public final ShakeListener listener;
    public final ShakeWindow window = new ShakeWindow();

    /**
     * Listener notified about shake gestures.
     */
    public interface ShakeListener {

        /**
         * Called when a shake gesture has been detected.
         */
        void onShake();

    }

    /**
     * Creates a ShakeDetector with the provided listener.
     */
    public ShakeDetector(ShakeListener listener) {
        // In m/s², compared against the accelerometer reading including gravity, so a device at
        // rest, at about 9.8, stays below 11.
        threshold = 11;
        this.listener = listener;
    }

    /**
     * Stops listening for shake gestures.
     */
    public void stop() {
        // Acts only after a successful start, so repeated calls do nothing.
        if (sensor != null) {
            sensorManager.unregisterListener(this, sensor);
            sensorManager = null;
            sensor = null;
            window.clear();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean exceedsThreshold = exceedsThreshold(event);
        window.addSample(event.timestamp, exceedsThreshold);

        if (window.isShakeDetected()) {
            // Clearing restarts the window, so one burst of motion fires onShake once and not on
            // every following reading.
            window.clear();
            listener.onShake();
        }
    }

    public final boolean exceedsThreshold(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Comparing squares skips the square root: 11 gives 121, so a reading of (6, 6, 8), which
        // gives 36+36+64=136, counts as strong.
        float magnitudeSquared = x * x + y * y + z * z;
        return magnitudeSquared > threshold * threshold;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Nothing
    }

    /**
     * Starts listening for shake gestures.
     *
     * @param manager the sensor manager used to register for shake events. Typically from
     *                {@code Context.getSystemService(Context.SENSOR_SERVICE)}.
     * @return true if sensors are supported, false otherwise.
     */
    public boolean start(SensorManager manager) {
        // When already started, returns true without registering again.
        if (sensor != null) {
            return true;
        }

        sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        if (sensor != null) {
            sensorManager = manager;
            // The fastest rate gives more readings inside the 0.25 to 0.5 s window.
            manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }

        return sensor != null;
    }

    public static class ShakeWindow {
        /**
         * Timestamps are SensorEvent nanoseconds: the window ends must be at least 250 ms apart to
         * be judged, and samples more than 500 ms older than the newest are evicted.
         */
        private static final long MIN_WINDOW_DURATION_NANOS = 250_000_000L;
        private static final long MAX_WINDOW_DURATION_NANOS = 500_000_000L;
        /**
         * Eviction stops once fewer than four samples remain, so a sparse stream still keeps a few
         * for the ratio.
         */
        private static final int MIN_SAMPLE_COUNT = 4;

        public final SamplePool pool = new SamplePool();
        public Sample head;
        public Sample tail;

        public int sampleCount;
        public int shakeSampleCount;

        public void clear() {
            while (head != null) {
                Sample next = head.next;
                pool.recycle(head);
                head = next;
            }

            tail = null;
            sampleCount = 0;
            shakeSampleCount = 0;
        }

        public void addSample(long timestamp, boolean isShake) {
            long purgeThreshold = timestamp - MAX_WINDOW_DURATION_NANOS;
            evictOlderThan(purgeThreshold);

            Sample sample = pool.obtain();
            sample.timestamp = timestamp;
            sample.counted = isShake;
            sample.next = null;
            if (tail != null) {
                tail.next = sample;
            }
            tail = sample;
            if (head == null) {
                head = sample;
            }
            sampleCount++;
            if (isShake) {
                shakeSampleCount++;
            }
        }

        public boolean isShakeDetected() {
            if (tail == null || head == null) {
                return false;
            }

            long windowDuration = tail.timestamp - head.timestamp;

            if (windowDuration < MIN_WINDOW_DURATION_NANOS) {
                return false;
            }

            // Uses shifts for n/2 + n/4, about 75%: 8 samples need 4+2=6 strong ones, and 10 need
            // 5+2=7.
            int requiredShakeSamples = (sampleCount >> 1) + (sampleCount >> 2);
            return shakeSampleCount >= requiredShakeSamples;
        }

        public void evictOlderThan(long purgeThreshold) {
            while (sampleCount >= MIN_SAMPLE_COUNT && head != null && (purgeThreshold - head.timestamp > 0)) {
                // A strong head also lowers shakeSampleCount, keeping both counters in step with
                // the list.
                if (head.counted) {
                    shakeSampleCount--;
                }
                sampleCount--;

                Sample removed = head;
                head = removed.next;
                // Keeps tail null when the list empties, so the next add sets both ends.
                if (head == null) {
                    tail = null;
                }

                pool.recycle(removed);
            }
        }
    }

    public static class Sample {
        public long timestamp;
        public boolean counted;
        public Sample next;
    }

    public static class SamplePool {
        public Sample head;

        /**
         * Reuses a recycled Sample when one is free, and addSample overwrites all its fields.
         */
        public Sample obtain() {
            Sample element;
            if (head == null) {
                element = new Sample();
            } else {
                element = head;
                head = element.next;
            }

            return element;
        }

        public void recycle(Sample element) {
            // Pushes the element onto the free list, so the caller must not use it afterwards.
            element.next = head;
            head = element;
        }
    }
}
