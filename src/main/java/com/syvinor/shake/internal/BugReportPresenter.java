/*
 * Turns a ShakeReport and an optional screenshot path into display text and pushes it to the
 * presenter's view. populateView is the single entry point: it calls each formatting getter in
 * turn and hands the result to a matching view setter. The getters read report fields and format
 * them through Android string resources, so the Context must be able to resolve the app's
 * resources and assets. The three public fields are set once in the constructor and only read
 * afterwards. Two choices are made from the data: the network line (cellular, Wi-Fi or offline)
 * and the permissions description (depending on whether anything is granted).
 */
package com.syvinor.shake.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;

import com.syvinor.shake.R;
import com.syvinor.shake.internal.data.Permission;
import com.syvinor.shake.internal.data.ShakeReport;
import com.syvinor.shake.internal.data.deviceinfo.NetworkType;

import java.util.ArrayList;
import java.util.List;

public class BugReportPresenter extends BasePresenter<ReportView> implements TouchListener {

    public ShakeReport report;
    public String screenshotPath;
    public Context context;

    public BugReportPresenter(Context context, ShakeReport report, String screenshotPath) {
        this.context = context;
        this.report = report;
        this.screenshotPath = screenshotPath;
    }

    /**
     * Returns true only when Integer.parseInt accepts the string. Null, non-numeric text such as
     * "WIFI", and numbers outside int range such as "3000000000" all return false.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
        return true;
    }

    @Override
    public void populateView() {

        view.setOs(getOsText());
        view.setAppVersion(getAppVersionText());
        view.setNetwork(getNetworkText());
        view.setCurrentView(report.getCurrentView());
        // Locale codes use a hyphen in the view, so "en_US" is shown as "en-US".
        view.setLocale(report.getLocale().replace("_", "-"));
        view.setMemoryUsage(getMemoryUsage());
        view.setMemoryUsedByApp(getMemoryUsedByApp());
        view.setStorage(getStorageText());
        view.setResolution(getResolutionSpan());
        view.setDensity(getDensityBucket());
        view.setShakeVersion(report.getShakeAppVersion());
        view.setQuickFacts(withQuickFacts(report.getQuickFacts()));

        // The screenshot is optional; with a null path no bitmap is decoded and setScreenshot is
        // not called.
        if (screenshotPath != null) {
            view.setScreenshot(FileUtils.decodeBitmap(screenshotPath));
        }

        // The granted list is built once and reused, so the shown list and the chosen description
        // always agree.
        List<String> permissions = getGrantedPermissions();
        view.setGrantedPermissions(permissions);
        view.setPermissionsDescription(getPermissionsDescriptionRes(permissions));
    }

    /**
     * An empty list, meaning nothing was granted, selects the first resource; a list with any
     * entry selects the second.
     */
    public final int getPermissionsDescriptionRes(List<String> permissions) {
        if (permissions.isEmpty()) {
            return R.string.inspect_bug_all_dangerous_permissions_description;
        }

        return R.string.inspect_bug_other_dangerous_permissions_description;
    }

