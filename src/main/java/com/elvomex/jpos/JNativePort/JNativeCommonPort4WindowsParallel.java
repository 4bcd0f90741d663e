/*
 * Provides a port backed by a native Windows parallel-port library whose build is chosen by JVM
 * architecture. The constructor loads it by name from java.library.path and, when that fails with
 * UnsatisfiedLinkError, forms an absolute path inside a Windows system directory and loads that
 * file. It then opens the port natively with the given name and settings. All public port
 * operations forward directly to the native methods, so they work only once a load has succeeded.
 */
package com.elvomex.jpos.JNativePort;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class JNativeCommonPort4WindowsParallel extends JNativeCommonPort implements JNativeCommonPortServiceProvider {

	public JNativeCommonPort4WindowsParallel( String PortName, String PortSettings ) throws JNativeSharedPortException {
		super( PortName, PortSettings );
		InputStream is = null;
		OutputStream os = null;
		String libName = "NativeWindowsParallel";
		boolean b32BIT = false;
		String archName = System.getProperty("os.arch");
		// Only an os.arch of exactly x86 is treated as 32-bit; every other value, amd64 for
		// instance, picks the _x64 build.
		if ( archName.equals( "x86" ) ) {
			b32BIT = true;
			libName = "NativeWindowsParallel_x86";
		}
		else {
			b32BIT = false;
			libName = "NativeWindowsParallel_x64";
		}
		final String osName = System.getProperty( "os.name" );
		final String userHome = System.getProperty( "user.home" );

		try { 
			// loadLibrary turns the base name into a platform file name,
			// NativeWindowsParallel_x86.dll for the 32-bit name on Windows, and looks for it along
			// java.library.path.
			System.loadLibrary( libName );
		}
		catch( UnsatisfiedLinkError e) {
			// Fall back to loading the library from the system directory
			try {
				String path = null;

				// These branches pick only the folder: a per-user Library/Java/Extensions folder
				// on Mac OS X, created if missing, winnt or windows system folders for the older
				// Windows names, and /windows/system32/ for every other name.
				if ( osName.equals( "Mac OS X" ) ) {
					path = new StringBuffer(userHome).append("/Library/Java/Extensions/").toString();
					new File( path ).mkdirs();

				}
				else if ( osName.equals( "Windows 2000" ) ) {
					path = "/winnt/system32/";
				}
				else if ( osName.equals( "Windows NT" ) ) {
					path = "/winnt/system32/";
				}
				else if ( osName.equals( "Windows Me" ) ) {
					path = "/windows/system/";
				}
				else if ( osName.equals( "Windows 98" ) ) {
					path = "/windows/system/";
				}
				else if ( osName.equals( "Windows XP" ) ) {
					path = "/windows/system32/";
				}
				else if ( b32BIT ) {
					path = "/windows/system32/";
				}
				else {
					// A 64-bit JVM loads 64-bit libraries, which live in System32.
					path = "/windows/system32/";
				}

				// For instance a 32-bit JVM on an os.name of Windows 7 gets
				// /windows/system32/NativeWindowsParallel_x86.dll.
				String newlibName = System.mapLibraryName(libName);
				path = new StringBuffer(path).append(newlibName ).toString();

				try {  if ( is != null ) is.close(); } catch (Exception ignore) {} 
				try {  if ( os != null ) os.close();  } catch (Exception ignore) {}   

				String tmpstr;

				// The drive letter becomes c: if the matching Windows folder exists on C:, else
				// d:; Windows 2000 and NT check C:/Winnt, every other name C:/Windows.
				if ( osName.equals( "Windows 2000" ) ) {
					File Dir =new File ("C:/Winnt"); 
					if(!Dir.exists() ) tmpstr = "d:";  else tmpstr = "c:";
				}
				else if ( osName.equals( "Windows NT" ) ) {
					File Dir =new File ("C:/Winnt"); 
					if(!Dir.exists() ) tmpstr = "d:";  else tmpstr = "c:";
				}
				else {
					File Dir =new File ("C:/Windows"); 
					if(!Dir.exists() ) tmpstr = "d:";  else tmpstr = "c:";
				}

				// Adds the drive in front, giving for example
				// c:/windows/system32/NativeWindowsParallel_x86.dll.
				String systempath = new StringBuffer(tmpstr).append(path).toString();

				// Exceptions from this load are discarded by the empty catch below and
				// construction goes on; an UnsatisfiedLinkError, being an Error, propagates out of
				// the constructor.
				System.load( systempath );

			}
			catch ( Exception ex1 ) {
			}
		}
		catch ( SecurityException se )  {
			// A SecurityException raised by loadLibrary is passed on unchanged; as an unchecked
			// exception it needs no throws entry.
			throw se;
		}   

		// Runs after either load path; when no library is loaded, this first native call fails
		// with UnsatisfiedLinkError.
		_openPort( PortName, PortSettings );
	}

	/**
	 * The public methods below hand their arguments to the same-named native method with a leading
	 * underscore and return its result as is.
	 */
	public long claim( long timeout, boolean bDevCls ) throws JNativeSharedPortException {
		return _claim( timeout, bDevCls );
	}

	public void release() throws JNativeSharedPortException {
		_release();
	}

	/**
	 * With no extracted file to clean up, closing is only the native port close.
	 */
	public void close() throws JNativeSharedPortException {
		_closePort();
	}

	public int readData( byte[] bRxData, int nRxSize, long Timeout ) throws JNativeSharedPortException {
		return _readData( bRxData, nRxSize, Timeout );
	}

	public int writeData( byte[] bTxData, int nTxSize, long Timeout ) throws JNativeSharedPortException {
		return _writeData( bTxData, nTxSize, Timeout );
	}

	public int  getPrinterStatus( long Timeout ) throws JNativeSharedPortException {    	
		return _getPrinterStatus( Timeout );
	}

	public int getCashDrawerStatus( long Timeout ) throws JNativeSharedPortException {    	
		return _getCashDrawerStatus( Timeout );
	}

	public int OpenDrawer( long PinNo, long PulseOnTime, long PulseOffTime ) throws JNativeSharedPortException {    	
		return _OpenDrawer( PinNo, PulseOnTime, PulseOffTime );
	}

	public int WaitForUntilDrawerClose( boolean WaitClosed ) throws JNativeSharedPortException { 
		return _WaitForUntilDrawerClose( WaitClosed );
	}

	public boolean WaitForCompletePrinting( long WaitTime ) throws JNativeSharedPortException { 
		return _WaitForCompletePrinting( WaitTime );
	}
    
	/**
	 * Bound by JNI on first call to the library loaded in the constructor.
	 */
	public native boolean _openPort( String PortName, String PortSettings ) throws JNativeSharedPortException;

	public native long _claim( long timeout, boolean bDevCls ) throws JNativeSharedPortException;

	public native void _release() throws JNativeSharedPortException;

	public native void _closePort() throws JNativeSharedPortException; 

	public native int _readData( byte[] bRxData, int nRxSize, long Timeout ) throws JNativeSharedPortException;

	public native int _writeData( byte[] bTxData, int nTxSize, long Timeout ) throws JNativeSharedPortException;

	public native int  _getPrinterStatus( long Timeout ) throws JNativeSharedPortException;

	public native int _getCashDrawerStatus( long Timeout ) throws JNativeSharedPortException;

	public native int _OpenDrawer( long PinNo, long PulseOnTime, long PulseOffTime ) throws JNativeSharedPortException;

	public native int _WaitForUntilDrawerClose( boolean WaitClosed ) throws JNativeSharedPortException ;

	public native boolean _WaitForCompletePrinting( long WaitTime ) throws JNativeSharedPortException ;
}
