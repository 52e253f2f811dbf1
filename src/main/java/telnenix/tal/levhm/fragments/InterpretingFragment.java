/*
 * Fragment that only inflates the activity_interpreting_your_score layout into its container,
 * without attaching it, and adds no behaviour of its own.
 */
package telnenix.tal.levhm.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import telnenix.tal.levhm.R;

public class InterpretingFragment extends Fragment{
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_interpreting_your_score, container, false);
    }
}
