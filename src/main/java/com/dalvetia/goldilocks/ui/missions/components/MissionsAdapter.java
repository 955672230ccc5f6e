/*
 * Feeds a RecyclerView with mission summaries held in a SortedList ordered by a replaceable
 * comparator, drawn either as list rows or as grid cells. allMissions holds the full set last
 * given to setMissions, and the Filter narrows the shown SortedList to missions whose names
 * contain the typed text. The row and grid holders bind the same fields, report taps through
 * ActionListener and open a popup menu whose choice is tied back to its row through
 * pendingMission. Missions marked with addHighlight flash their background the next time they are
 * bound.
 */
package com.dalvetia.goldilocks.ui.missions.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.models.flight.MissionSummary;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

class MissionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    implements Filterable, PopupMenu.OnMenuItemClickListener {

  /**
   * Shared formatter in the default locale's default date style, created once when the class
   * loads.
   */
  private static final DateFormat DATE_FORMAT = SimpleDateFormat.getDateInstance();

  /**
   * Unfiltered copy of the missions last passed to setMissions; every access locks on it because
   * the Filter reads it on a worker thread.
   */
  private final List<MissionSummary> allMissions;
  private final SortedList<MissionSummary> sortedMissions;
  /**
   * 0 selects list rows and 1 selects grid cells; it applies to every position at once.
   */
  private int viewType;
  /**
   * Ids waiting to flash; each id is removed after its first flash.
   */
  private List<String> highlightedIds = new ArrayList<>();
  /**
   * Read by the SortedList callback on every comparison, so a new comparator needs sortBy to
   * reorder the items already held.
   */
  private Comparator<MissionSummary> comparator;
  private androidx.appcompat.app.AppCompatActivity activity;
  private MissionsAdapter.ActionListener actionListener;
  // associate pop up menu selection with originating mission
  private MissionSummary pendingMission;

