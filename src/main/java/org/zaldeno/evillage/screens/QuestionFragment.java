/*
 * Shows one question in a fragment. newInstance packs the position, the question and a mode flag
 * into the arguments bundle, and onViewCreated reads them back and binds the question cell. The
 * flag selects QuestionCell.Mode.Question when true and Mode.Answer when false. The host activity
 * is passed to the cell as its QuestionHandler, so it must implement that interface.
 */
package org.zaldeno.evillage.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.QuestionCell;
import org.zaldeno.evillage.comp.QuestionHandler;
import org.zaldeno.hermes.json.model.Question;

public class QuestionFragment extends BaseFragment {

    private int position;
    private QuestionCell questionCell;
    private Question question;
    private boolean questionMode;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate (R.layout.question_fragment, container, false);
    }



    /**
     * The question is stored as a Serializable, so the fragment can rebuild its state from the
     * arguments after it is recreated.
     */
    public static Fragment newInstance (int position, Question question, boolean questionMode) {
        Fragment fragment = new QuestionFragment();

        Bundle bundle = new Bundle();

        bundle.putInt("position", position);
        bundle.putSerializable("question", question);
        bundle.putBoolean("questionMode", questionMode);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments must come from newInstance: getArguments() is dereferenced directly, and a
        // missing question key leaves the cell bound to null.
        this.position = getArguments().getInt("position");
        this.questionMode = getArguments().getBoolean("questionMode");
        this.question = (Question) getArguments().getSerializable("question");

        questionCell = getView().findViewById(R.id.questionCell);
        // The cast of getActivity() throws ClassCastException when the host activity does not
        // implement QuestionHandler.
        questionCell.bind (question, position ,questionMode ? QuestionCell.Mode.Question : QuestionCell.Mode.Answer, (QuestionHandler) getActivity());
    }
}
