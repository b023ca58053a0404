package com.solrafen.snappii.network.transferobjects;

import java.util.List;

/**
 * One page of community questions, newest first, and the number of questions in all pages.
 */
public class CommunityQuestionsResult {
    private List<CommunityQuestion> questions;
    /**
     * Counts the questions in all pages, so it can exceed the size of questions.
     */
    private int total;

    public List<CommunityQuestion> getQuestions() {
        return questions;
    }

    public int getTotal() {
        return total;
    }
}
