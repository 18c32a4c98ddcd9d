/*
 * Show and dismiss contract shared by the floating call-tip windows.
 */
package com.sylevo.fakecall.view_controller;

public interface TipViewController {
	void show();

	void dismiss();
}
