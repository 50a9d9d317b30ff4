/*
 * Marker interface that groups feature controllers under Module without adding methods.
 */
package com.cyleto.library.controller;

public interface Feature extends Module {
}
