/*
 * Walks every index of the exception's errorlist through setErrorCode and checks that
 * getErrorDescription returns non-null text for each one.
 */
package com.elvomex.jpos;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class POSPrinterExceptionTest {

	@Test
	public void everyErrorCodeHasADescription() {
		POSPrinterException exception = new POSPrinterException();
		for (int code = 0; code < exception.errorlist.length; code++) {
			exception.setErrorCode(code);
			assertNotNull(exception.getErrorDescription());
		}
	}
}
