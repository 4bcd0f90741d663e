/*
 * Process-wide long counters held in public static fields.
 */
package com.elvomex.jpos;

public class SewooGlobalDataStore
{
    public static long openCounter = 0;
    public static long prtCounter = 0;
    public static long cdrCounter = 0;
    
    public SewooGlobalDataStore()
    {
    }
}
