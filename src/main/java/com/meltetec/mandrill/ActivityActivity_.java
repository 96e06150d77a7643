/*
 * Binds the list screen's views once its layout is in place. onCreate sets the layout, and the
 * setContentView override then looks up the list, the three filter buttons, their container and
 * the search button. It routes each button's click to the matching inherited method and calls
 * setup last, so setup runs only after every field and listener is bound.
 */
package com.meltetec.mandrill;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

/**
 * Subclass that binds the views and the filter and search buttons, then runs setup.
 */
public final class ActivityActivity_
    extends ActivityActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This goes through the override below, so binding and setup happen here, after
        // super.onCreate has returned.
        setContentView(R.layout.activity_layout);
    }

    /**
     * findViewById gives null for an id missing from the layout, and the setOnClickListener calls
     * below would then throw.
     */
    private void afterSetContentView_() {
        // ListActivity needs its ListView under android's own list id; the field binds that view.
        list = ((ListView) findViewById(android.R.id.list));
        filterAll = ((Button) findViewById(R.id.filter_all));
        filterBounced = ((Button) findViewById(R.id.filter_bounced));
        filterRejected = ((Button) findViewById(R.id.filter_rejected));
        // The container is kept as a plain View and gets no click handler.
        filterButtons = findViewById(R.id.filter_buttons);
        searchButton = ((ImageButton) findViewById(R.id.search));
        filterAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityActivity_.this.filterAll();
            }
        });
        filterBounced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityActivity_.this.filterBounced();
            }
        });
        filterRejected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityActivity_.this.filterRejected();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityActivity_.this.searchButton();
            }
        });
        // This runs last so that setup can rely on every field and listener set above.
        setup();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Binding follows each call, so setting another layout rebinds every field and listener to
        // the new views.
        afterSetContentView_();
    }

}
