package org.zaldeno.evillage.comp;

import org.zaldeno.hermes.json.model.Question;

/**
 * Scores and counts are kept per pair of question and answer.
 */
public interface QuestionHandler {

    public int getScore(Question question, int answer);
    public void setScore(Question question, int answer, int score);
    public int getCount(Question question, int answer);
}
