package com.solrafen.snappii.config.controls;

/**
 * A drawing or signature the user makes.
 */
public class DrawingInput extends BasePhotoInput {
}
