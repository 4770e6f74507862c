/*
 * Samples the stacks and states of all live threads at a fixed interval into a ring of bufferSize
 * slots, and replays the ring as tab-separated text on demand. The run loop fills slot counter of
 * the parallel arrays time, stack and state under the class lock, which dumpStack and start also
 * hold, so sampling and reporting never interleave. Reports go through performPrint, which either
 * prints to standard output or batches bytes, compresses each batch and writes it behind a
 * four-byte length. Call start to reset the ring and stop to print and empty it.
 */
package usi.profiler.java;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import usi.compress.QuickLZ;
import usi.instrumentation.EpisodeTracker;
import usi.instrumentation.Profiler;

public class FlyBy implements Runnable {
  
    /**
     * While a file handler is set, lines are only appended when the buffer holds at most BUF_SIZE
     * bytes, because a larger fill is written out at once, so the 2000 extra bytes are the room
     * one line can always count on.
     */
    private static int MAX_ALLOWED_BUF_SIZE = 10000000 + 2000;
    private static int currentBufSize;
    private static byte[] currentBuf;
    private static int BUF_SIZE = 10000000;

    static
    {
        currentBuf = new byte[MAX_ALLOWED_BUF_SIZE];
        currentBufSize = 0;
    }

    public static Random tick = new Random();

    /**
     * Each state maps to its own bit, and since a thread is in exactly one state, convertState
     * returns exactly one of these values.
     */
    private static long RUNNABLE = 0x4;
    private static long BLOCKED = 0x400;
    private static long WAIT_INDEFINITELY = 0x10;
    private static long WAIT_WITH_TIME = 0x20;
    private static long TERMINATED = 0x2;
    private static long NEW = 0x1;

    /**
     * time, stack and state are parallel: slot k of each holds one sample, and counter is the slot
     * the next sample goes to.
     */
    static long[] time = new long[EpisodeTracker.bufferSize];
    static int counter = 0;
    static boolean signalStop = false;
    static Map<Thread,StackTraceElement[]>[] stack = new HashMap[EpisodeTracker.bufferSize];
    static Map<Thread,Thread.State>[] state = new HashMap[EpisodeTracker.bufferSize];

    private static boolean filledOnce = false; //To keep track whether counter covered the entire buffer

    /**
     * Bytes use the platform default charset. Once the buffer passes BUF_SIZE, or on shutdown even
     * for a small fill, the whole fill is compressed at level 3 and written as a big-endian length
     * followed by the data; for example a compressed length of 70000, hex 11170, goes out as bytes
     * 00, 01, 11, 70. A failed write only prints a message and leaves the fill in the buffer.
     */
    public static synchronized void performPrint (String line)
    {
        if (Profiler.outputTraceFlybySamplingFileHandler == null)
            {
                System.out.print (line);
            }
        else
            {
                try
                    {
                        byte[] lineByte = line.getBytes ();
                        for (int i = 0; i < lineByte.length; i++)
                            {
                                currentBuf[currentBufSize++] = lineByte[i];
                            }
                        if (currentBufSize > BUF_SIZE || EpisodeTracker.shutdownFlag == true) //Always do the last write
                            {
                                byte[] tempBuf = new byte[currentBufSize];
                                System.arraycopy (currentBuf, 0, tempBuf, 0, currentBufSize);
                                byte[] compressed = QuickLZ.compress (tempBuf, 3);
                                Profiler.outputTraceFlybySamplingFileHandler.write(compressed.length >> 24 & 0xff);
                                Profiler.outputTraceFlybySamplingFileHandler.write(compressed.length >> 16 & 0xff);
                                Profiler.outputTraceFlybySamplingFileHandler.write(compressed.length >> 8 & 0xff);
                                Profiler.outputTraceFlybySamplingFileHandler.write(compressed.length & 0xff);
                                Profiler.outputTraceFlybySamplingFileHandler.write(compressed);
                                Profiler.outputTraceFlybySamplingFileHandler.flush ();
                                currentBufSize = 0;                                
                            }
                    }
                catch (IOException ex)
                    {
                        System.out.println ("FlyBy: Could not write into the output file. Fatal error.");
                    }
            }
    }

    /**
     * With one bit per state, BLOCKED gives 0x400, that is 1024, which the reports print in the
     * decimal column.
     */
    public static long convertState (Thread.State t)
    {
        long intValue = 0;

        if (t.equals (Thread.State.BLOCKED))
            {
                intValue = intValue + BLOCKED;
            }
        if (t.equals (Thread.State.WAITING))
            {
                intValue = intValue + WAIT_INDEFINITELY;
            }
        if (t.equals (Thread.State.TIMED_WAITING))
            {
                intValue = intValue + WAIT_WITH_TIME;
            }
        if (t.equals (Thread.State.RUNNABLE))
            {
                intValue = intValue + RUNNABLE;
            }
        if (t.equals (Thread.State.NEW))
            {
                intValue = intValue + NEW;
            }
        if (t.equals (Thread.State.TERMINATED))
            {
                intValue = intValue + TERMINATED;
            }
        return intValue;
    }

    /**
     * Same mapping as convertState, printed in hex with no prefix; BLOCKED gives 400, which
     * dumpStack follows with an h.
     */
    public static String convertStateHex (Thread.State t)
    {
        long intValue = 0;

        if (t.equals (Thread.State.BLOCKED))
            {
                intValue = intValue + BLOCKED;
            }
        if (t.equals (Thread.State.WAITING))
            {
                intValue = intValue + WAIT_INDEFINITELY;
            }
        if (t.equals (Thread.State.TIMED_WAITING))
            {
                intValue = intValue + WAIT_WITH_TIME;
            }
        if (t.equals (Thread.State.RUNNABLE))
            {
                intValue = intValue + RUNNABLE;
            }
        if (t.equals (Thread.State.NEW))
            {
                intValue = intValue + NEW;
            }
        if (t.equals (Thread.State.TERMINATED))
            {
                intValue = intValue + TERMINATED;
            }


        return Long.toHexString(intValue);
    }

