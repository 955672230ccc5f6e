package com.dalvetia.goldilocks.ui.missions.components;

import android.content.Context;
import android.content.SharedPreferences;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.models.flight.MissionSummary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Allows comparison of mission summaries according to the user selection
 */

final class MissionsComparator {

    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------
    // INNER CLASSES DECLARATION
    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------

    /**
     * Enum representing the sort order
     */
    public enum SortOrder {
        /**
         * Ascendant order
         */
        ASCENDANT(1),

        /**
         * Descendant order
         */
        DESCENDANT(-1);

        /**
         * mId is the value written to preferences; changing it changes how previously saved orders
         * are read back.
         */
        int mId;

        SortOrder(int id) {
            mId = id;
        }

        /**
         * Any unknown id, including one from old preferences, falls back to ASCENDANT.
         */
        public static SortOrder fromId(int id) {
            switch (id) {
                case 1:
                    return ASCENDANT;

                case -1:
                    return DESCENDANT;
                default:
                    return ASCENDANT;
            }
        }
    }

    /**
     * Enum representing the sorting type
     */
    public enum SortType {
        /**
         * Create date sorting
         */
        DATE(1, R.string.date),

        /**
         * Name sorting
         */
        NAME(2, R.string.name);

        /**
         * The UI label to disply for this sort type
         */
        int mResourceId;

        /**
         * The identifier
         */
        int mId;

        /**
         * mId is the persisted value; mResourceId is the label shown in the spinner and matched by
         * fromString.
         */
        SortType(int mId, int mResourceId) {
            this.mId = mId;
            this.mResourceId = mResourceId;
        }

        /**
         * An unknown id falls back to DATE.
         */
        public static SortType fromId(int id) {

            SortType[] sortTypes = SortType.values();
            SortType result = SortType.DATE;

            for (SortType s : sortTypes) {
                if (s.mId == id) {
                    result = s;
                    break;
                }
            }
            return result;
        }

        /**
         * Matches the localized label case-insensitively, so labels must differ from each other
         * ignoring case. Unmatched text falls back to DATE, so this never returns null.
         */
        public static SortType fromString(Context ctx, String str) {

            SortType[] sortTypes = SortType.values();
            SortType result = SortType.DATE;

            for (SortType s : sortTypes) {
                if (ctx.getString(s.mResourceId).equalsIgnoreCase(str)) {
                    result = s;
                    break;
                }
            }
            return result;
        }

        /**
         * An unknown resource id falls back to DATE.
         */
        public static SortType fromStringId(int rId) {
            SortType[] sortTypes = SortType.values();
            SortType result = SortType.DATE;

            for (SortType s : sortTypes) {
                if (s.mResourceId == rId) {
                    result = s;
                    break;
                }
            }
            return result;
        }

        @Override
        public String toString() {
            // Returns the localized label through the application context. updateSortIcons looks
            // up the spinner position with this text, so it must match the labels from
            // getSortTypeLabels; both come from mResourceId.
            return GoldilocksApplication.getAppContext().getString(this.mResourceId);
        }
    }

    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------
    // CONSTANTS DECLARATION
    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------

    /**
     * SharedPreferences key used to save the current sort type
     */
    private static final String PREF_KEY_CURRENT_SORT_TYPE =
            "MissionsComparator_KEY_CURRENT_SORT_TYPE";

    /**
     * SharedPreferences key used to save the current sort order
     */
    private static final String PREF_KEY_CURRENT_SORT_ORDER =
            "MissionsComparator_KEY_CURRENT_SORT_ORDER";

    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------
    // ATTRIBUTES DECLARATION
    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------

    /**
     * The comparator sorting missions by name in ascending order
     */
    private static final Comparator<MissionSummary> nameAscComparator
            = (o1, o2) -> compareNamesAsc(o1, o2);

    /**
     * The comparator sorting missions by oldest first
     */
    private static final Comparator<MissionSummary> dateAscComparator
            = (o1, o2) -> compareDatesAsc(o1, o2);

    /**
     * The comparator sorting missions by newest first
     */
    private static final Comparator<MissionSummary> dateDescComparator
            = (o1, o2) -> compareDatesDesc(o1, o2);

    /**
     * The comparator sorting missions by name in descending order
     */
    private static final Comparator<MissionSummary> nameDescComparator
            = (o1, o2) -> compareNamesDesc(o1, o2);

    /**
     * The current sort order
     */
    private SortOrder sortOrder;

    /**
     * The current sorting type
     */
    private SortType sortType;

    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------
    // CONSTRUCTORS
    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------

    /**
     * Creates a new instance of the comparator.
     */
    MissionsComparator() {
        // A fresh instance starts with DATE ascending. restoreState uses different defaults: with
        // nothing saved it gives DATE descending.
        this.sortOrder = SortOrder.ASCENDANT;
        this.sortType = SortType.DATE;
    }

    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------
    // METHODS
    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------

    /**
     * Setups the labels of the sort type spinner selectable items. The labels used for the sort
     * type selection can be customized through the specified context.
     * @param ctx The context specifying which set of labels is to use.
     * @return The set of sort type selectable items labels.
     */
    static List<String> getSortTypeLabels(Context ctx) {

        List<String> labels = new ArrayList<String>();

        // Retrieve the appropriate sort type list view items list
        for (SortType sort: SortType.values()) {
            // Labels follow enum declaration order, so spinner positions follow that order as
            // well.
            labels.add(ctx.getString(sort.mResourceId));
        }
        return labels;
    }

