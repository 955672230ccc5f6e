/*
 * Supplies the three preparation pages in a fixed order, scope, map and flights, each with a
 * matching title. The map and flights fragments come from the host activity, so the context passed
 * in must be a MissionPreparationActivity.
 */
package com.dalvetia.goldilocks.ui.missions.preparation;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.activities.MissionPreparationActivity;
import com.dalvetia.goldilocks.ui.missions.scope.ScopeManager;
import com.dalvetia.goldilocks.ui.missions.scope.ScopeOverviewFragment;

class PreparationPagerAdapter extends FragmentPagerAdapter {

  private Context context;
  private ScopeManager scopeManager;

  PreparationPagerAdapter(Context context, FragmentManager fm, ScopeManager scopeManager) {
    super(fm);
    this.context = context;
    this.scopeManager = scopeManager;
  }

  @Override
  public Fragment getItem(int position) {
    switch (position) {
      case 0:
        return ScopeOverviewFragment.newInstance(scopeManager);
      case 1:
        return ((MissionPreparationActivity) context).createMissionController();
      case 2:
        return ((MissionPreparationActivity) context).createFlightsController();
      // Positions past 2 give null; getCount returning 3 keeps the pager from asking for them.
      default:
        return null;
    }
  }

  @Override
  public CharSequence getPageTitle(int position) {
    switch (position) {
      case 0:
        return context.getString(R.string.mission_prep_control_tab_scope);
      case 1:
        return context.getString(R.string.mission_prep_control_tab_map);
      case 2:
        return context.getString(R.string.mission_prep_control_tab_flights);
      default:
        return "";
    }
  }

  @Override
  public int getCount() {
    // Must equal the number of cases in getItem and getPageTitle.
    return 3;
  }
}
