// Stand-in for the SDN controller SDK's non-blocking I/O loop: called members, and register() for the accept loop.
package com.hp.nbio;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A selector loop over the channels registered with it: reads their bytes,
 * cuts them into messages with their buffer, hands those to
 * {@link #processMessages}, and writes what was queued on the buffers.
 * Channels are plain TCP (no SSL context).
 *
 * @param <M> message type
 * @param <B> buffer type
 */
public abstract class IOLoop<M, B extends MessageBuffer<M>> implements Runnable {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private final Selector selector;
    private final int selectTimeoutMs;
    private final Queue<SocketChannel> registering = new ConcurrentLinkedQueue<SocketChannel>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch finished = new CountDownLatch(1);
    private volatile boolean ceased = false;

    protected IOLoop(int selectTimeoutMs) throws IOException {
        this.selectTimeoutMs = selectTimeoutMs;
        this.selector = Selector.open();
    }

    /** Makes the buffer of a newly registered channel. */
    protected abstract B createBuffer(ByteChannel ch, SSLContext sslContext);

    /** Handles the messages read from the buffer's channel. */
    protected abstract void processMessages(MessageBuffer<M> buffer, List<M> messages);

    /** Hands an accepted channel to this loop, which will serve it. */
    public void register(SocketChannel ch) {
        registering.add(ch);
        selector.wakeup();
    }

    public void cease() {
        ceased = true;
        selector.wakeup();
    }

    public boolean waitForStart(long ms) {
        return await(started, ms);
    }

    public boolean waitForFinish(long ms) {
        return await(finished, ms);
    }

    static boolean await(CountDownLatch latch, long ms) {
        try {
            return latch.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public void run() {
        started.countDown();
        try {
            while (!ceased) {
                selector.select(selectTimeoutMs);
                for (SocketChannel ch; (ch = registering.poll()) != null;) {
                    accept(ch);
                }
                for (Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext();) {
                    serve(it.next());
                    it.remove();
                }
            }
        } catch (IOException e) {
            log.error("I/O loop failed", e);
        } finally {
            for (SelectionKey key : selector.keys()) {
                ((MessageBuffer<?>) key.attachment()).discard();
            }
            try {
                selector.close();
            } catch (IOException e) {
                log.warn("closing selector failed", e);
            }
            finished.countDown();
        }
    }

    private void accept(SocketChannel ch) {
        try {
            ch.configureBlocking(false);
            SelectionKey key = ch.register(selector, SelectionKey.OP_READ);
            B buffer = createBuffer(ch, null);
            key.attach(buffer);
            buffer.setKey(key);
        } catch (IOException e) {
            log.warn("cannot register channel", e);
            try {
                ch.close();
            } catch (IOException ignored) {
                // already failing
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void serve(SelectionKey key) {
        B buffer = (B) key.attachment();
        try {
            if (key.isWritable()) {
                buffer.write();
            }
            if (key.isReadable()) {
                List<M> messages = buffer.read();
                if (!messages.isEmpty()) {
                    processMessages(buffer, messages);
                }
            }
        } catch (IOException | CancelledKeyException e) {
            buffer.discard();
        }
    }
}
