/*
 * Implements a client for a key server that checks a 31-character serial locally, then registers,
 * deregisters or looks up that key over one TCP socket. Every request is framed as
 * "command|length|payload|", with the payload RC4-encrypted. A background NetWorkThread reads each
 * reply, and dispatchData decrypts it and sets the shared Ret, mes and key fields, then clears
 * checkRanKeyFlag or registerFlag. Meanwhile the calling thread polls that flag every 100 ms for
 * up to ten seconds. Calls must run in order: the socket-opening constructor, then startConn to
 * obtain the session key, then Register, unRegister or FindMyKey.
 */
package com.telverel.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Vector;

public class KeyClient {	
	private static final String KEY_CLIENT_RC4_KEY = "RC4_KEY_PLACEHOLDER";
	private static final String AWIND_KEY_SERVER_IP = "reg.keyserver.example";
	private static final int AWIND_KEY_SERVER_PORT = 8000;
	private static final String KEY_CLIENT_OS_TYPE = "AD";
	/**
	 * Used both as the socket connect timeout and as the limit for each polling wait on a reply.
	 */
	private static final int timeoutInMs = 10000;
	public static String getDefaultKeyServerIP()
	{
		return AWIND_KEY_SERVER_IP;
	}

	public static int getDefaultKeyServerPort()
	{
		return AWIND_KEY_SERVER_PORT;
	}
	
	public static String getDefaultRC4Key()
	{
		return KEY_CLIENT_RC4_KEY;
	}
	
	public static String getDefaultOSType()
	{
		return KEY_CLIENT_OS_TYPE;
	}
	
	/**
	 * Keeps the reader loop in netWorkThreadFun running; close() clears it.
	 */
	boolean keep = false;
	NetWorkThread netThread = null;
	String OSType = "";
	String RC4Key = "";
	String PType = "";
	/**
	 * Session key decrypted from the server's "list" reply; it encrypts and decrypts every later
	 * request and reply.
	 */
	String key = "";
	String mail = "noemail@mail.example";
	String UUID = "";
	byte[] serialNumber = null;
	/**
	 * Polling flags: a request sets one to true, and dispatchData or close() sets it to false to
	 * release the waiting caller.
	 */
	boolean registerFlag = true;
	boolean checkRanKeyFlag = true;
	/**
	 * Result shared between the caller and the reader thread: 0 success, 1 failure with mes set, 2
	 * when the server answers "confirm".
	 */
	int Ret = 0;
	String mes;
	String LogTag = "AWSENDER_SDK";
	String host;
	int port;
	Socket sc;
	BufferedOutputStream  os;
	BufferedInputStream  is;
	
	class NetWorkThread extends Thread {  
	    @Override  
	    public void run() {  
	    	netWorkThreadFun();
	    }  
	}  
	
	/**
	 * Opens the socket immediately, so a connection failure or timeout surfaces here as an
	 * exception.
	 */
	public KeyClient (String mServerAddress,int mServerPort,String serialNumber,String email,String uuid,String OS,String rc4Key,String PID) throws Exception {
		Log.v(LogTag, "KeyClient keyserver = "+mServerAddress+":"+mServerPort+" SN = "+serialNumber
				+" mail = "+email+" UUID = "+uuid);
		host = mServerAddress;
		port = mServerPort;
		this.serialNumber = serialNumber.getBytes();
		this.UUID = uuid;
		this.mail = email;
		this.OSType = OS;
		this.RC4Key = rc4Key;
		this.PType = PID;

		sc = new Socket();
		sc.connect(new InetSocketAddress(host,port), timeoutInMs);
		this.os = new BufferedOutputStream(sc.getOutputStream());  
		this.is = new BufferedInputStream(sc.getInputStream());  
	}

	/**
	 * Opens no socket and leaves os and is null, so this instance supports only the local serial
	 * checks such as verifyKey.
	 */
	public KeyClient(String serialNumber,String OSType,String rc4key,String PID) {
		this.serialNumber = serialNumber.getBytes();
		this.OSType = OSType;
		this.RC4Key = rc4key;
		this.PType = PID;
	}
	
	public static String base64Decode(String content){
		String reValue = new String(HBase64.decode(content));
		return reValue;
	}

