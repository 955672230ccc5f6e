/*
 * Shows the post-flight checklist for an already-flown flight in a standalone activity, under a
 * toolbar titled with the flight's name. onCreate resolves the flight from the repository using
 * the mission id and a name lookup on the flight id. It then places a PostFlightChecklistFragment
 * built with true as its last argument, and only then sets up the toolbar, which reads the
 * flight's name.
 */
package com.dalvetia.goldilocks.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.ui.checklists.postflight.PostFlightChecklistFragment;

public class FlownPostFlightActivity extends BaseActivity {
    private static final String INTENT_PARAM_MISSION_ID = "FlownPostFlightActivity.INTENT_PARAM_MISSION_ID";
    private static final String INTENT_PARAM_FLIGHT_ID = "FlownPostFlightActivity.INTENT_PARAM_FLIGHT_ID";

    /**
     * Null until onCreate loads it; setupToolbar depends on it being set.
     */
    Flight flight = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logTag = "FlownPostFlightActivity";

        setContentView(R.layout.activity_flownpostflight);

        String missionId = getIntent().getStringExtra(INTENT_PARAM_MISSION_ID);
        String flightId = getIntent().getStringExtra(INTENT_PARAM_FLIGHT_ID);

        FlightRepository flightRepo = FlightRepository.getInstance(FlownPostFlightActivity.this, missionId);
        flight = flightRepo.getSession().findPageByName(flightId);

        FragmentManager fragmentManager = getSupportFragmentManager();

        PostFlightChecklistFragment fragment = PostFlightChecklistFragment.newInstance(missionId, flightId, true);
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();

        // Must run after the flight lookup above, because the toolbar title uses flight.getName().
        setupToolbar(findViewById(R.id.fragment_add_flight_toolbar));
    }

    /**
     * Both ids are read back in onCreate and passed unchanged to the checklist fragment.
     */
    public static void start(Context context, String missionId, String flightId) {
        Intent intent = new Intent(context, FlownPostFlightActivity.class);
        intent.putExtra(INTENT_PARAM_MISSION_ID, missionId);
        intent.putExtra(INTENT_PARAM_FLIGHT_ID, flightId);
        context.startActivity(intent);
    }

    private void setupToolbar(Toolbar toolbar) {
        toolbar.setTitle(getString(R.string.post_flight_details_flown, flight.getName()));

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
    }

    private void onNavigationClick(View view) {
        // The toolbar's back arrow behaves exactly like the system back button.
        onBackPressed();
    }
}
