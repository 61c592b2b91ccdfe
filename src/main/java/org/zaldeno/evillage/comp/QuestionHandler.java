package org.zaldeno.evillage.comp;

import org.zaldeno.hermes.json.model.Question;

/**
 * Reads and stores the answer chosen for a question, and reads its correct answer.
 */
public interface QuestionHandler {

    public int getCorrectAnswer(Question question, int questionIndex);
    public void setChosenAnswer(Question question, int chosenAnswer, int questionIndex);
    public int getChosenAnswer(Question question, int questionIndex);
}
