package com.elvomex.jpos.JNativePort;

/**
 * Keeps the port name and settings for subclasses, which load their native library and open the
 * port themselves.
 */
public abstract class JNativeCommonPort implements JNativeCommonPortServiceProvider {
	
	protected String portName;
	protected String portSettings;
	// The native code's handle of the open port, 0 when it is not open. Every loaded copy of a
	// port library reads it here, so the calls that bind to different copies share one port.
	protected long nativePort;
	
	public JNativeCommonPort(String portName_, String portSettings_) throws JNativeSharedPortException 
	{
		portName = portName_;
		portSettings = portSettings_;
		
	}
	
    // Installs nothing; always reports success.
    protected static String installNativeLibrary(String unmappedLibraryName) {
		return "OK";
    }

}