  MissionsAdapter(final androidx.appcompat.app.AppCompatActivity activity,
                  final Comparator<MissionSummary> comparator,
                  final MissionsAdapter.ActionListener actionListener) {
    this.activity = activity;
    allMissions = new ArrayList<>();
    this.comparator = comparator;
    this.actionListener = actionListener;
    // The callback turns SortedList changes into adapter notifications; areItemsTheSame matches
    // items by id, and areContentsTheSame decides whether an item already held must be redrawn.
    sortedMissions = new SortedList<>(MissionSummary.class,
        new SortedListAdapterCallback<MissionSummary>(this) {
      @Override
      public int compare(MissionSummary first, MissionSummary second) {
        return MissionsAdapter.this.comparator.compare(first, second);
      }

      @Override
      public boolean areContentsTheSame(MissionSummary oldItem, MissionSummary newItem) {
        return oldItem.getName().equals(newItem.getName())
            && oldItem.getNotes().equals(newItem.getNotes())
            && oldItem.getDate().equals(newItem.getDate());
      }

      @Override
      public boolean areItemsTheSame(MissionSummary item1, MissionSummary item2) {
        return item1.getId().equals(item2.getId());
      }
    });

    pendingMission = null;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder viewHolder = null;
    View view;
    // Only view types 0 and 1 are inflated.
    switch (viewType) {
      case 0:
        view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.recycler_missions_item_view_list, parent, false);
        viewHolder = new MissionsAdapter.ListViewHolder(view);
        break;

      case 1:
        view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.recycler_missions_item_view_grid, parent, false);
        viewHolder = new MissionsAdapter.GridViewHolder(view);
        break;
    }
    return viewHolder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    switch (holder.getItemViewType()) {
      case 0:
        MissionsAdapter.ListViewHolder listVH = (MissionsAdapter.ListViewHolder) holder;
        listVH.bind(sortedMissions.get(position));
        // Removing the id after the flash keeps later rebinds, such as scrolling back to the row,
        // from flashing it again.
        if (highlightedIds.contains(sortedMissions.get(position).getId())) {
          flashBackground(listVH.root);
          highlightedIds.remove(sortedMissions.get(position).getId());
        }
        break;
      case 1:
        MissionsAdapter.GridViewHolder gridVH = (MissionsAdapter.GridViewHolder) holder;
        gridVH.bind(sortedMissions.get(position));
        if (highlightedIds.contains(sortedMissions.get(position).getId())) {
          flashBackground(gridVH.root);
          highlightedIds.remove(sortedMissions.get(position).getId());
        }
        break;
    }
  }

  @Override
  public int getItemViewType(int position) {
    return this.viewType;
  }

  @Override
  public long getItemId(int position) {
    // With stable ids, each id is the mission's hashCode, so a row keeps its id only while
    // MissionSummary.hashCode stays the same for it.
    return hasStableIds() ?
        sortedMissions.get(position).hashCode() :
        super.getItemId(position);
  }

  @Override
  public int getItemCount() {
    return sortedMissions.size();
  }

  @Override
  public Filter getFilter() {
    return new Filter() {
      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        // Matching is a case-insensitive substring test on the name; for example the constraint
        // 'Nor' becomes 'nor' and keeps a mission named 'North Field'.
        final String lowercaseConstraint = constraint.toString().toLowerCase(Locale.getDefault());
        final List<MissionSummary> missionsShown = new ArrayList<>();
        final List<MissionSummary> missionsToFilter;
        // performFiltering runs on the Filter's worker thread, so it copies allMissions under the
        // same lock used by setMissions and clear, then filters the copy.
        synchronized (allMissions) {
          missionsToFilter = new ArrayList<>(allMissions);
        }
        for (final MissionSummary mission : missionsToFilter) {
          if (mission.getName().toLowerCase(Locale.getDefault()).contains(lowercaseConstraint)) {
            missionsShown.add(mission);
          }
        }

        final FilterResults results = new FilterResults();
        results.values = missionsShown;
        return results;
      }

      @Override
      protected void publishResults(CharSequence constraint, FilterResults results) {
        // publishResults runs on the main thread, where the SortedList and its adapter
        // notifications are changed.
        List<MissionSummary> items = (List<MissionSummary>) results.values;
        retainMissions(items);
      }
    };
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    boolean result = false;

    // With no listener the click is not consumed, and pendingMission stays set until the popup's
    // dismiss listener clears it.
    if (actionListener == null) {
      return result;
    }

    // Each handled item passes on the mission that opened the popup, then clears pendingMission so
    // another popup can open.
    switch (item.getItemId()) {
      case R.id.menu_edit_details:
        actionListener.onEditRequested(pendingMission);
        pendingMission = null;
        result = true;
        break;

      case R.id.menu_make_copy:
        actionListener.onCopyRequested(pendingMission);
        pendingMission = null;
        result = true;
        break;

      case R.id.menu_delete:
        actionListener.onDeleteRequested(pendingMission);
        pendingMission = null;
        result = true;
        break;
    }
    return result;
  }

  void setMissions(final List<MissionSummary> missions) {
    // A null list is ignored, leaving both the full set and the shown rows as they were.
    if (missions == null) {
      return;
    }

    synchronized (allMissions) {
      allMissions.clear();
      allMissions.addAll(missions);
    }

    // delete deselected missions and update updated missions in place
    sortedMissions.beginBatchedUpdates();
    // Walks a copy of the shown rows, so repositioning during updates does not skip any of them.
    List<MissionSummary> shownMissions = new ArrayList<>();
    for (int i = 0; i < sortedMissions.size(); i++) {
      shownMissions.add(sortedMissions.get(i));
    }
    for (final MissionSummary mission : shownMissions) {
      // contains and indexOf rely on MissionSummary.equals to find the incoming version of a shown
      // mission; updateItemAt replaces it and moves it if the comparator now places it elsewhere.
      if (missions.contains(mission)) {
        MissionSummary remoteMission = missions.get(missions.indexOf(mission));
        sortedMissions.updateItemAt(sortedMissions.indexOf(mission), remoteMission);

      } else {
        sortedMissions.remove(mission);
      }
    }

    // Adding the whole list inserts missions not yet shown, while entries SortedList finds by id
    // are not added twice; afterwards every mission in missions is shown, whatever filter was
    // applied before.
    sortedMissions.addAll(missions);
    // Ending the batch sends the collected removals, changes and insertions to the adapter
    // together.
    sortedMissions.endBatchedUpdates();
  }

  public void clear() {
    synchronized (allMissions) {
      allMissions.clear();
    }
    sortedMissions.clear();
  }

  /**
   * Linear search by id over the shown, possibly filtered, rows; returns -1 when the mission is
   * not shown.
   */
  int indexOfMission(final String missionId) {
    for (int i = 0; i < sortedMissions.size(); i++) {
      if (sortedMissions.get(i).getId().equals(missionId)) {
        return i;
      }
    }

    return -1;
  }

  void setViewType(int viewType) {
    this.viewType = viewType;
  }

  /**
   * SortedList keeps each item where it was inserted, so after the comparator changes, the shown
   * items are copied, cleared and re-added to be placed in the new order, and the batch groups
   * these steps into one update.
   */
  void sortBy(Comparator<MissionSummary> comparator) {
    this.comparator = comparator;
    sortedMissions.beginBatchedUpdates();
    List<MissionSummary> currentList = new ArrayList<>();
    for (int i = 0; i < sortedMissions.size(); i++) {
      currentList.add(sortedMissions.get(i));
    }
    sortedMissions.clear();
    sortedMissions.addAll(currentList);
    sortedMissions.endBatchedUpdates();
  }

  void addHighlight(final String missionId) {
    highlightedIds.add(missionId);
  }

  /**
   * Deletes any missions in the adapter that are not in {@code retain}.
   *
   * @param retain the missions to keep in the adapter
   */
  private void retainMissions(List<MissionSummary> retain) {
    if (retain == null) {
      return;
    }

    sortedMissions.beginBatchedUpdates();
    // Walks backward so that removing an item does not shift the items not yet visited.
    for (int i = sortedMissions.size() - 1; i >= 0; i--) {
      MissionSummary mission = sortedMissions.get(i);
      if (!retain.contains(mission)) {
        sortedMissions.remove(mission);
      }
    }

    // Re-adding the filter result brings back missions that an earlier, narrower filter had
    // removed; missions already shown match by id.
    sortedMissions.addAll(retain);
    sortedMissions.endBatchedUpdates();
  }

  private void showPopupMenu(final MissionSummary mission, View anchor) {
    // do not show action 'panel' if one is already waiting for action
    if (pendingMission == null) {
      // Ties the later menu choice to this mission; it is cleared by an item click or by the
      // dismiss listener.
      pendingMission = mission;

      PopupMenu popupMenu = new PopupMenu(activity, anchor);
      MenuInflater inflater = popupMenu.getMenuInflater();
      popupMenu.setOnMenuItemClickListener(this);
      popupMenu.setOnDismissListener(this::onPopupDismissed);
      inflater.inflate(R.menu.menu_pop_up_mission_action_more, popupMenu.getMenu());
      popupMenu.show();
    }
  }

  private void onPopupDismissed(PopupMenu menu) {
    pendingMission = null;
  }

  private void notifyMissionSelected(final MissionSummary mission) {
    if (actionListener != null) {
      actionListener.onMissionSelected(mission);
    }
  }

  private void flashBackground(final View view) {
    final Drawable currentBackground = view.getBackground();
    // The view turns to the primary color at once, keeps it during the 1000 ms start delay, then
    // fades to white over the platform's medium animation time.
    view.setBackgroundColor(androidx.core.content.ContextCompat.getColor(view.getContext(), R.color.colorPrimary));
    ValueAnimator backgroundColorAnimator = ValueAnimator
        .ofObject(new ArgbEvaluator(),
            androidx.core.content.ContextCompat.getColor(view.getContext(), R.color.colorPrimary),
            Color.WHITE);
    backgroundColorAnimator.setDuration(view.getContext().getResources()
        .getInteger(android.R.integer.config_mediumAnimTime));
    backgroundColorAnimator.addUpdateListener(animator -> updateFlashColor(view, animator));
    // Restores the saved background on end or cancel, so the animated color is not left on the
    // view.
    backgroundColorAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        view.setBackground(currentBackground);
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        view.setBackground(currentBackground);
      }
    });

    backgroundColorAnimator.setStartDelay(1000);
    backgroundColorAnimator.start();
  }

  private static void updateFlashColor(View view, ValueAnimator animator) {
    view.setBackgroundColor((Integer) animator.getAnimatedValue());
  }

  /**
   * Picks grey when no flight is completed, blue when all are and orange otherwise; for example 3
   * of 5 gives orange, and 0 of 0 gives grey because the first test wins.
   */
  private static int getStatusColor(final MissionSummary mission) {
    int colour;
    int completed = mission.getCompletedFlightCount();
    int flights = mission.getFlightCount();
    if (completed == 0) {
      colour = R.color.grey_75;
    } else if (completed == flights) {
      colour = R.color.blue_800;
    } else {
      colour = R.color.orange_50;
    }

    // Uses the application context, so the color is resolved without the row's view.
    return androidx.core.content.ContextCompat.getColor(GoldilocksApplication.getAppContext(),
        colour);
  }

  /**
   * Callbacks for a tap on a row and for the three popup menu actions, each given the mission
   * concerned.
   */
  interface ActionListener {

    void onMissionSelected(final MissionSummary mission);

    void onDeleteRequested(final MissionSummary mission);

    void onEditRequested(final MissionSummary mission);

    void onCopyRequested(final MissionSummary mission);
  }

  /**
   * List row holder; unlike the grid cell it also shows a progress line.
   */
  private class ListViewHolder extends RecyclerView.ViewHolder {

    private final View root;
    private final ImageView icon;
    private final TextView line1;
    private final TextView line2;
    private final TextView line3;
    private final TextView progressText;
    private final ImageButton moreButton;

    ListViewHolder(View view) {
      super(view);
      root = view;
      icon = view.findViewById(R.id.icon_mission);
      line1 = view.findViewById(R.id.text_line_1);
      line2 = view.findViewById(R.id.text_line_2);
      line3 = view.findViewById(R.id.text_line_3);
      progressText = view.findViewById(R.id.text_mission_progress);
      moreButton = view.findViewById(R.id.icon_more_actions);
    }

    private void bind(MissionSummary mission) {
      icon.setColorFilter(getStatusColor(mission), PorterDuff.Mode.SRC_IN);
      line1.setText(mission.getName());
      line2.setText(DATE_FORMAT.format(mission.getDate()));
      // The notes line is removed from the layout when the notes are empty and shown otherwise.
      line3.setVisibility("".equals(mission.getNotes()) ? View.GONE : View.VISIBLE);
      line3.setText(mission.getNotes());

      if (mission.getFlightCount() == 0) {
        progressText.setText(R.string.mission_progress_no_flight);
      } else {
        // The plural form follows the flight count, and the text is formatted with the completed
        // count then the total; for 2 of 5 flights the quantity is 5 and the arguments are 2 and
        // 5.
        progressText.setText(root.getContext().getResources()
            .getQuantityString(R.plurals.mission_progress,
                mission.getFlightCount(),
                mission.getCompletedFlightCount(),
                mission.getFlightCount()));
      }

      // Listeners are set on each bind but read the position at click time, so a recycled holder
      // acts on its current row.
      root.setOnClickListener(this::onRowClicked);
      moreButton.setOnClickListener(this::onMoreClicked);
    }

    private void onRowClicked(View view) {
      // NO_POSITION occurs while the row is being removed or a layout is pending, when no mission
      // can be looked up.
      if (getAdapterPosition() == RecyclerView.NO_POSITION) {
        return;
      }

      notifyMissionSelected(sortedMissions.get(getAdapterPosition()));
    }

    private void onMoreClicked(View view) {
      if (getAdapterPosition() == RecyclerView.NO_POSITION) {
        return;
      }

      showPopupMenu(sortedMissions.get(getAdapterPosition()), view);
    }
  }

  /**
   * Grid cell holder that binds the same fields as ListViewHolder apart from the progress text.
   */
  private class GridViewHolder extends RecyclerView.ViewHolder {

    private final View root;
    private final ImageView icon;
    private final TextView line1;
    private final TextView line2;
    private final TextView line3;
    private final ImageButton moreButton;

    GridViewHolder(View view) {
      super(view);
      root = view;
      icon = view.findViewById(R.id.icon_mission);
      line1 = view.findViewById(R.id.text_line_1);
      line2 = view.findViewById(R.id.text_line_2);
      line3 = view.findViewById(R.id.text_line_3);
      moreButton = view.findViewById(R.id.icon_more_actions);
    }

    private void bind(MissionSummary mission) {
      icon.setColorFilter(getStatusColor(mission), PorterDuff.Mode.SRC_IN);
      line1.setText(mission.getName());
      line2.setText(DATE_FORMAT.format(mission.getDate()));
      line3.setVisibility("".equals(mission.getNotes()) ? View.GONE : View.VISIBLE);
      line3.setText(mission.getNotes());

      root.setOnClickListener(this::onRowClicked);
      moreButton.setOnClickListener(this::onMoreClicked);
    }

    private void onRowClicked(View view) {
      // Same position guard as the list row handlers, for the same reason.
      if (getAdapterPosition() == RecyclerView.NO_POSITION) {
        return;
      }

      notifyMissionSelected(sortedMissions.get(getAdapterPosition()));
    }

    private void onMoreClicked(View view) {
      if (getAdapterPosition() == RecyclerView.NO_POSITION) {
        return;
      }

      showPopupMenu(sortedMissions.get(getAdapterPosition()), view);
    }
  }
}
