/*
 * Builds a readable message for a numeric error code, filling in up to two caller-supplied
 * strings, and stores it at construction so getMessage returns it without more work. The
 * constructor records the code, replaces null tokens with empty strings, attaches the cause and
 * only then chooses the message, because the fallback branches read the cause. Each listed code
 * maps to a fixed sentence, some of which insert the first token or both; code -6526000 and every
 * unlisted code use the cause's message, or "Java Exception" when there is none. getErrorCode
 * hands back the raw code so callers can branch on it rather than on text.
 */
package com.telverel.util;

public class WPSException
    extends Exception
{
    /**
     * Chosen by the thrower; it selects the text in setErrorMessage and is returned unchanged by
     * getErrorCode.
     */
    private int nErrorCode;
    /**
     * Every branch of setErrorMessage assigns it, so it is never null once the constructor
     * returns.
     */
    String szErrorMessage;
    /**
     * Empty by default, so a null token passed to the constructor prints as nothing in formatted
     * messages instead of the word null.
     */
    String szToken1 = new String( "" );
    String szToken2 = new String( "" );

    /**
     * For example, code -6528313 with first token "clip.mp4" and no cause gives the message "Can't
     * open video file: clip.mp4"; the second token is ignored for that code.
     */
    public WPSException( int nErrorCode, String szToken1, String szToken2, Throwable xtCause )
    {
        this.nErrorCode = nErrorCode;
        if( null != szToken1 )
        {
            this.szToken1 = szToken1;
        }
        if( null != szToken2 )
        {
            this.szToken2 = szToken2;
        }
        // Must come before setErrorMessage, since the fallback cases read getCause; initCause is
        // allowed once here because the superclass was built without a cause, and a null cause is
        // accepted.
        this.initCause( xtCause );
        setErrorMessage();
    }

    /**
     * Returns the raw code even for the fallback cases, so callers can tell -6526000 from an
     * unlisted code although both produce the same text.
     */
    public int getErrorCode()
    {
        return this.nErrorCode;
    }

    /**
     * One switch on the code; cases without tokens still pass through String.format with no
     * arguments, which returns their text unchanged because none contains a percent sign.
     */
    private void setErrorMessage()
    {
        switch( this.nErrorCode )
        {
        case -6528301:
            // szToken1 is the user name and szToken2 the password; only the user name appears in
            // getMessage().
            szErrorMessage = new String( String.format( "Login rejected. User name = %s", szToken1 ) );
			break;

        case -6528302:
            szErrorMessage = new String( String.format( "Unable to start play image due to device is occupied." ) );
			break;

        case -6528303:
            szErrorMessage = new String( String.format( "Device returned fail on stopping play image." ) );
			break;

        case -6528323:
            szErrorMessage = new String( String.format( "Device is busy. Can't play video at this moment." ) );
			break;

        case -6528402:
            szErrorMessage = new String( String.format( "Internal error - no start function." ) );
			break;

        case -6528403:
            szErrorMessage = new String( String.format( "Internal error - no stop function." ) );
			break;

        case -6528310:
            szErrorMessage = new String( String.format( "Device returned fail on seeking video stream." ) );
			break;

        case -6528309:
            szErrorMessage = new String( String.format( "Device returned fail on setting video volume." ) );
			break;

        case -6528321:
            // Uses both tokens, name then value; tokens "volume" and "50" end the message with
            // "name:volume, value:50".
            szErrorMessage = new String( String.format( "Device returned fail on changing value -> name:%s, value:%s", szToken1, szToken2 ) );
			break;
			
        case -6528603:
            szErrorMessage = new String( String.format( "PWST not enabled." ) );
			break;
			
        case -6528308:
            szErrorMessage = new String( String.format( "Device returned fail on pausing video stream." ) );
			break;
			
        case -6528304:
            szErrorMessage = new String( String.format( "Device returned fail on playing video stream." ) );
			break;
			
        case -6528307:
            szErrorMessage = new String( String.format( "Device returned fail on stopping video stream." ) );
			break;
			
        case -6528105:
            szErrorMessage = new String( String.format( "Device returned fail on getting video duration." ) );
			break;
			
        case -6528103:
            szErrorMessage = new String( String.format( "Device returned fail on getting video position." ) );
			break;
			
        case -6528320:
            // Only the first token is inserted; as in every single-placeholder case, the second
            // token is ignored.
            szErrorMessage = new String( String.format( "Failed to change Windows display setting for better projection performance: %s.", szToken1 ) );
			break;

        case -6528316:
            szErrorMessage = new String( String.format( "The projector is in the conference mode. Only the conference admin can assign someone to project." ) );
			break;

        case -6528317:
            // The first token names what is already logged in; with a null token the sentence
            // reads "There is already a  logged in." with an empty gap.
            szErrorMessage = new String( String.format( "There is already a %s logged in.", szToken1 ) );
			break;
			
        case -6528315:
            szErrorMessage = new String( String.format( "Internal error - Failed to convert video offset: %s", szToken1 ) );
			break;
			
        case -6528314:
            szErrorMessage = new String( String.format( "Unsupported video file format." ) );
			break;
			
        case -6528319:
            szErrorMessage = new String( String.format( "Internal error - BackupAccel() failed." ) );
			break;
			
        case -6528318:
            szErrorMessage = new String( String.format( "Device returned fail on hiding screen." ) );
			break;

        case -6528322:
            szErrorMessage = new String( String.format( "Failed to create log file \"%s\"", szToken1 ) );
			break;

        case -6528324:
            szErrorMessage = new String( String.format( "This program does not have JPEG encoder for device JPEG image requirement." ) );
			break;

        case -6528325:
            szErrorMessage = new String( String.format( "The receiver does not have JPEG decoder." ) );
			break;
			
        case -6528202:
            szErrorMessage = new String( String.format( "Failed to start screen capture engine." ) );
			break;
			
        case -6528201:
            szErrorMessage = new String( String.format( "Failed to open screen capture engine: %s", szToken1 ) );
			break;

        case -6528203:
            szErrorMessage = new String( String.format( "Already tried to send image block several times, but still failed." ) );
			break;

        case -6528205:
            szErrorMessage = new String( String.format( "Failed to load JPEG encoder library." ) );
			break;
			
        case -6528206:
            szErrorMessage = new String( String.format( "Failed to open jpeg file engine: %s", szToken1 ) );
			break;
			
        case -6528001:
            // The first token fills the IP slot and the second the port, both as text, so a port
            // of 8080 must be passed as the string "8080".
            szErrorMessage = new String( String.format( "No TCP connection could be built to IP:%s Port:%s", szToken1, szToken2 ) );
			break;

        case -6528401:
            szErrorMessage = new String( String.format( "Unable to proceed this operation due to Z2TV component is not installed." ) );
			break;
			
        case -6528405:
            szErrorMessage = new String( String.format( "Your Z2TV version is too old to run this function. Please upgrade it!" ) );
			break;
			
        case -6528406:
            szErrorMessage = new String( String.format( "Internal error - can't start Z2TV." ) );
			break;

        case -6528313:
            szErrorMessage = new String( String.format( "Can't open video file: %s", szToken1 ) );
			break;
			
        case -6528305:
            szErrorMessage = new String( String.format( "No available inbound port could be found for video." ) );
			break;
			
        case -6528326:
            szErrorMessage = new String( String.format( "File does not exist: %s", szToken1 ) );
			break;
			
        case -6528801:
            szErrorMessage = new String( String.format( "Can't decode the file." ) );
			break;

        case -6528701:
            szErrorMessage = new String( String.format( "DVDPlayer: invalid audioID or subtitleID" ) );
			break;

        case -6528702:
            szErrorMessage = new String( String.format( "DVDPlayer: no next VOB file" ) );
			break;

        case -6528703:
            szErrorMessage = new String( String.format( "DVDPlayer: can not find IFO or VOB files" ) );
			break;

        case -6528306:
            szErrorMessage = new String( String.format( "WPSClient is disconnected." ) );
			break;
			
        case -6527004:
            szErrorMessage = new String( String.format( "Failed to init object: %s", szToken1 ) );
			break;
			
        case -6527003:
            // The byte count arrives as text in the first token, so the caller does any number
            // formatting.
            szErrorMessage = new String( String.format( "Out of memory! Failed to allocate %s bytes memory.", szToken1 ) );
			break;
			
        case -6527001:
            szErrorMessage = new String( String.format( "Failed to create object: %s", szToken1 ) );
			break;
			
        case -6527002:
            szErrorMessage = new String( String.format( "Function reentry is not allowed: %s", szToken1 ) );
			break;
			
        case -6527005:
            szErrorMessage = new String( String.format( "Receiver version is too old to support this operation: %s", szToken1 ) );
			break;
			
        case -6527006:
            szErrorMessage = new String( String.format( "Invalid license key: %s.", szToken1 ) );
			break;

        case -6528505:
            szErrorMessage = new String( String.format( "Video streaming server is not running." ) );
			break;

        case -6528506:
            szErrorMessage = new String( String.format( "Video streaming server can not have multiple instances" ) );
			break;

        case -6528604:
            szErrorMessage = new String( String.format( "PWST dll functions loading failure." ) );
			break;
        case -6528503:
            szErrorMessage = new String( String.format( "PWSRegister() failed to register file: %s", szToken1 ) );
			break;

        case -6528504:
            szErrorMessage = new String( String.format( "PWSDeregister() failed to unregister file: %s", szToken1 ) );
			break;
        case -6528501:
            szErrorMessage = new String( String.format( "PWSInit() failed at port: %s", szToken1 ) );
			break;
        case -6528502:
            szErrorMessage = new String( String.format( "PWSShutdown() failed." ) );
			break;

        case -6528601:
            szErrorMessage = new String( String.format( "PWSTRegister() failed." ) );
			break;
        case -6528602:
            szErrorMessage = new String( String.format( "PWSTDeregister failed." ) );
			break;

        case -6527007:
            szErrorMessage = new String( String.format( "The receiver is not allowed for login by this sender." ) );
			break;
        case -6528002:
            // Reports a normal close, yet it still travels as this exception with its own code, so
            // callers that want to treat it differently must check getErrorCode.
            szErrorMessage = new String( String.format( "The connection has been gracefully closed." ) );
			break;
        case -6528004:
            szErrorMessage = new String( String.format( "It's invliad to specify empty port number vector (vecPort) to OpenConnect()." ) );
			break;
        case -6528005:
            szErrorMessage = new String( String.format( "Previous network thread is still busy at closing itself, please wait a moment then retry." ) );
			break;
        case -6528104:
            // The whole port range arrives as one string in the first token.
            szErrorMessage = new String( String.format( "Can't init any UDP broadcast socket between this port range: %s", szToken1 ) );
			break;
        case -6528006:
            szErrorMessage = new String( String.format( "It's OK to build connection, but server handshake was fail. This problem is probably caused by anti-virus or firewall software" ) );
			break;
        case -6528102:
            szErrorMessage = new String( String.format( "Device ROLL aliveness message timeout." ) );
			break;
        case -6528101:
            // First token is the command name, second the timeout, so "Login" and "5" give "Login
            // command failed to receive response packet within 5 seconds."
            szErrorMessage = new String( String.format( "%s command failed to receive response packet within %s seconds.", szToken1, szToken2 ) );
			break;
        case -6526000:
            // Same logic as the default branch: the cause's message when present, otherwise "Java
            // Exception", which also covers a cause created without a message.
            if( null != this.getCause() )
            {
                if( null != this.getCause().getMessage() )
                {
                    szErrorMessage = new String( this.getCause().getMessage() );
                }
                else
                {
                    szErrorMessage = new String( "Java Exception" );
                }
            }
            else
            {
                szErrorMessage = new String( "Java Exception" );
            }
			break;

        default:
            // Any code not listed, including zero and positive values, lands here, so an unknown
            // code with no cause still gets "Java Exception" rather than a null message.
            if( null != this.getCause() )
            {
                if( null != this.getCause().getMessage() )
                {
                    szErrorMessage = new String( this.getCause().getMessage() );
                }
                else
                {
                    szErrorMessage = new String( "Java Exception" );
                }
            }
            else
            {
                szErrorMessage = new String( "Java Exception" );
            }
			break;
        }
    }

    /**
     * Fixed version id for the serialized form, which this class supports because Throwable is
     * Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Returns the text chosen at construction, never null; Throwable's getLocalizedMessage and
     * toString report this same text.
     */
    @Override
    public String getMessage()
    {
        return szErrorMessage;
    }
}
