package com.telverel.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class KeyboardCommand {
	class timeval{
		int	tv_sec;  //	seconds
		int	tv_usec; //	Microseconds
	}
	
	public timeval time;  //// time of the event
	public short type;    //// type of the event
	public short code;   //// key code of the event
	public int value;     //// value of the event
	
	public KeyboardCommand()
	{
		super();
		time = new timeval();
	}
	
	public void setData(ByteBuffer allByte) {
		allByte.order(ByteOrder.nativeOrder());
		allByte.rewind();
		
		time.tv_sec = allByte.getInt();
		time.tv_usec = allByte.getInt();
		type = allByte.getShort();
		code = allByte.getShort();
		value = allByte.getInt();
	}
}
