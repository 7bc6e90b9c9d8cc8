/*
 * Builds PerformanceMeter objects from two implementation classes found by name at run time,
 * caching each one-String constructor in a static field. Both getters are synchronized on the
 * class, so lookup and construction never interleave. When a class or constructor is missing, or
 * construction fails, the error is logged at info level and null is returned, so callers must
 * handle null. While a constructor field is null, each call repeats the lookup.
 */
package com.obnonor.server.util;

import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class PerformanceMeterFactory {
    
    private static final String PERF_METER_IMPL_CLASS = "com.obnonor.server.util.PerformanceMeterImpl";
    
    private static final String INTERVAL_PERF_METER_IMPL_CLASS = "com.obnonor.server.util.IntervalPerformanceMeterImpl";
    
    private static Constructor s_perfMeterConstructor = null;
    
    private static Constructor s_intervalPerfMeterConstructor = null;
    
    private static Log s_log = LogFactory.getLog("PerformanceMeterFactory");
    
    public static synchronized PerformanceMeter getPerformanceMeter(String eventName) {
    	
        // Lazy lookup, done again on every call until a constructor is found.
        if (s_perfMeterConstructor == null) {
            loadConstructor();
            if (s_perfMeterConstructor == null)
                return null;
        }
        
        try {
            // The event name is the only constructor argument.
            return (PerformanceMeter) s_perfMeterConstructor.newInstance(new Object[] { eventName });
        }
        catch (IllegalArgumentException e) { s_log.log(Log.LEVEL_INFO, e); }
        catch (InstantiationException e) { s_log.log(Log.LEVEL_INFO, e); }
        catch (IllegalAccessException e) { s_log.log(Log.LEVEL_INFO, e); }
        catch (InvocationTargetException e) { s_log.log(Log.LEVEL_INFO, e); }
        
        // Reached only after a construction failure has been logged.
        return null;
        
    }
    
    public static synchronized PerformanceMeter getIntervalPerformanceMeter(String eventName) {
    	if (s_intervalPerfMeterConstructor == null) {
            loadConstructor();
            if (s_intervalPerfMeterConstructor == null)
                return null;
        }
        
        try {
            return (PerformanceMeter) s_intervalPerfMeterConstructor.newInstance(new Object[] { eventName });
        }
        catch (IllegalArgumentException e) { s_log.log(Log.LEVEL_INFO, e); }
        catch (InstantiationException e) { s_log.log(Log.LEVEL_INFO, e); }
        catch (IllegalAccessException e) { s_log.log(Log.LEVEL_INFO, e); }
        catch (InvocationTargetException e) { s_log.log(Log.LEVEL_INFO, e); }
        
        return null;
    }
    
    /**
     * Fills both constructor fields. If the first class is not found, it returns before the second
     * lookup, so the interval meter stays unavailable as well.
     */
    private static void loadConstructor() {
        try {
            Class perfMeterClass = Utils.getClass(PERF_METER_IMPL_CLASS);
            if (perfMeterClass == null)
                return;
            
            s_perfMeterConstructor = perfMeterClass.getConstructor(new Class[] { String.class });
        }
        catch (SecurityException e) { s_log.log(Log.LEVEL_INFO, e); }
        catch (NoSuchMethodException e) { s_log.log(Log.LEVEL_INFO, e); }
        
        // Still reached when the first lookup threw, because those exceptions are caught above.
        try {
            Class intervalPerfMeterClass = Utils.getClass(INTERVAL_PERF_METER_IMPL_CLASS);
            if (intervalPerfMeterClass == null)
                return;
            
            s_intervalPerfMeterConstructor = intervalPerfMeterClass.getConstructor(new Class[] { String.class });
        }
        catch (SecurityException e) { s_log.log(Log.LEVEL_INFO, e); }
        catch (NoSuchMethodException e) { s_log.log(Log.LEVEL_INFO, e); }
    }
}
