package com.evrania.gos;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.pridalio.android.pushsdk.PushSdk;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's start: registers with the settings in its launch intent and, once registered,
 * queries, showing both results.
 */
public class MainActivity extends Activity {

    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        setContentView(text);
        // Every extra passes through as an option under its PushSdk.KEY_* name.
        final Map<String, Object> options = new HashMap<String, Object>();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                options.put(key, extras.get(key));
            }
        }
        options.put(PushSdk.KEY_ACTIVITY, this);
        final String appKey = getIntent().getStringExtra("appKey");
        final String userId = getIntent().getStringExtra("userId");
        int code = PushSdk.register(appKey, userId, new PushSdk.OnRegister() {
            @Override
            public void fire(int result) {
                show("registered: " + result);
                if (result == PushSdk.ERROR_NONE) {
                    int code = PushSdk.query(appKey, userId, new PushSdk.OnQuery() {
                        @Override
                        public void fire(int result, Map<String, Object> data) {
                            show("queried: " + result + " " + data);
                        }
                    }, options);
                    show("query: " + code);
                }
            }
        }, options);
        show("register: " + code);
    }

    /** Adds a line to the screen. */
    private void show(String line) {
        text.append(line + "\n");
    }

}