	/**
	 * The reader thread starts before the request is written, so the server's reply is not missed.
	 */
	public int startConn() throws IOException {
		Log.v(LogTag, "KeyClient startConn ");

		netThread = new NetWorkThread();  
	    netThread.start();
	    byte[] cont = RC4("helloawind".getBytes(),RC4Key);
		Ret = 0;
		
		// With the ten bytes of "helloawind" the frame reads "conn|10|" followed by the encrypted
		// bytes and a closing "|".
		String cmd = "conn|" + "helloawind".getBytes().length + "|";
		ByteBuffer buf = ByteBuffer.allocate(cmd.getBytes().length + cont.length + 1); // trailing "|"
		buf.put(cmd.getBytes());
		buf.put(cont);
		buf.put("|".getBytes());
		
		try {
			os.write(buf.array());
			os.flush();
			checkRanKeyFlag = true;
			
			long startOpTime = System.currentTimeMillis();
			
			// Ends when dispatchData handles the "list" reply or close() runs; otherwise it stops
			// after timeoutInMs with Ret = 1.
			while (checkRanKeyFlag) {
				long nowTime = System.currentTimeMillis();
				if ((nowTime - startOpTime) >timeoutInMs) {
					mes = "Timeout when connction.";
					Ret = 1;
					break;
				}
				
				Thread.sleep(100); //sleep 100ms

			}
		} catch (Exception e) {
			// A write failure is only printed, and Ret is returned as it stands.
			System.out.println("Wrtie Data Error " + e);
		}
		
		return Ret;
	}
	
	public void close() {
		System.out.println("KeyClient Close");

		try {
			if (sc != null) {
				sc.close();
			}
		} catch (IOException ignore) {}
		try {
			if (is != null) {
				is.close();
			}
		} catch (IOException ignore) {}
		try {
			if (os != null) {
				os.close();
			}
		} catch (IOException ignore) {}
		sc = null;
		is = null;
		os = null;
		// Clearing keep ends the reader loop, and clearing both request flags lets any polling
		// caller return at once.
		this.keep = false;
		
		this.registerFlag = false;
		this.checkRanKeyFlag = false;
		return;
	}

