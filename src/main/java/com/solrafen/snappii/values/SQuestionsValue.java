package com.solrafen.snappii.values;

/**
 * The value of a community control; the questions themselves stay on the API processor.
 */
public class SQuestionsValue extends SValue {
}
