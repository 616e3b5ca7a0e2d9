/*
 * Shows a plain list of screen titles and starts whichever screen is tapped, by its class name.
 * onCreate turns each title resource into a string for the adapter. onItemClick maps the tapped
 * row back to the class name at the same index, so SCREENS and TITLES must keep the same length
 * and order.
 */
package com.mivorio.dev641680.app742068;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's home (activity 000, the parent every radio screen names): lists the six screens by
 * their titles and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Simple class names that get the package name put in front when started; a name the app does
     * not declare as an activity makes startActivity throw.
     */
    private static final String[] SCREENS = {
            "Radio209721", "Radio209722", "Radio209723", "Radio209724", "Radio209725",
            "Shoutcastradio_1589828062_7d4c902095"};
    private static final int[] TITLES = {
            R.string.Radio209721_activity_title, R.string.Radio209722_activity_title,
            R.string.Radio209723_activity_title, R.string.Radio209724_activity_title,
            R.string.Radio209725_activity_title,
            R.string.Shoutcastradio_1589828062_7d4c902095_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes SCREENS directly; tapping the third row (position 2) opens
        // Radio209723.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
