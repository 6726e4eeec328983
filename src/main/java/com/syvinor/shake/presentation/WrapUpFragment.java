/*
 * Runs the final step of a bug report: it shows the screenshot, collects a description and an
 * optional email, checks the email and passes everything to a ReportController for submission. In
 * onCreate it takes the host and the session from its activity and reads the screenshot path and
 * report from its arguments. It saves the field text to the session on pause or close and restores
 * it on resume or open, so the text survives moving between fragments. The screenshot-deleted flag
 * lives in the session, so a deleted screenshot stays hidden and is sent as null.
 */
package com.syvinor.shake.presentation;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.syvinor.shake.R;
import com.syvinor.shake.internal.AppConfig;
import com.syvinor.shake.internal.AppUtils;
import com.syvinor.shake.internal.BugMarkHost;
import com.syvinor.shake.internal.DebouncedClickListener;
import com.syvinor.shake.internal.Dismissable;
import com.syvinor.shake.internal.DensityUtils;
import com.syvinor.shake.internal.EmptyTextWatcher;
import com.syvinor.shake.internal.FileUtils;
import com.syvinor.shake.internal.KeyboardUtils;
import com.syvinor.shake.internal.LinkHelper;
import com.syvinor.shake.internal.ReportController;
import com.syvinor.shake.internal.ReportLifecycleListener;
import com.syvinor.shake.internal.ReportSession;
import com.syvinor.shake.internal.ReportState;
import com.syvinor.shake.internal.ServiceLocator;
import com.syvinor.shake.internal.data.Branding;
import com.syvinor.shake.internal.data.ShakeReport;
import com.syvinor.shake.internal.view.ShakeEditText;
import com.syvinor.shake.internal.view.ShakeScrollView;
import com.syvinor.shake.internal.view.ShakeTextView;

/**
 * refresh and dismiss come from Dismissable. ShakeActivity calls onOpen when this fragment comes
 * back to the top of the back stack and onClose when another fragment is pushed over it.
 */
