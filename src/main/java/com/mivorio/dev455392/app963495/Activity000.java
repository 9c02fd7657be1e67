/*
 * Shows a list of the activities named in the activity_000_classes string array, each titled with
 * that activity's label, and starts the chosen one. Titles are resolved in array order, so a row's
 * position is also its index into the class names.
 */
package com.mivorio.dev455392.app963495;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// The home screen: lists the app's screens by title and opens the one chosen.
public class Activity000 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Final because the click listener reads it after onCreate returns.
        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        CharSequence[] titles = new CharSequence[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // resolveActivityInfo looks up the named class in this package, and loadLabel reads
            // the title it declares.
            titles[i] = new Intent().setClassName(this, classNames[i]).resolveActivityInfo(getPackageManager(), 0)
                    .loadLabel(getPackageManager());
        }
        // The list is built in code and becomes the whole content view, so no layout file is
        // involved.
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the class-name array directly, because the titles were
                // built from it in the same order.
                startActivity(new Intent().setClassName(Activity000.this, classNames[position]));
            }
        });
        setContentView(list);
    }
}
