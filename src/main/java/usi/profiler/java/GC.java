/*
 * Writes one GCStart and one GCEnd line, each with a nanosecond timestamp, then idles in
 * one-second sleeps until killProfilers is set. Its performPrint batches output as FlyBy's does:
 * bytes gather in a buffer and, once past BUF_SIZE or on shutdown, are compressed and written to
 * the GC trace file behind a four-byte big-endian length; with no file set, it prints to standard
 * output.
 */
package usi.profiler.java;

import java.io.IOException;

import usi.compress.QuickLZ;
import usi.instrumentation.EpisodeTracker;
import usi.instrumentation.Profiler;

public class GC implements Runnable
{
    /**
     * The 2000 bytes beyond BUF_SIZE are room for the line that pushes the fill past BUF_SIZE
     * before it is written out.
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

    /**
     * A write error prints a message and keeps the fill, so the next call appends to it and tries
     * the write again.
     */
    public static void performPrint (String line)
    {
        if (Profiler.outputTraceGCFileHandler == null)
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
                                Profiler.outputTraceGCFileHandler.write(compressed.length >> 24 & 0xff);
                                Profiler.outputTraceGCFileHandler.write(compressed.length >> 16 & 0xff);
                                Profiler.outputTraceGCFileHandler.write(compressed.length >> 8 & 0xff);
                                Profiler.outputTraceGCFileHandler.write(compressed.length & 0xff);
                                Profiler.outputTraceGCFileHandler.write(compressed);
                                Profiler.outputTraceGCFileHandler.flush ();
                                currentBufSize = 0;
                            }
                    }
                catch (IOException ex)
                    {
                        System.out.println ("Sampling profiler: Could not write into the output file. Fatal error.");
                    }
            }
    }
    
    public void run ()
    {
        performPrint ("GCStart" + "\t" + System.nanoTime () + "\n");
        performPrint ("GCEnd" + "\t" + System.nanoTime ()+ "\n");
        // The loop does no work; it keeps the thread alive until killProfilers is set, and an
        // interrupt only starts the next sleep.
        while (EpisodeTracker.killProfilers == false)
            {
                try
                    {
                        Thread.sleep (1000);
                    }
                catch (InterruptedException e)
                    {
                    }
            }    
    }
}