public class WrapUpFragment extends Fragment implements Dismissable,
        ReportLifecycleListener {

    /**
     * Stays null when the activity is not a BugMarkHost, so every use below checks for null first.
     */
    public BugMarkHost host;
    /**
     * Unlike host, this is used without null checks in onViewCreated, fillFields, saveFields and
     * the click handlers, so the activity must implement ReportSession.
     */
    public ReportSession reporterInfoStore;
    public ReportController reportSubmitter;

    /**
     * May be null when no path was passed. The submit handler also sets it to null once the
     * screenshot is deleted.
     */
    public String screenshotPath;
    public ShakeReport report;

    public ViewGroup mainLayout;
    public EditText descriptionInput;
    public ImageView backButton;
    public View deleteScreenshotButton;
    public ImageView screenshotView;
    public ShakeTextView submitButton;
    public ShakeEditText emailInput;
    public View emailContainer;
    public ShakeTextView readMore;
    public ProgressDialog progressDialog;
    public ShakeScrollView scrollView;
    public View descriptionContainer;
    public View topDivider;
    public View inspectBugButton;
    public View inspectBugDivider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.getActivity() instanceof BugMarkHost) {
            host = (BugMarkHost) this.getActivity();
        }

        if (this.getActivity() instanceof ReportSession) {
            reporterInfoStore = (ReportSession) this.getActivity();
        }

        // Created here but only ever hidden, in refresh.
        progressDialog = new ProgressDialog(this.getActivity());
        progressDialog.setMessage(getString(R.string.shake_sdk_progress_loading));

        Bundle args = getArguments();
        // Falls back to null when the key is absent, which skips decoding in onViewCreated.
        this.screenshotPath = args.getString("KEY_SCREENSHOT_FILE_PATH", null);
        this.report = (ShakeReport) args.getSerializable("KEY_SHAKE_REPORT");

        // One controller per fragment, built around the report from the arguments and released in
        // onDestroy.
        reportSubmitter = new ReportController(getActivity(), report, ServiceLocator.getReportManager(), ServiceLocator.getEventService(), ServiceLocator.getTouchService());
        reportSubmitter.setView(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wrap_up_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mainLayout = view.findViewById(R.id.main_layout);
        descriptionInput = view.findViewById(R.id.bug_description);
        backButton = view.findViewById(R.id.back_button);
        submitButton = view.findViewById(R.id.submit_button);
        inspectBugButton = view.findViewById(R.id.inspect_bug);
        inspectBugDivider = view.findViewById(R.id.inspect_bug_divider);
        emailInput = view.findViewById(R.id.your_email);
        deleteScreenshotButton = view.findViewById(R.id.screenshot_delete);
        readMore = view.findViewById(R.id.read_more);
        scrollView = view.findViewById(R.id.scroll_view);
        topDivider = view.findViewById(R.id.top_divider);
        screenshotView = view.findViewById(R.id.screenshot_container);
        descriptionContainer = view.findViewById(R.id.description_container);
        emailContainer = view.findViewById(R.id.container_email);

        // A tap anywhere in the email row moves focus to the input and opens the keyboard.
        emailContainer.setOnClickListener(v -> {
            emailInput.requestFocus();
            KeyboardUtils.showKeyboard(getActivity());
        });

        // Check if a screenshot exists
        if (screenshotPath != null) {
            Bitmap bitmap = FileUtils.decodeBitmap(screenshotPath);
            screenshotView.setImageBitmap(bitmap);
        }

        // The flag comes from the session, not from this fragment, so a recreated view still hides
        // a screenshot that was deleted earlier.
        if (reporterInfoStore.isScreenshotDeleted()) {
            hideScreenshot();
        }

        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so the
        // branding values must be valid color strings.
        if (AppConfig.getBranding() != null) {
            applyBranding(AppConfig.getBranding());
        }

        // The button and its divider are shown or hidden together.
        boolean isEnableInspectScreen = AppConfig.getGlobalReportConfiguration().isEnableInspectScreen();
        inspectBugButton.setVisibility(isEnableInspectScreen ? View.VISIBLE : View.GONE);
        inspectBugDivider.setVisibility(isEnableInspectScreen ? View.VISIBLE : View.GONE);

        setupButtons();
        setupScrollListener();
        watchEmail();
        setupReadMore();
    }

    @Override
    public void refresh() {
        if (progressDialog != null) {
            progressDialog.hide();
        }

    }

    public void applyBranding(Branding branding) {
        // The hint uses the same color as the text.
        mainLayout.setBackgroundColor(Color.parseColor(branding.getBackground()));
        descriptionInput.setTextColor(Color.parseColor(branding.getTextColor()));
        descriptionInput.setHintTextColor(Color.parseColor(branding.getTextColor()));
    }

    @Override
    public void dismiss() {
        if (host != null) {
            host.close();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches the controller created in onCreate.
        reportSubmitter.detach();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves before hiding the keyboard. onClose does the same steps and then also disables the
        // description.
        saveFields();
        KeyboardUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Replaces whatever is in the inputs with the stored state. ShakeActivity.getState reloads
        // the email from preferences each time, so a saved email comes back in later sessions.
        fillFields();
        focusDescription();
    }

    @Override
    public void onOpen() {
        fillFields();
        focusDescription();

        // Enabled again here because onClose disabled it while another fragment sat on top.
        descriptionInput.setEnabled(true);
    }

    @Override
    public void onClose() {
        saveFields();
        KeyboardUtils.hideKeyboard(getActivity());

        descriptionInput.setEnabled(false);
    }

    public final void fillFields() {
        ReportState reportState = reporterInfoStore.getState();
        descriptionInput.setText(reportState.getDescription());
        // Puts the cursor after the restored text instead of at the start.
        descriptionInput.setSelection(descriptionInput.getText().length());
        emailInput.setText(reportState.getEmail());
    }

    public final void hideScreenshot() {
        // INVISIBLE keeps the image's space in the layout, while GONE removes the delete button
        // completely.
        screenshotView.setVisibility(View.INVISIBLE);
        deleteScreenshotButton.setVisibility(View.GONE);
    }

    public final void saveFields() {
        String email = emailInput.getText().toString();
        String description = descriptionInput.getText().toString();
        // Saving with the flag set to true stops focusDescription from opening the keyboard again.
        // The activity starts with ReportState(false, "", ""), so only the first showing, before
        // any save, focuses the description.
        ReportState state = new ReportState(true, description, email);
        reporterInfoStore.setState(state);
    }

    public final void setupButtons() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host != null) {
                    host.goBack();
                }
            }
        });

        submitButton.setOnClickListener(new DebouncedClickListener(1000) {
            @Override
            public void onDebouncedClick(View v) {

                // An empty email is allowed. Only text that is non-empty and fails isValidEmail
                // stops submission. For example, "" goes through, while "abc" shows the error and
                // returns.
                if (!TextUtils.isEmpty(emailInput.getText()) &&
                        !LinkHelper.isValidEmail(emailInput.getText())) {
                    emailInput.setError(getString(R.string.wrap_up_invalid_email));
                    return;
                }

                String email = emailInput.getText().toString();
                String description = descriptionInput.getText().toString();

                // The field itself is cleared, so a later tap on inspect also passes a null path.
                if (reporterInfoStore.isScreenshotDeleted()) {
                    // delete screenshot if user deleted
                    screenshotPath = null;
                }

                reportSubmitter.submitReport(description, email, screenshotPath);
            }

        });

        deleteScreenshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideScreenshot();
                // Stored in the session so the submit handler, a recreated view and other
                // fragments of the activity can all see it.
                reporterInfoStore.setScreenshotDeleted(true);
            }
        });

        inspectBugButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host != null) {
                    // Passes this fragment's report and current path. ShakeActivity.showInspect
                    // writes the path into the report as its local screenshot.
                    host.showInspect(screenshotPath, report);
                }
            }
        });

    }

    public final void watchEmail() {
        emailInput.addTextChangedListener(new EmptyTextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the error that a failed submit left on the field.
                emailInput.setError(null);
            }
        });
    }

    public final void focusDescription() {
        ReportState reportState = reporterInfoStore.getState();

        // The saved flag is true after any saveFields, so the keyboard opens automatically only
        // while nothing has been saved.
        if (!reportState.isSaved()) {
            descriptionInput.requestFocus();
            KeyboardUtils.showKeyboard(WrapUpFragment.this.getActivity());
        }
    }

    public final void setupReadMore() {
        LinkHelper.setClickableLink(readMore,
                getString(R.string.wrap_up_how_to_report_better_bugs),
                getString(R.string.wrap_up_how_to_report_better_bugs_clickable),
                new LinkHelper.ClickCallback() {

                    @Override
                    public void onClick() {
                        String url = getString(R.string.wrap_up_how_to_report_better_bugs_link);
                        AppUtils.openUrl(WrapUpFragment.this.getActivity(), url);
                    }
                });
    }

    public final void setupScrollListener() {
        scrollView.setScrollListener(new ShakeScrollView.ScrollListener() {

            @Override
            public void onAtTopChanged(boolean atTop) {
                // setElevation exists only from Lollipop on. On older versions, scrolling changes
                // neither the elevation nor the divider.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (atTop) {
                        descriptionContainer.setElevation(0);
                        topDivider.setVisibility(View.VISIBLE);
                    } else {
                        // At the top, the description sits flat with the divider showing. Once
                        // scrolled, it is raised by 4 dp converted to pixels and the divider is
                        // hidden.
                        descriptionContainer.setElevation(DensityUtils.dpToPx(getActivity(), 4));
                        topDivider.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }
}
