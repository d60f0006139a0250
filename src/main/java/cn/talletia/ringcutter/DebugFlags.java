/*
 * Static switches that any class can change at run time: trimming starts on, logging and profiling
 * start off.
 */
package cn.talletia.ringcutter;

public class DebugFlags {

    static public boolean enableTrimming = true;

    static public boolean enableLogging = false;

    static public boolean enableProfiling = false;
    
}
