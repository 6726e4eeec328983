package com.example.host;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;

/** A host app's screen: a button on a frame, sized so screenshots have content. */
public class HostActivity extends Activity {

    public Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        button = new Button(this);
        // A framework id gives the button a resource entry name, "button1".
        button.setId(android.R.id.button1);
        button.setText("Host");
        // The size is in px, so the view has visible content.
        root.addView(button, new FrameLayout.LayoutParams(300, 120));
        setContentView(root);
    }
}
