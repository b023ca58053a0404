package com.solrafen.snappii

import com.solrafen.snappii.config.controls.Control
import com.solrafen.snappii.ui.view.SView

/** The control of the loaded config this view shows, or null. */
fun SView<*>.getControlById(): Control? = SnappiiApplication.getConfig()?.getControlById(controlId)
