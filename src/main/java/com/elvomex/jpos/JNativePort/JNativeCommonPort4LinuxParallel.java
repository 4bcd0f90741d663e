/*
 * Loads a native parallel-port library shipped as a classpath resource and forwards port, printer
 * and drawer calls to it. Construction copies the resource to a temporary .so file, loads it with
 * System.load so the native methods declared below bind to it, and then opens the named port with
 * its settings. Each public method hands its arguments to the matching native method and returns
 * what it returns. close shuts the port first and then removes the temporary copy of the library.
 */
package com.elvomex.jpos.JNativePort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class JNativeCommonPort4LinuxParallel extends JNativeCommonPort implements JNativeCommonPortServiceProvider {

	private JNativeCommonPort jNativeCommonPort;
	/**
	 * Holds the temporary library path, assigned only once System.load has succeeded; close
	 * deletes the file it names.
	 */
	private String dllp;
	public JNativeCommonPort4LinuxParallel(String portName_, String portSettings_) throws JNativeSharedPortException {
		
		super(portName_, portSettings_);
		// Kept outside the inner try so the finally block can close both streams even if copying
		// fails midway.
		InputStream is = null;
		OutputStream os = null;
		
		String lib = "NativeLinuxParallel";

		System.out.println("Enter in JNativeCommonPort4LinuxParallel");

		try {
			// The properties read here are printed for diagnosis and play no part in which library
			// is loaded.
			String osName = System.getProperty("os.name");
			System.out.println("os is " + osName);

			String java_home = System.getProperty("java.home");
			System.out.println("java home is " + java_home);

			String user_home = System.getProperty("user.home");
			System.out.println("user home is " + user_home);

			String system_home = System.getProperty("system.home");
			System.out.println("system home is " + system_home);

			// Absolute classpath path with no file extension. A missing resource leaves the
			// library unloaded, and the constructor throws JNativeSharedPortException.
			String dllpath =  "/com/elvomex/jpos/JNativePort/" + lib;
			
			System.out.println(dllpath);
			
			// copy the bundled native library to a temporary file and load it from there
			InputStream inputStream = this.getClass().getResource(dllpath).openStream();
			is = inputStream;
			
			System.out.println(dllpath);
			File  temporaryDll = null;
			try {
				// Each construction gets a fresh file name, since createTempFile inserts a
				// generated part between the prefix and ".so".
				temporaryDll = File.createTempFile(lib,".so");
				temporaryDll.deleteOnExit();  // VM 종료시 파일삭제, also when the copy fails
				FileOutputStream outputStream = new FileOutputStream(temporaryDll);
				os = outputStream;

				byte[] array = new byte[8192];

				int read = 0;
				// Copies at most 8192 bytes per pass until read returns -1 at end of stream; for
				// example a 10000-byte library is written as 8192 and then 1808 bytes.
				while((read = inputStream.read(array)) > 0) {
					outputStream.write(array, 0, read);
				}

				inputStream.close();
				inputStream = null;
				outputStream.close();
				outputStream = null;

			} finally {
				// A second close in finally handles the case where copying threw; exceptions from
				// close are swallowed.
				try { is.close(); } catch(Exception e) { }
				try { os.close(); } catch(Exception e) { }
			}

			// After this call the native methods of this class resolve against the library in the
			// temporary file.
			System.load(temporaryDll.getPath());

			System.out.println("*********************************");
			System.out.println(temporaryDll.getPath());
			System.out.println("*********************************");
			dllp = temporaryDll.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			throw new JNativeSharedPortException("Can not load the native library " + lib + ": " + e);
		}

		// Must come after the load, because _openPort is native; its boolean result is not checked
		// here.
		_openPort(portName_, portSettings_);
		
	} 
	
	/**
	 * This and the wrappers that follow forward their arguments to the native method unchanged and
	 * return its result or exception.
	 */
	public long claim(long timeout, boolean bDevCls) throws JNativeSharedPortException {
		return _claim(timeout, bDevCls);
	}
	
	public void release() throws JNativeSharedPortException {
		_release();
	}

	@Override
	public void close() throws JNativeSharedPortException {
		
		File f = null;
		f = new File(dllp);
		// The port is shut before deleting the file. A failed delete only prints a message;
		// deleteOnExit from construction still removes the file at VM exit.
		_closePort();
		System.out.println("*************temporaryDll********************");
		System.out.println(dllp);
		System.gc();
        long length = f.length();
        System.out.println(f.getName() + "의 크기는 " + length + "bytes 입니다.");
         	if (f.delete())
			System.out.println("파일 또는 디렉토리를 성공적으로 지웠습니다: " + dllp);
		else
			System.err.println("파일 또는 디렉토리 지우기 실패: " + dllp);
	}

	@Override
	public int readData(byte[] buffer, int length, long timeMillis) throws JNativeSharedPortException {
		return _readData(buffer,  length,  timeMillis);
	}
	
	
	@Override
	public int writeData(byte[] buffer, int length, long timeMillis) throws JNativeSharedPortException {
		return _writeData(buffer,  length,  timeMillis);
	}

	public int getPrinterStatus(long timeMillis) throws JNativeSharedPortException {
		return _getPrinterStatus(timeMillis);
	}
	
	public int getCashDrawerStatus(long timeMillis) throws JNativeSharedPortException {
		return _getCashDrawerStatus(timeMillis);
	}

	public int OpenDrawer(long pinNo, long onPulseTime, long offPulseTime) throws JNativeSharedPortException {
		return _OpenDrawer(pinNo, onPulseTime, offPulseTime);
	}
	
	public int WaitForUntilDrawerClose(boolean waitClosed) throws JNativeSharedPortException {
		return _WaitForUntilDrawerClose(waitClosed);
	}
	
	public boolean WaitForCompletePrinting(long timeMillis) throws JNativeSharedPortException {
		return _WaitForCompletePrinting(timeMillis);
	}
	
	
	/**
	 * Bound to the library loaded by the constructor; there are no Java bodies.
	 */
	public native boolean _openPort(String portName_, String portSettings_) throws JNativeSharedPortException;
	public native long _claim(long timeout, boolean bDevCls) throws JNativeSharedPortException;
	public native void _release() throws JNativeSharedPortException;
	public native void _closePort() throws JNativeSharedPortException;
	public native int _readData(byte[] buffer, int length, long timeMillis) throws JNativeSharedPortException;
	public native int _writeData(byte[] buffer, int length, long timeMillis) throws JNativeSharedPortException;
	public native int _getPrinterStatus(long timeMillis) throws JNativeSharedPortException;
	public native int _getCashDrawerStatus(long timeMillis) throws JNativeSharedPortException;
	public native int _OpenDrawer(long pinNo, long onPulseTime, long offPulseTime) throws JNativeSharedPortException;
	public native int _WaitForUntilDrawerClose(boolean waitClosed) throws JNativeSharedPortException;
	public native boolean _WaitForCompletePrinting(long timeMillis) throws JNativeSharedPortException;
	
}
