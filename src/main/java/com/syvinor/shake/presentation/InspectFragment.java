/*
 * Read-only inspection screen that shows device and app details for one report. `onCreate` builds
 * a `BugReportPresenter` from the report and screenshot path in the arguments. After the views are
 * bound, `populateView` (and later `refresh`) has the presenter push values back through the
 * `ReportView` setters, each of which fills one widget. A scroll listener, set up after the first
 * layout pass, toggles the title shadow and swaps the subtitle to a section heading. The host
 * activity provides back navigation and the screenshot-deleted flag.
 */
package com.syvinor.shake.presentation;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvinor.shake.R;
import com.syvinor.shake.internal.BugMarkHost;
import com.syvinor.shake.internal.BugReportPresenter;
import com.syvinor.shake.internal.DensityUtils;
import com.syvinor.shake.internal.KeyboardUtils;
import com.syvinor.shake.internal.ReportLifecycleListener;
import com.syvinor.shake.internal.ReportSession;
import com.syvinor.shake.internal.ReportView;
import com.syvinor.shake.internal.data.ShakeReport;
import com.syvinor.shake.internal.view.ShakeScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InspectFragment extends Fragment implements ReportView, ReportLifecycleListener {

    public TextView quickFactsTitle;
    public TextView osText;
    public TextView appVersionText;
    public TextView networkText;
    public TextView currentViewText;
    public TextView localeText;

    public TextView availableMemoryText;
    public TextView memoryUsedText;
    public TextView availableStorageText;

    public TextView resolutionText;
    public TextView densityText;

    public ImageView screenshotImage;
    public View screenshotContainer;

    public TextView quickFactsText;
    public TextView shakeVersionText;

    public ListView permissionList;

    public TextView grantedPermissionsText;
    public TextView subtitleText;

    public ShakeScrollView scrollView;
    public View titleContainer;

    public TextView attachmentTitle;
    public TextView permissionsTitle;

    public View backButton;
    public BugReportPresenter presenter;
    public BugMarkHost hostListener;
    public ReportSession reportHost;
    /**
     * Candidate subtitles, checked in list order by `updateSubtitle`.
     */
    public List<TextView> sectionTitles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.inspect_bug_fragment, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both host casts are optional, so these fields stay null when the activity does not
        // implement them.
        if (getActivity() instanceof BugMarkHost) {
            hostListener = (BugMarkHost) getActivity();
        }

        if (getActivity() instanceof ReportSession) {
            reportHost = (ReportSession) getActivity();
        }

        Bundle args = getArguments();
        // The fragment must be created with an arguments bundle, because it is read without a null
        // check. A missing path key yields null.
        String filePath = args.getString("KEY_SCREENSHOT_FILE_PATH", null);
        // The report arrives as a `Serializable` and is handed to the presenter together with the
        // path.
        ShakeReport report = (ShakeReport) args.getSerializable("KEY_SHAKE_REPORT");

        presenter = new BugReportPresenter(getActivity(), report, filePath);
        presenter.setView(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        backButton = view.findViewById(R.id.back_button);
        scrollView = view.findViewById(R.id.scroll_view);
        titleContainer = view.findViewById(R.id.title_container);

        subtitleText = view.findViewById(R.id.subtitle);
        osText = view.findViewById(R.id.os_placeholder);
        appVersionText = view.findViewById(R.id.app_version_placeholder);
        networkText = view.findViewById(R.id.network_placeholder);
        currentViewText = view.findViewById(R.id.current_view_placeholder);
        localeText = view.findViewById(R.id.locale_placeholder);

        availableMemoryText = view.findViewById(R.id.available_memory_placeholder);
        memoryUsedText = view.findViewById(R.id.memory_used_by_app_placeholder);
        availableStorageText = view.findViewById(R.id.available_storage_placeholder);

        resolutionText = view.findViewById(R.id.resolution_placeholder);
        densityText = view.findViewById(R.id.density_placeholder);

        screenshotImage = view.findViewById(R.id.screenshot_image);
        screenshotContainer = view.findViewById(R.id.screenshot_container);
        quickFactsText = view.findViewById(R.id.quick_facts);

        shakeVersionText = view.findViewById(R.id.shake_version_placeholder);

        permissionList = view.findViewById(R.id.permission_list);
        grantedPermissionsText = view.findViewById(R.id.granted_permissions_description);

        attachmentTitle = view.findViewById(R.id.attachment_title);
        permissionsTitle = view.findViewById(R.id.permissions_title);
        quickFactsTitle = view.findViewById(R.id.quick_facts_title);

        sectionTitles = new ArrayList<>();
        // The order matters: the first title in this list that satisfies the scroll test becomes
        // the subtitle.
        sectionTitles.addAll(Arrays.asList(quickFactsTitle, permissionsTitle, attachmentTitle));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hostListener.goBack();
            }
        });

        // Posted so the threshold is read after layout; before that, the title's Y and height
        // would still be 0.
        titleContainer.post(new Runnable() {
            @Override
            public void run() {
                setupScrollListener();
            }
        });

        // The presenter fills every field through the setters below; `refresh` repeats this.
        presenter.populateView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.detach();
    }

    // Update title elevation and subtitle from the scroll listener
    public final void setupScrollListener() {
        // The threshold is fixed once at the title bar's bottom edge, e.g. Y 0 and height 56 px
        // gives 56.
        final float threshold = titleContainer.getY() + titleContainer.getHeight();
        scrollView.setScrollListener(new ShakeScrollView.ScrollListener() {
            @Override
            public void onAtTopChanged(boolean isAtTop) {
                setTitleElevation(isAtTop);
                // The subtitle is recomputed only when the at-top state flips, not on every scroll
                // step.
                updateSubtitle(threshold);
            }
        });
    }

    public final void updateSubtitle(float threshold) {
        // Algebraically, the test below reduces to "title bottom ≤ scrollY", up to int truncation.
        // Example: threshold 56, scrollY 800, title Y 600, height 40 gives 640 − 744 = −104 ≤ 56,
        // so that title is chosen.
        int scrollViewTopY = (int) (scrollView.getScrollY() - threshold);
        // Show the first section title scrolled past the threshold
        for (TextView title : sectionTitles) {
            float bottomScrolledY = title.getY() + title.getHeight() - scrollViewTopY;
            if (bottomScrolledY <= threshold) {
                subtitleText.setText(title.getText());
                break;
            }
            // Reset to the default on each non-matching title, so the default stays if none
            // matches.
            subtitleText.setText(R.string.inspect_bug_essentials);
        }
    }

    public final void setTitleElevation(boolean isAtTop) {
        // Shadow under title view
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 4 dp converted to pixels when scrolled away from the top, 0 at the top. Before
            // Lollipop no elevation is set at all.
            float elevation = isAtTop ? 0 : DensityUtils.dpToPx(getActivity(), 4.0F);
            titleContainer.setElevation(elevation);
        }
    }

    @Override
    public void refresh() {
        presenter.populateView();
    }

    @Override
    public void setScreenshot(Bitmap bitmap) {
        // While the screenshot is deleted, its area is hidden but the bitmap is still set.
        if (reportHost.isScreenshotDeleted()) {
            // Nothing here makes the container visible again.
            screenshotContainer.setVisibility(View.INVISIBLE);
        }
        screenshotImage.setImageBitmap(bitmap);
    }

    @Override
    public void setResolution(SpannableString resolution) {
        resolutionText.setText(resolution);
    }

    @Override
    public void setDensity(String density) {
        densityText.setText(density);
    }

    @Override
    public void setMemoryUsage(String memoryUsage) {
        // The presenter's memory usage string goes into the available memory field.
        availableMemoryText.setText(memoryUsage);
    }

    @Override
    public void setOs(String os) {
        osText.setText(os);
    }

    @Override
    public void setQuickFacts(String quickFacts) {
        quickFactsText.setText(quickFacts);
    }

    @Override
    public void setNetwork(String network) {
        networkText.setText(network);
    }

    @Override
    public void setShakeVersion(String shakeVersion) {
        shakeVersionText.setText(shakeVersion);
    }

    @Override
    public void setMemoryUsedByApp(String memoryUsed) {
        memoryUsedText.setText(memoryUsed);
    }

    @Override
    public void setAppVersion(String appVersion) {
        appVersionText.setText(appVersion);
    }

    @Override
    public void setStorage(String storage) {
        availableStorageText.setText(storage);
    }

    @Override
    public void setLocale(String locale) {
        localeText.setText(locale);
    }

    @Override
    public void setCurrentView(String currentView) {
        currentViewText.setText(currentView);
    }

    @Override
    public void setPermissionsDescription(int resourceId) {
        // Takes a string resource id, not text.
        grantedPermissionsText.setText(resourceId);
    }

    @Override
    public void setGrantedPermissions(List<String> permissions) {
        // A new adapter is built on each call, with one row per permission string in the item
        // layout.
        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(getActivity(), R.layout.inspect_permission_item, permissions);
        permissionList.setAdapter(listAdapter);
    }

    @Override
    public void onOpen() {
        // The keyboard is hidden on both open and close, so no text field keeps focus across the
        // switch.
        KeyboardUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onClose() {
        KeyboardUtils.hideKeyboard(getActivity());
    }

}
