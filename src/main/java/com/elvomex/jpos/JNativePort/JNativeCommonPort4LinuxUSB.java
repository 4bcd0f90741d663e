/*
 * Provides a port backed by a native Linux library for USB devices that ships as a class-path
 * resource. Construction extracts that resource to a temporary .so file, loads it with System.load
 * and then opens the port natively with the given name and settings. Every public port operation
 * forwards to a native method declared at the end, so none works before the constructor has
 * finished. close() shuts the native port and then deletes the extracted file, using the path
 * remembered in dllp.
 */
package com.elvomex.jpos.JNativePort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class JNativeCommonPort4LinuxUSB extends JNativeCommonPort implements JNativeCommonPortServiceProvider {
	private JNativeCommonPort jNativeCommonPort = null;
	/**
	 * Full path of the temporary library file, set only once System.load has succeeded and read by
	 * close() to remove that file.
	 */
	private String dllp;
	
	/**
	 * Any failure to find, copy or load the resource becomes a JNativeSharedPortException; the
	 * native open is attempted only after the library is loaded.
	 */
	public JNativeCommonPort4LinuxUSB( String PortName, String PortSettings ) throws JNativeSharedPortException {
		super( PortName, PortSettings );
		InputStream is = null;
		OutputStream os = null;
		String libName = "NativeLinuxUSB";
		System.out.println("Enter in JNativeCommonPort4WindowsUSB");
		try {
			final String osName = System.getProperty( "os.name" );
			System.out.println( "os is " + osName );

			final String javaHome = System.getProperty( "java.home" );
			System.out.println( "java home is " + javaHome );

			final String userHome = System.getProperty( "user.home" );
			System.out.println( "user home is " + userHome );

			final String systemHome = System.getProperty( "system.home" );
			System.out.println( "system home is " + systemHome );

			// Yields /com/elvomex/jpos/JNativePort/NativeLinuxUSB, an absolute resource name
			// without a .so suffix. A missing resource makes getResource return null, so
			// openStream throws NullPointerException, which the catch below wraps.
			String dllpath = new StringBuffer( "/com/elvomex/jpos/JNativePort/" ).append(libName).toString();
			System.out.println(dllpath);


			// Extract the bundled native library to a temporary file and load it from there
			InputStream inputStream = getClass().getResource(dllpath).openStream();
			is = inputStream;

			System.out.println(dllpath);
			// The temporary name gets a random middle part, for example NativeLinuxUSB5678.so in
			// java.io.tmpdir, so separate instances never share a file; an IOException from
			// creating it is wrapped below.
			File temporaryDll = File.createTempFile(libName, ".so");
			// This is the backup removal at JVM exit if close() is skipped or its delete fails, or
			// the copy below fails.
			temporaryDll.deleteOnExit();
			FileOutputStream outputStream = new FileOutputStream(temporaryDll);
			os = outputStream;
			int read = -1;
			byte[] buffer = new byte[8192];
			// With an 8192-byte buffer read never yields 0, only a positive count or -1 at end of
			// stream, so every byte of the resource is copied.
			while((read = inputStream.read(buffer)) > 0)
			{
				outputStream.write(buffer, 0, read);
			}
			// Closing both streams before System.load guarantees the file is fully written and no
			// handle to it is open at load time.
			inputStream.close();
			inputStream = null;
			outputStream.close();
			outputStream = null;

			try {  if (is != null) is.close(); } catch (Exception ignore) {}
			try {  if (os != null) os.close();  } catch (Exception ignore) {}


			// The load maps the extracted file into the process; an UnsatisfiedLinkError is an
			// Error, so the Exception catch below does not wrap it.
			System.load(temporaryDll.getPath());

			System.out.println("*********************************");
			System.out.println(temporaryDll.getPath());
			System.out.println("*********************************");

			// Assigned after the load, so a non-null dllp means the library came from this file.
			dllp = temporaryDll.getPath();


		} catch ( Exception ex1 ) {
			// Streams are closed here too, since the failure may occur before the normal closes;
			// the thrown message holds the library name and cause.
			ex1.printStackTrace();
			try {  if (is != null) is.close(); } catch (Exception ignore) {}
			try {  if (os != null) os.close();  } catch (Exception ignore) {}
			throw new JNativeSharedPortException( "Can not load the native library " + libName + ": " + ex1 );
		}




		// This runs once the library is loaded. A JNativeSharedPortException from the native open
		// propagates to the caller.
		_openPort( PortName, PortSettings );

	}

	/**
	 * The public methods below each hand their arguments to the same-named native method with a
	 * leading underscore and return its result as is.
	 */
	public long claim( long timeout, boolean bDevCls ) throws JNativeSharedPortException {
		return _claim( timeout, bDevCls );
	}

	public void release() throws JNativeSharedPortException {
		_release();
	}

	/**
	 * The port is closed natively first; if _closePort throws, nothing is deleted here and
	 * deleteOnExit removes the file when the JVM exits.
	 */
	public void close() throws JNativeSharedPortException {
		File f = null;
		// dllp is always set: a failed extraction throws from the constructor.
		f = new File(dllp);
		_closePort();
		
		System.out.println("*************temporaryDll********************"); 
		System.out.println(dllp);
		
		System.gc();

		// Reports 0 when the file no longer exists, as on a repeated close() after an earlier
		// successful delete.
		long fileSize = f.length();
		System.out.println( f.getName() + "의 크기는 " + fileSize + "bytes 입니다." );

		
		// delete() signals failure by returning false, which is only printed to System.err. On
		// Linux the loaded library stays mapped after its file is removed.
		if ( f.delete() ) {
			System.out.println( "파일 또는 디렉토리를 성공적으로 지웠습니다: " + dllp);
		}
		else {
			System.err.println( "파일 또는 디렉토리 지우기 실패: " + dllp);
		}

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
	 * These are bound by JNI to the library loaded in the constructor on first call; calling one
	 * while no such library is loaded raises UnsatisfiedLinkError.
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
