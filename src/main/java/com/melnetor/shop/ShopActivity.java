/*
 * Lists the names of FilterManager's store filters in a plain list. A tap on any row ends the
 * screen with RESULT_OK and "filter_use" set to true.
 */
package com.melnetor.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melnetor.filter.Filter;
import com.melnetor.filter.FilterManager;
import com.taldetix.autostamper.BaseActivity;
import com.taldetix.autostamper.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter shop: lists the store filters. Taking one returns "filter_use" to the caller; back
 * returns no data.
 */
public class ShopActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        // init runs before getStoreFilters so the store list is loaded when this screen is the
        // first to use it.
        FilterManager.init(getApplicationContext());
        List<String> names = new ArrayList<String>();
        for (Filter filter : FilterManager.getStoreFilters()) {
            names.add(filter.getName());
        }
        ListView list = (ListView) findViewById(R.id.shop_filter_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The result does not say which filter was tapped: position and id go unused, so
                // every row sends back the same data.
                Intent data = new Intent();
                data.putExtra("filter_use", true);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