    public final SpannableString getResolutionSpan() {
        String resolution = getResolutionText();

        // The separator character (U+2715) is drawn with the dingbat font
        int startIndex = resolution.indexOf('\u2715');
        // The typeface is loaded from assets on every call; nothing here caches it.
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/ZapfDingbatsITC.otf");

        CustomTypefaceSpan resolutionFont = new CustomTypefaceSpan("", typeFace);

        SpannableString spannable = new SpannableString(resolution);
        // Only one character gets the span: the first U+2715 in the text. The rest of the
        // resolution text keeps the view's font.
        spannable.setSpan(resolutionFont, startIndex, startIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    public final String getMemoryUsedByApp() {
        // The used app memory is cast to int, so any fractional part is dropped before formatting.
        return context.getString(R.string.inspect_bug_memory_used_by_app_placeholder, (int) report.getUsedAppMemory());
    }

    public final String getMemoryUsage() {
        // The percentage is the used/available ratio times 100, rounded by Math.round. The used
        // figure is truncated to a whole number for display, while the available figure is passed
        // unchanged.
        long memUsage = Math.round((report.getUsedMemory() / report.getAvailableMemory()) * 100.0);
        return context.getString(R.string.inspect_bug_memory_usage_placeholder, memUsage, (long) report.getUsedMemory(), report.getAvailableMemory());
    }

    /**
     * The order of checks matters. A numeric type is treated as cellular first, then a
     * case-insensitive match on the Wi-Fi value is tried. Any other text falls through to the
     * offline message.
     */
    public final String getNetworkText() {
        String cellularType = getNetworkLabel(report.getNetworkType());

        if (cellularType != null) {
            return context.getString(R.string.inspect_bug_cellular_placeholder, cellularType);
        }

        if (report.getNetworkType().equalsIgnoreCase(NetworkType.WIFI.getValue())) {
            return context.getString(R.string.inspect_bug_wifi_placeholder, getSsid());
        }

        return context.getString(R.string.inspect_bug_offline_placeholder);
    }

    public final String getSsid() {
        // Both a null and an empty network name show the unknown-SSID string.
        if (TextUtils.isEmpty(report.getNetworkName())) {
            return context.getString(R.string.inspect_bug_ssid_unknown);
        }

        return report.getNetworkName();
    }

    public final String getOsText() {
        return context.getString(R.string.inspect_bug_os_placeholder, report.getOs(), report.getOsVersion());
    }

    public final List<String> getGrantedPermissions() {
        List<String> grantedPermissions = new ArrayList<>();

        for (Permission permission : report.getPermissions()) {
            if (permission.isGranted()) {
                String permissionName = PermissionReader.formatPermissionName(permission.getName());
                grantedPermissions.add(permissionName);
            }
        }

        return grantedPermissions;
    }

    public final String getResolutionText() {
        // The placeholder receives the height before the width.
        return context.getString(R.string.inspect_bug_resolution_placeholder, report.getScreenHeight(), report.getScreenWidth());
    }

    public final String getDensityBucket() {
        int density = report.getDensity();

        String bucketName;

        // Buckets are matched on exact dpi values only. For example 420 gives "xxhdpi" and 280
        // gives "xhdpi", while an unlisted value such as 213 gives the localized unknown string.
        switch (density) {
            case 120:
                bucketName = "ldpi";
                break;
            case 160:
                bucketName = "mdpi";
                break;
            case 240:
                bucketName = "hdpi";
                break;
            case 340:
            case 360:
            case 400:
            case 420:
            case 440:
            case 480:
                bucketName = "xxhdpi";
                break;
            case 260:
            case 280:
            case 300:
            case 320:
                bucketName = "xhdpi";
                break;
            case 560:
            case 640:
                bucketName = "xxxhdpi";
                break;
            default:
                bucketName = context.getString(R.string.inspect_bug_density_unknown);
                break;
        }

        return bucketName;
    }

    public final String getStorageText() {
        // The cast to double keeps the percentage from truncating when the sizes are integers:
        // used 5000 of 20000 gives 25.
        long usedPercent = Math.round(((double) report.getUsedDiskSpace() / report.getAvailableDiskSpace()) * 100);
        // Sizes are divided by 1024 and rounded to one decimal: 5000 / 1024 = 4.8828, times 10 is
        // 48.828, which rounds to 49 and becomes 4.9.
        double usedDiskSpace = Math.round(report.getUsedDiskSpace() / 1024.0 * 10.0d) / 10.0d;
        double availableDiskSpace = Math.round(report.getAvailableDiskSpace() / 1024.0 * 10.0d) / 10.0d;

        return context.getString(R.string.inspect_bug_used_storage_placeholder, usedPercent, usedDiskSpace, availableDiskSpace);
    }

    public final String getAppVersionText() {
        return context.getString(R.string.inspect_bug_app_version_placeholder, report.getAppVersion(), report.getBuildVersion());
    }

    // Returns null when the network type is not a numeric cellular type
    public final String getNetworkLabel(String type) {
        // A numeric code with no matching case, such as "0", returns the unknown-network string
        // rather than null. getNetworkText therefore still reports it as a cellular connection.
        if (isInteger(type)) {
            switch (Integer.parseInt(type)) {
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return "CDMA";
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return "EDGE";
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return "eHRPD";
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return " EVDO revision 0";
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return " EVDO revision A";
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return " EVDO revision B";
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "GPRS";
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return "HSDPA";
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return "HSPA";
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return "HSPAP";
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return "HSUPA";
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "iDen";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "LTE";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return "UMTS";
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "IWLAN";
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return "1xRTT";
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "TD_SCDMA";
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return "GPRS";
                default:
                    return context.getString(R.string.inspect_bug_network_unknown);
            }
        }

        return null;
    }

    public final String withQuickFacts(String quickFacts) {
        // The check reads the holder's report data, but the value returned is the argument. The
        // not-enabled text appears when that data is missing or its quick facts are null or empty.
        if (ReportDataHolder.getReportData() == null || Strings.isNullOrEmpty(ReportDataHolder.getReportData().quickFacts())) {
            return context.getString(R.string.inspect_bug_quick_facts_not_enabled);
        }
        return quickFacts;
    }

}
