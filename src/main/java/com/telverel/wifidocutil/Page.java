/*
 * Holds a page number and a type, meant to be bigPage (0) or smallpage (1).
 */
package com.telverel.wifidocutil;

public class Page { 	
	
	public static final int bigPage=0;
	public static final int smallpage=1;
	public int pageNum=0;
	public int type=0;
	
	
	public Page(int num, int type){
		this.pageNum = num;
		this.type=type;
	}

}
