package com.melnetor.event;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.taldetix.autostamper.BaseActivity;
import com.taldetix.autostamper.R;

/**
 * The event page behind the camera's event button. "Try it" returns filter_use, so the camera
 * opens its filter list; back returns no data and the camera re-selects its stored filter.
 */
public class EventActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        findViewById(R.id.event_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("filter_use", true);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
