/*
 * Samples device metrics in the background into six lists and builds a BlackBox from the last
 * minute of each. A fast task every 500 ms records memory, app memory and disk use, and a slow
 * task every 2 s records battery, network and orientation. Each list drops its oldest entry at a
 * cap of one minute of samples and is written to shared preferences after every sample. The lists
 * are reloaded in the constructor, so history survives a restart. Sampling starts only through
 * updateSampling or ensureSampling.
 */
package com.syvinor.shake.internal;

import android.content.Context;

import com.syvinor.shake.internal.data.AppMemoryUsage;
import com.syvinor.shake.internal.data.BatteryUsage;
import com.syvinor.shake.internal.data.BlackBox;
import com.syvinor.shake.internal.data.DiskUsage;
import com.syvinor.shake.internal.data.MemoryUsage;
import com.syvinor.shake.internal.data.NetworkUsage;
import com.syvinor.shake.internal.data.Orientation;
import com.syvinor.shake.internal.data.TimeOccurred;
import com.syvinor.shake.internal.data.deviceinfo.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UsageTracker {

    public final Context context;

    public final FeatureToggles config;

    public final DeviceInfo deviceInfo;

    /**
     * Six threads for two periodic tasks; a fixed-rate task never overlaps itself, so each list
     * has one writer.
     */
    public final ScheduledThreadPoolExecutor executor;

    /**
     * Copy-on-write lists let buildBlackBox read while the sampler threads append and remove.
     */
    public CopyOnWriteArrayList<MemoryUsage> memoryUsages;

    public CopyOnWriteArrayList<AppMemoryUsage> appMemoryUsages;

    public CopyOnWriteArrayList<DiskUsage> diskUsages;

    public CopyOnWriteArrayList<BatteryUsage> batteryUsages;

    public CopyOnWriteArrayList<NetworkUsage> networkUsages;

    public CopyOnWriteArrayList<Orientation> orientations;

    /**
     * Null until sampling first starts and cancelled after stopSampling; ensureSampling replaces a
     * future in either state.
     */
    public ScheduledFuture fastSamplingFuture;
    public ScheduledFuture slowSamplingFuture;

    public UsageTracker(Context context, FeatureToggles config) {
        executor = new ScheduledThreadPoolExecutor(6);

        this.context = context;
        this.config = config;
        this.deviceInfo = new DeviceInfo(this.context);

        // Load saved values from storage
        this.memoryUsages = SharedPrefsLists.loadList(this.context, "KEY_MEMORY_USAGES", MemoryUsage.class);
        this.appMemoryUsages = SharedPrefsLists.loadList(this.context, "KEY_APP_MEMORY_USAGES", AppMemoryUsage.class);
        this.diskUsages = SharedPrefsLists.loadList(this.context, "KEY_DISK_USAGES", DiskUsage.class);
        this.batteryUsages = SharedPrefsLists.loadList(this.context, "KEY_BATTERY_USAGES", BatteryUsage.class);
        this.networkUsages = SharedPrefsLists.loadList(this.context, "KEY_NETWORK_USAGES", NetworkUsage.class);
        this.orientations = SharedPrefsLists.loadList(this.context, "KEY_ORIENTATIONS", Orientation.class);
    }

    /**
     * Meant to run whenever the black-box toggle may have changed; starting skips tasks already
     * running and stopping skips tasks already cancelled.
     */
    public void updateSampling() {
        if (config.isBlackBoxEnabled()) {
            ensureSampling();
        } else {
            stopSampling();
        }
    }

    /**
     * Returns null when the black box is disabled. A history with no sample yet stays empty.
     */
    public BlackBox buildBlackBox() {
        if (!config.isBlackBoxEnabled()) {
            return null;
        }

        // Each list is cut against its own newest sample, so the six histories can end at
        // different times.
        List<MemoryUsage> filteredMemoryUsages = filterLastMinute(memoryUsages);
        List<AppMemoryUsage> filteredAppMemoryUsages = filterLastMinute(appMemoryUsages);
        List<DiskUsage> filteredDiskUsages = filterLastMinute(diskUsages);
        List<BatteryUsage> filteredBatteryUsages = filterLastMinute(batteryUsages);
        List<NetworkUsage> filteredNetworkUsages = filterLastMinute(networkUsages);
        List<Orientation> filteredOrientations = filterLastMinute(orientations);

        return new BlackBox(filteredMemoryUsages, filteredAppMemoryUsages, filteredDiskUsages,
                filteredBatteryUsages, filteredNetworkUsages, filteredOrientations);
    }

    public final void ensureSampling() {
        if (fastSamplingFuture == null || fastSamplingFuture.isCancelled()) {
            startFastSampling();
        }

        if (slowSamplingFuture == null || slowSamplingFuture.isCancelled()) {
            startSlowSampling();
        }
    }

    public final void stopSampling() {
        if (slowSamplingFuture != null && !slowSamplingFuture.isCancelled()) {
            // cancel(false) lets a run in progress finish, so one more sample may still be
            // recorded and saved after this returns.
            slowSamplingFuture.cancel(false);
        }

        if (fastSamplingFuture != null && !fastSamplingFuture.isCancelled()) {
            fastSamplingFuture.cancel(false);
        }
    }

    public final void startFastSampling() {
        // Delay 0 takes the first sample at once; with a 500 ms period, the cap of 120 covers 60
        // s.
        fastSamplingFuture = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // One timestamp is shared by the three samples of a run so their times line up.
                String timeOccurred = DateUtils.formatDate(System.currentTimeMillis());
                recordMemoryUsage(timeOccurred);
                recordAppMemoryUsage(timeOccurred);
                recordDiskUsage(timeOccurred);
            }
        }, 0, 500, TimeUnit.MILLISECONDS);
    }

    public final void recordMemoryUsage(String timeOccurred) {
        // Removing before adding keeps the size at most 120: at 120 entries the oldest goes and
        // the new one makes it 120 again.
        if (memoryUsages.size() >= 120) {
            this.memoryUsages.remove(0);
        }

        MemoryUsage memoryUsage = new MemoryUsage(deviceInfo.getUsedMemory(), timeOccurred);
        memoryUsages.add(memoryUsage);

        // The whole list is saved as a fresh ArrayList snapshot on every sample.
        SharedPrefsLists.saveList(context, new ArrayList<>(memoryUsages), "KEY_MEMORY_USAGES");
    }

    public final void recordAppMemoryUsage(String timeOccurred) {
        // Same 120-entry cap as the memory history.
        if (appMemoryUsages.size() >= 120) {
            this.appMemoryUsages.remove(0);
        }

        AppMemoryUsage appMemoryUsage = new AppMemoryUsage(deviceInfo.getAppUsedMemory(), timeOccurred);
        appMemoryUsages.add(appMemoryUsage);

        SharedPrefsLists.saveList(context, new ArrayList<>(appMemoryUsages), "KEY_APP_MEMORY_USAGES");
    }

    public final void recordDiskUsage(String timeOccurred) {
        // Same 120-entry cap as the memory history.
        if (diskUsages.size() >= 120) {
            this.diskUsages.remove(0);
        }

        DiskUsage diskUsage = new DiskUsage(deviceInfo.getUsedDiskSpace(), timeOccurred);
        diskUsages.add(diskUsage);

        SharedPrefsLists.saveList(context, new ArrayList<>(diskUsages), "KEY_DISK_USAGES");
    }

    public final void startSlowSampling() {
        // With a 2000 ms period, the cap of 30 again covers 60 s.
        slowSamplingFuture = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                String timeOccurred = DateUtils.formatDate(System.currentTimeMillis());
                recordBatteryUsage(timeOccurred);
                recordNetworkUsage(timeOccurred);
                recordOrientation(timeOccurred);
            }
        }, 0, 2000, TimeUnit.MILLISECONDS);
    }

    public final void recordBatteryUsage(String timeOccurred) {
        // 30 entries × 2 s = 60 s, matching the window of filterLastMinute.
        if (batteryUsages.size() >= 30) {
            this.batteryUsages.remove(0);
        }

        BatteryUsage batteryUsage = new BatteryUsage(deviceInfo.getBatteryStatus(), deviceInfo.getBatteryLevel(), timeOccurred);
        batteryUsages.add(batteryUsage);

        SharedPrefsLists.saveList(context, new ArrayList<BatteryUsage>(batteryUsages), "KEY_BATTERY_USAGES");
    }

    public final void recordNetworkUsage(String timeOccurred) {
        if (networkUsages.size() >= 30) {
            this.networkUsages.remove(0);
        }

        // The network type and SSID are stored together in a single entry.
        NetworkUsage networkUsage = new NetworkUsage(deviceInfo.getNetworkType(), deviceInfo.getSSID(), timeOccurred);
        networkUsages.add(networkUsage);

        SharedPrefsLists.saveList(context, new ArrayList<NetworkUsage>(networkUsages), "KEY_NETWORK_USAGES");
    }

    public final void recordOrientation(String timeOccurred) {
        // Same 30-entry cap as the battery history.
        if (orientations.size() >= 30) {
            this.orientations.remove(0);
        }

        Orientation orientation = new Orientation(deviceInfo.getOrientation(), timeOccurred);
        orientations.add(orientation);

        SharedPrefsLists.saveList(context, new ArrayList<Orientation>(orientations), "KEY_ORIENTATIONS");
    }

    /**
     * Keeps the samples within one minute of the newest one, not of the current time; an empty
     * list gives an empty result. A copy is taken so the list does not change during the filter.
     */
    public final <T extends TimeOccurred> List<T> filterLastMinute(List<T> elements) {
        List<T> list = new ArrayList<>(elements);
        List<T> filteredList = new ArrayList<>();
        if (list.isEmpty()) return filteredList;

        // The last element is taken as the newest because samples are appended in time order. If
        // it was at 100000 ms, minDate is 40000: a sample at 40000 is kept and one at 39999 is
        // dropped.
        T lastElement = list.get(list.size() - 1);
        long maxDate = DateUtils.parseDate(lastElement.getTimeOccurred());
        long minDate = maxDate - TimeUnit.MINUTES.toMillis(1);

        for (T event : list) {
            long date = DateUtils.parseDate(event.getTimeOccurred());
            if (date >= minDate) {
                filteredList.add(event);
            }
        }

        return filteredList;
    }
}
