package com.solrafen.snappii.values;

/**
 * A chosen community question (id and text) handed to the screen of its responses.
 */
public class SResponseValue extends SValue {

    private int questionId;

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }
}
