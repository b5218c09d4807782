/*
 * Provides a non-blocking claim flag: acquireAtomicLock returns true only to the caller that finds
 * the flag clear and sets it, every other caller gets false at once, and releaseAtomicLock clears
 * the flag so the next acquire can succeed.
 */
package com.teltario.remotelink;

import android.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AsusAtomicLock 
{
    // Constant Definition
    private final static String TAG = "@@@ AsusAtomicLock";
    private final static boolean DEBUG = true;

    // Variable Definition
    private Lock m_Lock = null;
    private boolean m_bAtomicLock = false;
    private String m_Name = "";
    
    public AsusAtomicLock (String sName)
    {
        m_Lock = new ReentrantLock();
        m_Name = sName;
    }
    
    public AsusAtomicLock ()
    {
        this("");
    }
    
    public boolean acquireAtomicLock ()
    {
        boolean bRet = false;
        
        // The inner lock makes the check and the set of the flag one step, so two threads cannot
        // both see it clear and both get true.
        m_Lock.lock();

        if (!m_bAtomicLock)
        {
            m_bAtomicLock = true;
            bRet = true;
            
            if (DEBUG)
            {
                Log.e(TAG, "*** acquireAtomicLock(): " + m_Name);
            }
        }   
        
        m_Lock.unlock();
        
        return bRet; 
    }
    
    public void releaseAtomicLock ()
    {
        m_bAtomicLock = false;
        if (DEBUG)
        {
            Log.e(TAG, "*** releaseAtomicLock(): " + m_Name);
        }
    }
}