    /**
     * Replays the ring, then empties it. After a wrap the walk starts at counter, the oldest
     * sample, and wraps round. For example, bufferSize 5 and counter 2 visit slots 2, 3, 4, 0, 1.
     * Synchronized with the sampler, so the ring stands still while it is walked and reset.
     */
    public static synchronized void dumpStack ()
    {
        // The header carries signalStop, so a report printed by stop reads true here.
        performPrint ("REPORT STARTS" + "\t" + System.nanoTime () +  "\t" + signalStop+ "\n");

        String lookup = "usi.instrumentation";
        int i;
        if (filledOnce == true)
            i = counter;
        else
            i = 0;

        // Set when any frame of the current thread's stack belongs to a class whose name contains
        // lookup; cleared again for each thread.
        boolean inLiLa = false;
        // After a wrap i starts equal to counter, so the first pass is let in.
        boolean wrapped = filledOnce;
        // Without a wrap the walk runs from slot 0 up to counter; with counter 0 and no wrap the
        // ring is empty and only the header and footer print.
        while (i != counter || wrapped)
            {        
                wrapped = false;
                Set<Thread> keys = stack[i].keySet ();
                // Per sample: how many threads were captured, then the id and name of the thread
                // doing the dump rather than a sampled one, a fixed 0 in the episode column, and
                // the sample time.
                String overall = "#\t" + keys.size () + "\t" + Thread.currentThread ().getId ()  + "\t" + Thread.currentThread ().getName () + "\t" + "0" + "\t" + time[i] + "\n";
                performPrint (overall);
                for (Thread current : keys)
                    {
                        inLiLa = false;
                        StackTraceElement[] stackDump = stack[i].get (current);
                        // The state is the one taken with the sample, not the thread's state now.
                        String threadLine = "@\t" + stackDump.length + "\t" + convertStateHex (state[i].get (current)) + "h" + "\t" + convertState (state[i].get (current))  + "\t" + current.getName () + "\t" + current.getId ()  + "\n";
                        performPrint (threadLine);

                        for (int j = 0; j<stackDump.length; j++)
                            {
                                // Class names get slashes, an L prefix and a ; suffix, so
                                // java.lang.Thread is written as Ljava/lang/Thread;.
                                String stackLine = "%\t" + stackDump[j].getMethodName () + "\tL" + stackDump[j].getClassName ().replace ('.','/') + ";" + "\n";
                                if (stackDump[j].getClassName ().contains (lookup))
                                    {
                                        inLiLa = true;
                                    }
                                performPrint (stackLine);
                            }
                        if (inLiLa)
                            performPrint ("&\ttrue\n");
                        else
                            performPrint ("&\tfalse\n");
                    }
                // Steps to the next slot and wraps past the last one back to 0.
                i = (i+1)%EpisodeTracker.bufferSize;
                performPrint ("!" + "\t" + System.nanoTime () + "\n");
            }
        // Emptying the ring here means each report covers only samples taken since the previous
        // report.
        counter = 0;
        filledOnce = false;
        performPrint ("REPORT ENDS" + "\n");
    }

    public static synchronized void start ()
    {
        counter  = 0;
        filledOnce = false;
    }    

    /**
     * signalStop is true only while dumpStack runs, so only the header of this report shows it.
     */
    public static void stop ()
    {
        signalStop = true;
        dumpStack ();
        signalStop = false;
    }    

    public void run ()
    {
        // Legend lines, each starting with $, name the columns of the #, @ and % records that
        // dumpStack writes later.
        performPrint ("$" + "\t" + "#" + "\t" + "numberOfThreads" + "\t" + "threadID" + "\t" + "threadName" + "\t" + "currentEpisode" + "\t" + "currentTime" + "\n");
        performPrint ("$" + "\t" + "@" + "\t" + "threadStackSize" + "\t" + "threadStateInHex" + "\t" + "threadStateInDec" + "\t" +  "threadName"+ "\t" + "threadID" + "\n" );
        performPrint ("$" + "\t" + "%" + "\t" + "methodName" + "\t" + "declaringClassName" + "\n");
        while (EpisodeTracker.killProfilers == false)
            {
                // Any exception in a round, an interrupted sleep included, is dropped and the loop
                // goes on until killProfilers is set.
                try
                    {
                        Thread.sleep (EpisodeTracker.delayMs);
                        // Same monitor as the static synchronized methods, so a sample is never
                        // taken while a report walks or resets the ring.
                        synchronized (FlyBy.class)
                            {
                                time[counter] = System.nanoTime ();
                                stack[counter] = Thread.getAllStackTraces ();
                                // Each state is read just after the stacks, so it goes with them.
                                state[counter] = new HashMap<Thread,Thread.State> ();
                                for (Thread sampled : stack[counter].keySet ())
                                    state[counter].put (sampled, sampled.getState ());
                                // With bufferSize 5, counter goes 3, 4, then 0, and that first
                                // return to 0 marks the ring full; from then on each sample
                                // overwrites the oldest.
                                counter = (counter+1)%EpisodeTracker.bufferSize;
                                if (counter == 0)
                                    filledOnce = true; //Will kick in that first time to say we covered the entire buffer
                            }
                    }
                catch (Exception e)
                    {
                    }
            }    
    }
}