	/**
	 * Returns 0 on success, 2 when the server asks for confirmation, and 1 on a local check
	 * failure, an error reply or a timeout.
	 */
	public int Register (boolean isforce) throws IOException {
		Log.v(LogTag, "KeyClient register " + isforce);
		Ret = 0;
		
		if (!verifyKey()) {
			// mes of failure is input by verify key
			Ret = 1;
			return Ret;
		}		
		
		String cmd = "private|";
		String REALLYflag;
		if (isforce) {
			REALLYflag = "TRUE";
		} else {
			REALLYflag = "FALSE";
		}
		
		String content = "";
		content = new String(serialNumber);
		// Payload is "serial,mail,UUID,,TRUE" or the same ending in FALSE; the field after UUID is
		// left empty.
		content = content + "," + mail + "," + UUID + ",," + REALLYflag;

		// Encrypted with the session key, so startConn must have succeeded first.
		byte[] cont = RC4(content.getBytes(), key);
		int Length = cont.length;
		// The fixed 12 covers the 8 bytes of "private|", a three-digit length and the "|" after
		// it; the extra 1 is the closing "|".
		ByteBuffer buf = ByteBuffer.allocate(Length + 12 + 1);
		
		buf.put((cmd + Length + "|").getBytes());
		buf.put(cont);
		buf.put("|".getBytes());
		
		String outString = cmd + Length + "|" + cont;
		
		os.write(buf.array());
		os.flush();
		registerFlag = true;
		
		long startOpTime = System.currentTimeMillis();
			
		while (registerFlag) {
			try {
				long nowTime = System.currentTimeMillis();
				if ((nowTime - startOpTime) >timeoutInMs) {
					mes = "Timeout when register.";
					Ret = 1;
					break;
				}
				
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		return Ret;
	}

	public int unRegister() throws IOException {
		Log.v(LogTag, "KeyClient unregister ");
		Ret = 0;
		
		if (!verifyKey()) {
			// mes of failure is input by verify key
			Ret = 1;
			return Ret;
		}		
		
		String cmd = "deac|";
		
		String content = "";
		content = new String(serialNumber);
		content = content + "," + mail + "," + UUID;

		byte[] cont = RC4(content.getBytes(), key);

		int Length = cont.length;
		// The fixed 9 covers the 5 bytes of "deac|", a three-digit length and its "|"; the extra 1
		// is the closing "|".
		ByteBuffer buf = ByteBuffer.allocate(Length + 9 + 1);
		
		buf.put((cmd + Length + "|").getBytes());
		buf.put(cont);
		buf.put("|".getBytes());
		
		os.write(buf.array());
		os.flush();
		registerFlag = true;
		
		long startOpTime = System.currentTimeMillis();
			
		while (registerFlag) {
			try {
				long nowTime = System.currentTimeMillis();
				if ((nowTime - startOpTime) >timeoutInMs) {
					mes = "Timeout when deregister.";
					Ret = 1;
					break;
				}
				
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		return Ret;
	}
	
	/**
	 * Sends the same "private" command as Register, but skips verifyKey and carries only the mail
	 * address, with empty serial, UUID and spare fields.
	 */
	public int FindMyKey() throws IOException {
		Log.v(LogTag, "KeyClient FindMyKey");
		Ret = 0;
		
		String cmd = "private|";
		String REALLYflag = "FALSE";
		
		String content = "";
		// With mail "a@b" the payload is ",a@b,,,FALSE".
		content = "" + "," + mail + "," + "" + "," + "" + "," + REALLYflag;

		byte[] cont = RC4(content.getBytes(), key);
		int Length = cont.length;
		ByteBuffer buf = ByteBuffer.allocate(Length + 12 + 1);
		
		buf.put((cmd + Length + "|").getBytes());
		buf.put(cont);
		buf.put("|".getBytes());
		
		String outString = cmd + Length + "|" + cont;
		
		os.write(buf.array());
		os.flush();
		registerFlag = true;
		
		long startOpTime = System.currentTimeMillis();
			
		while (registerFlag) {
			try {
				long nowTime = System.currentTimeMillis();
				if ((nowTime - startOpTime) >timeoutInMs) {
					mes = "Timeout when find key.";
					Ret = 1;
					break;
				}
				
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		return Ret;
	}

	public String getMessage() {
		return mes;
	}

	/**
	 * Treats the bytes of a single read as one reply: the first field is the command, the second
	 * its decimal length, the third the encrypted payload.
	 */
	protected void dispatchData(byte[] data, int length) {
		Vector info = splittoByte(data, length, '|');
		
		Log.v(LogTag, "KeyClient receive command!");

		//get prefix(first bytes), it's the command, at begin of the string

		String prefix = new String((byte[])info.firstElement());
		info.removeElementAt(0);

		String lengthget = new String((byte[])info.firstElement());
		// A non-numeric length throws NumberFormatException, which netWorkThreadFun catches before
		// calling close().
		int lengthgetnum = Integer.valueOf(lengthget);
		info.removeElementAt(0);
		
		byte[] byteContgot = (byte[])info.get(0);
		
		byte[] tmpData;
		String tmpString;
		
		info.removeElementAt(0);
		
		Log.v(LogTag, "head = "+prefix+" length = "+lengthgetnum+" content = "+byteContgot);

		if (prefix.equals("list")) {
			Log.v(LogTag, "KeyClient get list head");
			try {
				tmpData = RC4(byteContgot,RC4Key);
				tmpString = new String(tmpData);
				key = tmpString;
				
				// The decrypted session key must pass the same modulo-88 checksum used on serials.
				if (checkSum(key.getBytes())) {
					Ret = 0;
				} else {
					Ret = 1;
					mes = "Failed in initial authentication.";
				}
				
				checkRanKeyFlag = false;
			} catch (Exception e) {
				System.out.println("KeyClient decode Error " + e);
			}
		} else if (prefix.equals("private")) {
			Log.v(LogTag, "KeyClient get private head");
			tmpData = RC4(byteContgot,key);
			tmpString = new String(tmpData);
			Log.v(LogTag, "KeyClient get private head content = "+byteContgot);
			if (tmpString.equals("success")) {
				Ret = 0;
			} else if (tmpString.equals("confirm")) {
				Ret = 2;
				mes = "server return confirm.";
			} else if (tmpString.equals("fail")) {
				Ret = 1;
				mes = "Failed in authentication.";
			} else if (tmpString.equals("three")) {
				Ret = 1;
				mes = "The key has already been installed over the limitation it can use. Please deregister it from the other device which the key has been installed in.";
			} else if (tmpString.equals("invalid")) {
				Ret = 1;
				mes = "Invalid key.";
			} else if (lengthgetnum != tmpString.length()) {
				Ret = 1;
				mes = "Response is not correct, please try again.";
			} else {
				Ret = 1;
				mes = "Other error.";
			}
			registerFlag = false;
		} else if (prefix.equals("deac")) {
			tmpData = RC4(byteContgot,key);
			tmpString = new String(tmpData);
			if (tmpString.equals("success")) {
				Ret = 0;
			} else if (tmpString.equals("fail")) {
				Ret = 1;
				mes = "Failed in authentication.";
			} else if (tmpString.equals("three")) {
				Ret = 1;
				mes = "The key has already been installed over the limitation it can use. Please deregister it from the other device which the key has been installed in.";
			} else if (tmpString.equals("invalid")) {
				Ret = 1;
				mes = "Invalid key.";
			} else if (lengthgetnum != tmpString.length()) {
				Ret = 1;
				mes = "Response is not correct, please try again.";
			} else {
				Ret = 1;
				mes = "Other error.";
			}
			registerFlag = false;
		} else {
			Log.e(LogTag, "KeyClient get nuKnow head");
		}

	    Log.v("AWSENDER_SDK","dispatchData::me = "+mes);
	}

	/**
	 * read() returns -1 at end of stream, and the loop then sleeps 10 ms and reads again. Any
	 * exception closes the client, which ends the loop.
	 */
	protected void netWorkThreadFun() {
		byte[] b = new byte[256]; 
		int readsize = 0;

		this.keep = true; 
		while (this.keep) {
			try { 
				readsize = is.read(b);
				if (readsize  > 0) {
					dispatchData(b, readsize);
				} else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				
			} catch (Exception e) { 
				Log.e(LogTag, "KeyClient netWorkThread Error " + e);
				close();
			} 
		} 
	}
	
	public boolean verifyKey() {
		Log.v(LogTag, "KeyClient verifyKey ");
		byte[] strByte = new byte[12];
		
		// A valid serial has five groups: four of four characters, each followed by "-" (ASCII 45)
		// at indexes 4, 9, 14 and 19, and a last group of eleven.
		if (serialNumber.length != 31) {
			mes = "The key length is not correct.";

			Log.v(LogTag, "KeyClient verifyKey mes = "+mes);
			return false;
		}
		
		if (serialNumber[4] != 45 || serialNumber[9] != 45 || 
				serialNumber[14] != 45 || serialNumber[19] != 45) {
			mes = "The key format is not correct.";

			Log.v(LogTag, "KeyClient verifyKey mes = "+mes);
			return false;
		}
		
		// check POC, OS type, Product type
		if (!checkPOC()) {
			return false;
		}
		
		// The checksum covers the twelve characters of groups two to four; the first group and the
		// tail go to checkPOC.
		System.arraycopy(serialNumber, 5, strByte, 0, 4);
		System.arraycopy(serialNumber, 10, strByte, 4, 4);
		System.arraycopy(serialNumber, 15, strByte, 8, 4);
		
		if (!checkSum(strByte)) {
			return false;
		}

		return true;
	}
		
	protected boolean checkSerialNum() {
		return true;
	}
	
	protected boolean checkPOC() {
		byte[] POCByte = new byte[8];
		String POCString;
		
		// POC1, POC2
		System.arraycopy(serialNumber, 0, POCByte, 0, 4);
		System.arraycopy(serialNumber, 27, POCByte, 4, 4);
		// Characters 0-3 and 27-30 form eight Base64 characters, which decode to six bytes: two
		// for product type, two for OS type and two for version.
		POCString = base64Decode(new String(POCByte));
			
		// Product type, OS type, soft version
		String prodType;
		String OSType;
		String softVersion;
		// If the decoded text is shorter than six characters, substring throws
		// StringIndexOutOfBoundsException.
		prodType = POCString.substring(0, 2);
		OSType = POCString.substring(2, 4);
		softVersion = POCString.substring(4, 6);
		
		// check product type
		if (!prodType.equals(PType)) {
			mes = "The key is not correct. (PID)";
			Log.v(LogTag, "PID is not correct");
			return false;
		}
		
		if (!OSType.equals(this.OSType)) {
			mes = "The key is not correct. (OSID)";
			Log.v(LogTag, "OSID is not correct");
			return false;
		}
		
		return true;
	}
	
	/**
	 * A digit character adds its numeric value, while any other byte adds its code; for example
	 * "X0" gives 88 + 0 = 88, which passes.
	 */
	protected boolean checkSum(byte[] tocheck) {
		int a = 0;
		
		for (int i=0;i<tocheck.length;i++) {
			if (tocheck[i] != '0' && tocheck[i] != '1' && tocheck[i] != '2' && tocheck[i] != '3' &&
					tocheck[i] != '4' && tocheck[i] != '5' && tocheck[i] != '6' && tocheck[i] != '7' &&
					tocheck[i] != '8' && tocheck[i] != '9') {
				a = a + tocheck[i];
			} else {
				a = a+Integer.valueOf(new String(tocheck,i,1));
			}
		}
		if (a%88 == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Splits at each '|', so "list|3|abc|" yields "list", "3" and "abc"; bytes after the last '|'
	 * are not returned.
	 */
	protected Vector splittoByte(byte[] allbytes, int length, char flag) {
		byte[] tosplit; 
		Vector v = new Vector(); 
		int b = 0; 
		for (int i =0; i < length; i++) {
			if (allbytes[i] == '|') {
				int len = i - b;

				tosplit = new byte[len]; 
				System.arraycopy(allbytes, b, tosplit, 0, len);
				
				b = i+1; 
				v.add(tosplit);
			}
		}

		return v;
	}
	
	/**
	 * Adds the text before each match of flag and then resumes one character past the match; the
	 * remaining text is added last once no match is found.
	 */
	protected Vector split(String allbyte, String flag) {
		int location = 0;
		Vector v = new Vector();

		String base = allbyte;
		
		while (location <= base.length()) {
			location = base.indexOf(flag);
			if (location < 0 && base != "") {
				v.addElement(base.substring(0));
				break;
			} else {
				v.addElement(base.substring(0, location));
			}
			base = (base.substring(location+1));
		}
		
		return v;
	}

	/**
	 * RC4 key setup: the box starts as the identity permutation 0..kLen-1, and each slot is then
	 * swapped with one chosen by the password bytes taken in turn. An empty password throws
	 * ArithmeticException from the modulo.
	 */
	private byte[] GetKey(byte[] pass, int kLen)
	{
		byte[] mBox = new byte[kLen];

		for (int i = 0; i < kLen; i++)
		{
			mBox[i] = (byte) i;
		}
		int j = 0;
		for (int i = 0; i < kLen; i++)
		{
			// Adding 256 before the modulo turns the signed byte into 0-255, so -1 counts as 255.
			j = (j + (256 + mBox[i]) % 256 + pass[i % pass.length]) % kLen;
			byte temp = mBox[i];
			mBox[i] = mBox[j];
			mBox[j] = temp;
		}
		return mBox;
	}

	/**
	 * XORs data with an RC4 keystream. The same call both encrypts and decrypts, and each call
	 * restarts the keystream from a fresh box. A null argument returns null.
	 */
	public byte[] RC4(byte[] data, String password)
	{
		if (data == null || password == null)
		{
			return null;
		}
		byte[] cipher = new byte[data.length];

		byte[] mBox = GetKey(password.getBytes(), 256);
		int i = 0;
		int j = 0;
		for (int offset = 0; offset < data.length; offset++)
		{
			i += 1;
			i %= mBox.length;
			
			j = (j + (256 + mBox[i]) % 256) % mBox.length;
			byte temp = mBox[i];
			mBox[i] = mBox[j];
			mBox[j] = temp;
			
			byte a = data[offset];
			// The output byte is the box entry at the sum of the two swapped entries modulo 256;
			// for example 200 + 100 gives index 44.
			byte b = mBox[(toInt(mBox[i]) + toInt(mBox[j])) % mBox.length];
			cipher[offset] = (byte) (a ^ toInt(b));
		}
		return cipher;
	}

	/**
	 * 8->32 byte[i]=(256+byte[i])%256; return (int)byte[i];
	 * */
	private int toInt(byte B)
	{
		return (256 + B) % 256;
	}
}
