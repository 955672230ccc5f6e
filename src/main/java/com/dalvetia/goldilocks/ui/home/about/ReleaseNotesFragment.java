package com.dalvetia.goldilocks.ui.home.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.tiagohm.markdownview.MarkdownView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.home.about.releasenotes.ReleaseNotesPathModel;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists release notes as collapsible titles. Each note body is loaded only when it is first
 * expanded.
 */
public class ReleaseNotesFragment extends BaseFragment {
    /**
     * Sorted list of every note shown. An item's index here is also its layout position and the
     * key toggleNote uses to find it.
     */
    private ArrayList<ReleaseNotesPathModel> releaseNotes = new ArrayList<>();

    public static ReleaseNotesFragment newInstance() {
        return new ReleaseNotesFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "AboutReleaseNotesFragment";
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about_release_notes, container, false);

        // get layout where we will put the data
        LinearLayout releaseNoteLayout = view.findViewById(R.id.ll_release_notes);

        // Notes come from two sources, and a null or empty list counts as no notes. When both
        // sources have notes they are merged, and the asset note wins for the same version
        // segment.
        ArrayList<ReleaseNotesPathModel> assetReleaseNotes = new ArrayList<>();
        ArrayList<ReleaseNotesPathModel> changelogReleaseNotes = new ArrayList<>();

        // list Assets notes
        assetReleaseNotes = GeoUtils.listReleaseNotes(getContext(), getString(R.string.assets_release_notes_folder_name), assetReleaseNotes);

        // list Changelog notes
        changelogReleaseNotes = GeoUtils.listReleaseNotes(getContext(), "changelog/release_notes", changelogReleaseNotes);

        // iterate over the notes to display them
        if ((assetReleaseNotes != null ? assetReleaseNotes.size() : 0) > 0) {
            if ((changelogReleaseNotes != null ? changelogReleaseNotes.size() : 0) > 0) {
                // both sources available: merge them
                addReleaseNotes(inflater, releaseNoteLayout, mergeNotes(assetReleaseNotes, changelogReleaseNotes));
            } else {
                addReleaseNotes(inflater, releaseNoteLayout, assetReleaseNotes);
            }
        } else if ((changelogReleaseNotes != null ? changelogReleaseNotes.size() : 0) > 0) {
            addReleaseNotes(inflater, releaseNoteLayout, changelogReleaseNotes);
        }

