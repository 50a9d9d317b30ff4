/*
 * Marker interface extending Feature; it declares no members of its own.
 */
package com.cyleto.library.controller;

public interface ModeFeature extends Feature {
}
