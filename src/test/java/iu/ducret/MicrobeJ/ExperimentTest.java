package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.gui.PointRoi;
import ij.process.ByteProcessor;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * Experiment storage and lists, the maxima tolerance preview, and the background threads (group G).
 */
public class ExperimentTest {

    @Test
    public void listsStayAtTheirIndexAndSurviveStoreLoad() throws Exception {
        Experiment e = new Experiment("e", new Property());
        e.getListParticle().put(2, new ListOfMaxima());
        ListOfParticle[] lists = e.getListParticle().toArray();
        assertEquals(3, lists.length);
        assertNull(lists[0]);
        e.getParameters().set("PARTICLE_INDEX", 2);
        File f = File.createTempFile("experiment", ".exp");
        f.deleteOnExit();
        assertTrue(e.store(f.getPath()));
        Experiment loaded = Experiment.load(f.getPath());
        assertNotNull(loaded);
        assertEquals(2, loaded.getParameters().getI("PARTICLE_INDEX", -1));
        assertTrue(loaded.getListParticle().get(2) instanceof ListOfMaxima);
    }

    @Test
    public void tolerancePreviewMarksTheMaxima() {
        ByteProcessor ip = new ByteProcessor(40, 40);
        ip.set(10, 10, 200);
        ip.set(30, 25, 200);
        PointRoi points = Experiment.getMaximaRoi(ip, 50, Color.red, 0, false);
        assertEquals(2, points.getNCoordinates());
        // dark spots on a light background
        ip.invert();
        assertEquals(2, Experiment.getMaximaRoi(ip, 50, Color.red, 1, false).getNCoordinates());
        assertEquals(55, ip.get(10, 10));
    }

    @Test
    public void notifyingThreadTellsItsListener() throws Exception {
        final ArrayList<String> events = new ArrayList<String>();
        NotifyingThread t = new NotifyingThread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().interrupt();
            }
        });
        t.addListener(new ThreadListener() {
            public void threadStarted(Thread thread) {
                events.add("started");
            }

            public void threadInterrupted(Thread thread) {
                events.add("interrupted");
            }

            public void threadCompleted(Thread thread) {
                events.add("completed:" + thread.isInterrupted());
            }
        });
        t.start();
        t.join();
        assertEquals("[started, interrupted, completed:true]", events.toString());
    }

    @Test
    public void multiThreadRunsEveryWorker() {
        final AtomicInteger count = new AtomicInteger();
        MultiThread m = new MultiThread();
        for (int i = 0; i < m.threads.length; i++) {
            m.threads[i] = new Thread() {
                @Override
                public void run() {
                    count.incrementAndGet();
                }
            };
        }
        m.startAndJoin();
        assertEquals(m.threads.length, count.get());
    }
}
