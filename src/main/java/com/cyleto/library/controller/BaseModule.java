/*
 * Abstract base for Module implementations; it adds no members.
 */
package com.cyleto.library.controller;

public abstract class BaseModule implements Module {
}
