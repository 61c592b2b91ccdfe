/*
 * Declares a two-method callback interface for a panel's dismiss and refresh events.
 */
package org.zaldeno.ebookpal.comp;

public interface PanelCallback
{
	void onDismiss2();
	void onRefresh();
}
