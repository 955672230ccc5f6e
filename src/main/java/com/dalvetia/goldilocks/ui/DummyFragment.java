package com.dalvetia.goldilocks.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.delair.delairflightdeck.R;

/**
 * A simple fragment that shows a text.
 * Use the {@link DummyFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DummyFragment extends BaseFragment {

    // the fragment initialization parameter
    private static final String ARG_PARAM1 = "param1";
    private String text;

    /**
     * The text is passed in the arguments bundle rather than a field, so it is still there when
     * the system recreates the fragment.
     */
    public static DummyFragment newInstance(String text1) {
        DummyFragment fragment = new DummyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, text1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so all state has to
     * come from the arguments.
     */
    public DummyFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before onResume, so BaseFragment logs and tracks this screen under its own name.
        tag = "DummyFragment";
        if (getArguments() != null) {
            // Without arguments, text stays null.
            text = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_dummy, container, false);

        TextView textView = (TextView) v.findViewById(R.id.dummy_textview);
        textView.setText(text);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
