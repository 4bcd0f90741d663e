/*
 * Creates JavaPOS service objects for the loader from configuration entries and caches each one by
 * logical name. createInstance requires a serviceClass property and copies the entry's properties
 * into one static JposSettings object. It builds a POSPrinterService or CashDrawerService
 * depending on deviceCategory and refuses any other category. The settings object and the cache
 * are both static, shared by every factory instance.
 */
package com.elvomex.jpos;

import java.util.Hashtable;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public final class ServiceInstanceFactory implements JposServiceInstanceFactory
{

    public static final int DEVICE_TYPE_POSPRINTER = 1;
    public static final int DEVICE_TYPE_CASHDRAWER = 2;
    private static JposSettings jposSettings = null;
    
    @Override
    public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException
    {
        JposServiceInstance jposserviceinstance;
        jposserviceinstance = (JposServiceInstance)existingInstances.get(logicalName);
        
       
        if(!entry.hasPropertyWithName("serviceClass")) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "The JposEntry does not contain the 'serviceClass' property");
        }
        try {
            // The settings object is created once and refilled on every call, so every service
            // created is handed the same JposSettings object.
            if(jposSettings == null)
            jposSettings = new JposSettings();
            
            jposSettings.setDeviceCatagory((String)entry.getPropertyValue("deviceCategory")); 
            jposSettings.setDeviceClassName((String)entry.getPropertyValue("deviceClassName")); 
            jposSettings.setLogicalDeviceName((String)entry.getPropertyValue("logicalName")); 
            jposSettings.setProductDescription((String)entry.getPropertyValue("productDescription")); 
            jposSettings.setProductName((String)entry.getPropertyValue("productName")); 
            jposSettings.setPortName((String)entry.getPropertyValue("portName")); 
            jposSettings.setPortSettings((String)entry.getPropertyValue("portSettings")); 
            jposSettings.setStatusTimeDelay((java.lang.Long)entry.getPropertyValue("statusTimeDelay"));
            
            if(jposSettings.getDeviceCatagory().equals("POSPrinter"))
            {
                jposserviceinstance = new POSPrinterService(jposSettings);
                
                
            } else                 
            if(jposSettings.getDeviceCatagory().equals("CashDrawer"))
            {
                    jposSettings.setPinNo((java.lang.Long)entry.getPropertyValue("PinNo")); 
                    jposSettings.setPulseOnTime((java.lang.Long)entry.getPropertyValue("PulseOnTime")); 
                    jposSettings.setPulseOffTime((java.lang.Long)entry.getPropertyValue("PulseOffTime"));

                    jposserviceinstance = new CashDrawerService(jposSettings);
            } else {
                // Any other category is refused.
                throw new JposException(JposConst.JPOS_E_NOSERVICE, "The deviceCategory " + jposSettings.getDeviceCatagory() + " is not supported");
            }
        } catch(Exception exception) {
            // This also wraps the unsupported-category exception and any ClassCastException from
            // the property casts, so callers get this message with the original exception as its
            // cause.
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create the service instance!", exception);
        }
        // A later call replaces the entry for the same logicalName.
        existingInstances.put(logicalName, jposserviceinstance);
        return jposserviceinstance;
    }
    /**
     * A static Hashtable keyed by logical name.
     */
    private static Hashtable existingInstances;

    static {
        existingInstances = new Hashtable();
    }

        
  
}