    /**
     * Restores the previous comparator state thanks to the given Android preferences structure.
     * @param prefs The preferences structure from which to retrieve the saved state.
     */
    void restoreState(SharedPreferences prefs) {
        // Retrieves the previous sort order
        this.sortOrder = SortOrder.fromId(
                prefs.getInt(PREF_KEY_CURRENT_SORT_ORDER,
                        SortOrder.DESCENDANT.mId)
        );

        // Retrieves the previous sort type
        this.sortType = SortType.fromId(
                prefs.getInt(PREF_KEY_CURRENT_SORT_TYPE,
                        SortType.DATE.mId)
        );
    }

    /**
     * Stores in the given Android preferences structure the current comparator state.
     * @param prefs The preferences structure in which to save the comparator state.
     */
    void saveState(SharedPreferences prefs) {
        // Stores current sort order
        prefs.edit().putInt(PREF_KEY_CURRENT_SORT_ORDER, this.sortOrder.mId).apply();

        // Stores current sort type
        prefs.edit().putInt(PREF_KEY_CURRENT_SORT_TYPE, this.sortType.mId).apply();
    }

    /**
     * Computes the comparison of two mission summaries by name in ascending order.
     * @param s1 The first mission summary object.
     * @param s2 The second mission summary object.
     * @return 0 if the two mission summaries are identical, its sign if not, following the
     * comparator order.
     */
    private static int compareNamesAsc(MissionSummary s1, MissionSummary s2) {
        // Both names are lowercased with the default locale, so "Alpha" and "alpha" compare equal.
        // For example, "b" against "A" compares "b" with "a" and is positive, so "A" sorts first.
        // A null name throws.
        return s1.getName().toLowerCase(Locale.getDefault()).compareTo(s2.getName().toLowerCase(Locale.getDefault()));
    }

    /**
     * Computes the comparison of two mission summaries by date in ascending order.
     * @param s1 The first mission summary object.
     * @param s2 The second mission summary object.
     * @return 0 if the two mission summaries are identical, its sign if not, following the
     * comparator order.
     */
    private static int compareDatesAsc(MissionSummary s1, MissionSummary s2) {
        // A null date throws.
        return s1.getDate().compareTo(s2.getDate());
    }

    /**
     * Computes the comparison of two mission summaries by date in descending order.
     * @param s1 The first mission summary object.
     * @param s2 The second mission summary object.
     * @return 0 if the two mission summaries are identical, its sign if not, following the
     * comparator order.
     */
    private static int compareDatesDesc(MissionSummary s1, MissionSummary s2) {
        // Swaps the operands instead of negating the result, which gives the reverse order without
        // the overflow that negating Integer.MIN_VALUE would cause.
        return s2.getDate().compareTo(s1.getDate());
    }

    /**
     * Computes the comparison of two mission summaries by name in descending order.
     * @param s1 The first mission summary object.
     * @param s2 The second mission summary object.
     * @return 0 if the two mission summaries are identical, its sign if not, following the
     * comparator order.
     */
    private static int compareNamesDesc(MissionSummary s1, MissionSummary s2) {
        // Same operand swap as the date version. The comparison is case-insensitive under the
        // default locale.
        return s2.getName().toLowerCase(Locale.getDefault()).compareTo(s1.getName().toLowerCase(Locale.getDefault()));
    }

    /**
     * Reverses the current order (ascending -> descending, descending -> ascending).
     */
    void toggleOrder() {
        // There are only two states, so toggling twice restores the original order.
        this.sortOrder = this.sortOrder == SortOrder.ASCENDANT
                ? SortOrder.DESCENDANT
                : SortOrder.ASCENDANT;
    }

    /**
     * Returns the comparator matching the current sort type and sort order.
     *
     * @return The appropriate comparator for the currently selected order
     */
    Comparator<MissionSummary> getComparator() {

        Comparator<MissionSummary> result;
        switch (this.sortType) {
            case DATE:

                // Choose the correct list according to the currently used sort order
                result = this.sortOrder == SortOrder.ASCENDANT
                        ? dateAscComparator
                        : dateDescComparator;
                break;

            case NAME:
                // Choose the correct list according to the currently used sort order
                result = this.sortOrder == SortOrder.ASCENDANT
                        ? nameAscComparator
                        : nameDescComparator;
                break;

            // Reached only by a SortType with no case above; such a type sorts by date ascending
            // whatever sortOrder says.
            default:
                result = dateAscComparator;
        }
        return result;
    }

    /**
     * Retrieves the current comparator sort order.
     * @return The current sort order.
     */
    SortOrder getSortOrder() {
        return this.sortOrder;
    }

    /**
     * Retrieves the current comparator sort type.
     * @return The current sort type.
     */
    SortType getSortType() {
        return this.sortType;
    }


    /**
     * Sets the sort type used to order the missions summaries.
     *
     * @param type that will be used to sort the missions
     */
    void setSortType(SortType type) {
        // Values coming from fromString are never null, so the switch in getComparator does not
        // see null from the spinner path.
        this.sortType = type;
    }
}
