package com.elvomex.jpos;

import java.util.ListResourceBundle;

/**
 * Messages shared by the services, keyed by short names like POSPrinterResources.
 */
public class BaseResources extends ListResourceBundle {

	public Object[][] getContents() {

		return contents;
	}

	static private final Object[][] contents = {
			{ "NotClaimed", "The device is not claimed." },
			{ "NotEnabled", "The device is not enabled." } };
}
