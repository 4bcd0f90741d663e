package com.elvomex.jpos.JNativePort;

/**
 * Keeps the port name and settings for subclasses, which load their native library and open the
 * port themselves.
 */
public abstract class JNativeCommonPort implements JNativeCommonPortServiceProvider {
	
	protected String portName;
	protected String portSettings;
	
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
