/*
 * Status codes HIDE, SHOW and AUTO, reported for the footer bar and drawing button.
 */
package com.telverel.footerbar;

public interface IFooterBarStatus {
	public static final int HIDE = 0x00;
	public static final int SHOW = 0x01;
	public static final int AUTO = 0x02;

	public int getFooterBarStatus();
	public int getDrawingButtonStatus();
}
