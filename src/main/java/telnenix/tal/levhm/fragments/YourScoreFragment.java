/*
 * Shows the final score. The float arrives in the arguments, is printed as text and is compared
 * with a boundary from Utils: below it picks orange, at or above it picks green, and each choice
 * sets the text color, the comment string and the heart-line animation step. The chosen step code
 * is kept in mAnimationColor, so onPause can stop the StepsAnimationExecutor and onResume can
 * start the same step again. The restart button forwards to the host, which must implement
 * OnFragmentInteractionListener.
 */
package telnenix.tal.levhm.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import telnenix.tal.levhm.R;
import telnenix.tal.levhm.utils.StepsAnimationExecutor;
import telnenix.tal.levhm.utils.Utils;

public class YourScoreFragment extends Fragment {

    private static final String ARG_SCORE = "progressBarValue";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Step codes passed to StepsAnimationExecutor.startDesiredStep.
     */
    private static final int RED_ANIMATION_COLOR = 1;
    private static final int GREEN_ANIMATION_COLOR = 2;
    private static final int ORANGE_ANIMATION_COLOR = 3;

    private float mScore;
    private OnFragmentInteractionListener mListener;
    private StepsAnimationExecutor mAnimator;
    private int mAnimationColor;
    private View mContentView;
    private ImageView heartLineImageView;
    TextView scoreValueTextView;
    private TextView resultCommentTextView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept so that onActivityCreated can look up its children.
        mContentView = inflater.inflate(R.layout.activity_your_score, container, false);

        return mContentView;
    }

    public static YourScoreFragment newInstance(float score, String param2) {
        YourScoreFragment fragment = new YourScoreFragment();
        Bundle args = new Bundle();
        // The score is stored under ARG_SCORE and read back in onCreate.
        args.putFloat(ARG_SCORE, score);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mScore keeps its default of 0.
        if (getArguments() != null) {
            mScore = getArguments().getFloat(ARG_SCORE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        scoreValueTextView = mContentView.findViewById(R.id.scoreValue);
        heartLineImageView = mContentView.findViewById(R.id.heartLineImageView);
        resultCommentTextView = mContentView.findViewById(R.id.resultCommentTextView);
        mAnimator = new StepsAnimationExecutor(getContext(), getActivity(), heartLineImageView);
        // Float concatenation shows a whole score with a decimal, so 80 becomes "80.0".
        scoreValueTextView.setText(mScore + "");

        mContentView.findViewById(R.id.restart_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.restartTest();
            }
        });
        float boundaryValue = Utils.getBoundaryValue(getContext());
        Log.v("ASD", "BOUNDATY VAL = " + boundaryValue);
        // With a boundary of 70, a score of 69.9 shows orange and a score of 70 shows green.
        if (mScore < boundaryValue) {
            displayOrangeScreenColors();
        } else {
            displayGreenScreenColors();
        }
    }

    private void displayRedScreenColors() {
        scoreValueTextView.setTextColor(getContext().getResources().getColor(R.color.red));
        resultCommentTextView.setText(R.string.suggest_you_see_your_physician);
        initExecutor(RED_ANIMATION_COLOR);
    }

    /**
     * The step is recorded for onResume. The animator is created here if it is null, so the method
     * works before onActivityCreated has built one.
     */
    private void initExecutor(int animationColor) {
        mAnimationColor = animationColor;
        if (mAnimator == null) {
            mAnimator = new StepsAnimationExecutor(getContext(), getActivity(), heartLineImageView);
        }
        mAnimator.startDesiredStep(mAnimationColor);
    }

    public void displayGreenScreenColors() {
        scoreValueTextView.setTextColor(getContext().getResources().getColor(R.color.green));
        resultCommentTextView.setText(R.string.Congratulations_Your_results_are_excellent);
        initExecutor(GREEN_ANIMATION_COLOR);
    }

    public void displayOrangeScreenColors() {
        scoreValueTextView.setTextColor(getContext().getResources().getColor(R.color.yellow));
        resultCommentTextView.setText(R.string.Your_results_are_unsatisfactory);
        initExecutor(ORANGE_ANIMATION_COLOR);
    }


    @Override
    public void onPause() {
        // The animation stops before the pause and onResume starts it again.
        mAnimator.stopAnimation();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first display onResume follows onActivityCreated, so this starts the step already
        // chosen there a second time.
        initExecutor(mAnimationColor);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without OnFragmentInteractionListener makes the attach fail with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void restartTest();
    }

}
