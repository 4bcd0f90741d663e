package com.elvomex.jpos.JNativePort;

/**
 * What every port class offers the services: claim and release, reads and writes, and the printer
 * and cash drawer requests. Times are milliseconds.
 */
public interface JNativeCommonPortServiceProvider {

	long claim(long timeout, boolean bDevCls) throws JNativeSharedPortException;

	void release() throws JNativeSharedPortException;

	void close() throws JNativeSharedPortException;

	int readData(byte[] buffer, int length, long timeMillis) throws JNativeSharedPortException;

	int writeData(byte[] buffer, int length, long timeMillis) throws JNativeSharedPortException;

	int getPrinterStatus(long timeMillis) throws JNativeSharedPortException;

	int getCashDrawerStatus(long timeMillis) throws JNativeSharedPortException;

	int OpenDrawer(long pinNo, long onPulseTime, long offPulseTime) throws JNativeSharedPortException;

	int WaitForUntilDrawerClose(boolean waitClosed) throws JNativeSharedPortException;

	boolean WaitForCompletePrinting(long timeMillis) throws JNativeSharedPortException;
}
