package com.elvomex.jpos;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/******************************************************************************
 * This factory is used for creating instances of JposServiceInstance
 * objects.
 *****************************************************************************/
public final class ThermalJposServiceInstanceFactory implements JposServiceInstanceFactory
{
	/**
	 * createInstance method.
	 *
	 * @param logicalName - the device's logical name
	 * @param jposEntry - the device's JposEntry object
	 */
	public JposServiceInstance createInstance(String logicalName, JposEntry jposEntry)
			throws JposException {
		// A new ServiceInstanceFactory is made on every call and does the actual creation; its
		// JposException passes through unchanged.
		ServiceInstanceFactory serviceInstanceFactory = new ServiceInstanceFactory();
		return serviceInstanceFactory.createInstance(logicalName, jposEntry);
	}
}
