package com.solrafen.snappii.network.responses;

import com.solrafen.snappii.ui.view.SharedReport;

import java.util.List;

/**
 * Answer to submitForm: the reports made of the submission (none when no report was asked for).
 */
public class SubmitFormResponse extends BaseResponse<List<SharedReport>> {
}
