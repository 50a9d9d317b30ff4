package com.cyleto.ry.view;

/**
 * Shared types of the menu controls (MenuViewCheckBox, HitTestImageView).
 */
public class MenuControls {

	/**
	 * The press, tap and long-press callbacks of a menu control. It is the same listener as
	 * HitTestImageView.ButtonListener.
	 */
	public interface ButtonListener extends HitTestImageView.ButtonListener
	{
	}
}
