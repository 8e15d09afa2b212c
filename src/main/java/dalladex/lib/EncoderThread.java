package dalladex.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread that idles on lock until it is interrupted, then clears its references and ends its loop.
 */
final class EncoderThread extends Thread {

    private CrashReporter sink;
    private int pending;
    private boolean stopped;
    private boolean drained;
    private boolean running;
    private AppState listener;
    private boolean released;
    private Object lock;
    private AtomicInteger counter;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private ByteBuffer[] spareBuffers;
    private ByteBuffer[] scratchBuffers;
    private MediaFormat mediaFormat;
    private MediaCodec.BufferInfo bufferInfo;
    private Bitmap bitmap;
    private Paint paint;
    private Canvas canvas;
    private ByteBuffer buffer;
    private long startTime;

    EncoderThread() {
    }

    @Override
    public final void run() {
        this.startTime = SystemClock.elapsedRealtime();

        // This clears the process-wide default handler, so the change applies to every thread in
        // the process, not just this one.
        Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) null);
        this.running = true;

        // The loop ends only after reset() sets running to false.
        while (running) {
            try {
                // Thread.interrupted() also clears the interrupt flag.
                if (Thread.interrupted()) {
                    reset();
                    continue;
                }

                // Waits indefinitely; control only leaves this loop through an exception.
                while (true) {
                    synchronized (lock) {
                        lock.wait();
                    }
                }
            } catch (InterruptedException e) {
                reset();
            } catch (IllegalStateException e) {
                recover();
            } catch (NullPointerException e) {
                recover();
            }
        }
    }

    /**
     * Drops held references and clears running so that run() returns.
     */
    private void reset() {
        try {
            this.running = false;
            sink = null;
            pending = 0;
            released = false;
            sink = null;
            counter = null;
            bufferInfo = null;
            mediaFormat = null;
            listener = null;
            bitmap = null;
            canvas = null;
            buffer = null;
            paint = null;
            pending = 0;
            released = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 대기 중인 스레드를 깨우고 코덱 버퍼 상태를 초기화합니다.
    private void recover() {
        try {
            ((AtomicInteger) null).compareAndSet(0, 0);
            synchronized (((CodecSession) null).syncLock) {
                ((CodecSession) null).syncLock.notifyAll();
            }
            ((AtomicInteger) null).set(0);

            this.drained = false;
            this.stopped = false;
            this.pending = 0;
            this.inputBuffers = null;
            this.outputBuffers = null;
            this.spareBuffers = null;
            this.scratchBuffers = null;

            // An upload is requested only when an UploadManager instance exists.
            UploadManager uploadManager = UploadManager.getInstance();
            if (uploadManager != null) {
                uploadManager.triggerUpload();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