        return view;
    }

    /**
     * List and Add all release notes (textview) item in the given layout.
     *
     * @param inflater      : inflater needed to inflate the release note item xml layout.
     * @param noteLayout    : layout in which will be put all generated text view.
     * @param releaseNotes2 : list of Path contained in an array list object.
     */
    private void addReleaseNotes(LayoutInflater inflater, ViewGroup noteLayout, ArrayList<ReleaseNotesPathModel> releaseNotes2) {
        // The field is emptied, refilled and then sorted in descending natural order. The model must
        // therefore be Comparable, or the sort throws.
        releaseNotes.clear();
        releaseNotes.addAll(releaseNotes2);
        Collections.sort(releaseNotes, Collections.reverseOrder());

        // display all items
        for (int i = 0; i < releaseNotes.size(); i++) {
            // Passing i keeps the layout position and the toggle lookup in the same sorted order.
            // For this to hold, the layout must receive items in increasing index.
            addReleaseNoteItem(inflater, noteLayout, releaseNotes.get(i), i);
        }
    }

    /**
     * Add a release note to the release view and handle text view by changing the drawable status and open/close the md.
     *
     * @param inflater         : inflater needed to inflate the release note item xml layout.
     * @param releaseNoteLayout: layout in which we will add the text view.
     * @param releaseNotePath  : release note model object, reference of the path.
     * @param objPos           : object position in the sorted arraylist
     */
    private void addReleaseNoteItem(final LayoutInflater inflater, final ViewGroup releaseNoteLayout, @NonNull final ReleaseNotesPathModel releaseNotePath, final int objPos) {
        // create view object
        View releaseNoteItem = inflater.inflate(R.layout.release_notes_item, releaseNoteLayout, false);

        // inflate markdown view and set markdown
        final MarkdownView markdownTextView = releaseNoteItem.findViewById(R.id.markdown_view);
        markdownTextView.getSettings().setLoadWithOverviewMode(true);
        markdownTextView.getSettings().setUseWideViewPort(true);
        GeoUtils.setUpMarkdownView(markdownTextView);
        GeoUtils.setUpMarkdownStyle(markdownTextView);
        // Tag 0 marks a view whose content has not been loaded yet. toggleNote sets it to 1 after
        // calling loadMarkdownFromAsset.
        markdownTextView.setTag(0); // first time using it

        // access text view and set properties
        final TextView releaseNoteTitleTV = releaseNoteItem.findViewById(R.id.tv_title);
        // The title is the third path segment with underscores turned into dots, so a/b/6_1_0/c
        // gives 6.1.0. Paths need at least three segments, or indexing throws.
        final String[] urlSeparated = releaseNotePath.getPath().split("/");
        releaseNoteTitleTV.setText(urlSeparated[2].replace("_", "."));
        bindToggle(releaseNoteTitleTV, markdownTextView, objPos);

        // add the item in the layout
        releaseNoteLayout.addView(releaseNoteItem, objPos);
    }

    private void bindToggle(TextView title, MarkdownView markdownTextView, int objPos) {
        title.setOnClickListener((View v) -> toggleNote(objPos, markdownTextView, title, v));
    }

    /**
     * The expanded flag lives in the model, not the view. The first expansion calls loadMarkdownFromAsset
     * with the note path once; later toggles only switch visibility and the arrow icon.
     */
    private void toggleNote(int objPos, MarkdownView markdownTextView, TextView releaseNoteTitleTV, View v) {
        boolean expanded = releaseNotes.get(objPos).isExpanded();

        if (!expanded) {
            if ((Integer) markdownTextView.getTag() == 0) {
                markdownTextView.loadMarkdownFromAsset(releaseNotes.get(objPos).getPath());
                markdownTextView.setTag(1);
            }
            markdownTextView.setVisibility(View.VISIBLE);
            releaseNoteTitleTV.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_24dp),
                null
            );
        } else {
            markdownTextView.setVisibility(View.GONE);
            releaseNoteTitleTV.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_24dp),
                null
            );
        }

        releaseNotes.get(objPos).setExpanded(!expanded);
    }

    /**
     * @return : the changelog notes, where each note whose version also has an asset note is replaced by that asset note
     */
    private ArrayList<ReleaseNotesPathModel> mergeNotes(ArrayList<ReleaseNotesPathModel> assetReleaseNotesPath, ArrayList<ReleaseNotesPathModel> changelogReleaseNotesPath) {
        // Starts from the changelog notes. A changelog note whose third path segment equals an
        // asset note's is swapped for that asset note, which goes to the end; the sort in
        // addReleaseNotes restores the order. Asset notes with no changelog counterpart are left
        // out.
        ArrayList<ReleaseNotesPathModel> mergedNotes = new ArrayList(changelogReleaseNotesPath);

        for (ReleaseNotesPathModel changelogNotePath : changelogReleaseNotesPath) { // search corresponding asset
            String[] changelogNotePathSeparated = changelogNotePath.getPath().split("/");

            // search the corresponding path from asset
            for (ReleaseNotesPathModel assetNotePath : assetReleaseNotesPath) {
                String[] assetNotePathSeparated = assetNotePath.getPath().split("/");

                if (changelogNotePathSeparated[2].equals(assetNotePathSeparated[2])) {
                    // asset and changelog are for the same version, we can delete the changelog path and replace by the asset
                    mergedNotes.remove(changelogNotePath);
                    mergedNotes.add(assetNotePath);
                    // Only the first matching asset note replaces the changelog note.
                    break;
                }
            }
        }

        return mergedNotes;
    }
}
