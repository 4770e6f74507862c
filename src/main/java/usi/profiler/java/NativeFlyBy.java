package usi.profiler.java;

/**
 * The Java side of the native FlyBy, which lives in the library NativeFlyBy.
 */
public class NativeFlyBy
{
    public static native void captureReportNative ();

    public static native void startProfilingNative ();

    public static native void stopProfilingNative ();

    /**
     * Loads the library, so the native calls above work once it returns true.
     */
    public static boolean isPresent ()
    {
        try
            {
                System.loadLibrary ("NativeFlyBy");
                return true;
            }
        catch (UnsatisfiedLinkError e)
            {
                return false;
            }
    }
}
