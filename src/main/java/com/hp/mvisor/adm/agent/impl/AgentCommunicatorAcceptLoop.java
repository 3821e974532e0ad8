/*
 * Runs a non-blocking accept loop on its own thread. The constructor binds one server channel per
 * address to a single selector, and `run()` polls that selector every 50 ms. Each accepted socket
 * gets the two buffer sizes and goes to `communicator.nextWorker()`. `cease()` ends the loop from
 * another thread, and the `started` and `finished` latches let callers wait for the loop to begin
 * and to release its sockets.
 */
package com.hp.mvisor.adm.agent.impl;

import com.hp.mvisor.misc.MvisorLog;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Listens on the communicator's addresses and hands each accepted agent
 * connection, with the socket buffer sizes set, to the communicator's next
 * I/O loop.
 */
class AgentCommunicatorAcceptLoop implements Runnable {

    private static final Logger log = MvisorLog.COMMUNICATOR.getLogger();
    private static final int SELECT_TIMEOUT_MS = 50;

    /**
     * Both sizes are read at each accept, not at construction, so a change applies only to
     * connections accepted afterwards.
     */
    int receiveBufferSize;
    int sendBufferSize;

    private final AgentCommunicator communicator;
    private final Selector selector;
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch finished = new CountDownLatch(1);
    /**
     * Volatile because `cease()` writes it from a different thread than the one running the loop.
     */
    private volatile boolean ceased = false;

    AgentCommunicatorAcceptLoop(AgentCommunicator communicator, SocketAddress[] addresses) throws IOException {
        this.communicator = communicator;
        this.selector = Selector.open();
        ServerSocketChannel server = null;
        try {
            for (SocketAddress address : addresses) {
                server = ServerSocketChannel.open();
                // Set before `bind` so a restarted loop can bind the port while old connections to
                // it still linger.
                server.socket().setReuseAddress(true);
                server.bind(address);
                // A channel must be non-blocking before it can be registered with a selector.
                server.configureBlocking(false);
                server.register(selector, SelectionKey.OP_ACCEPT);
                log.info("Agent-Communicator listening on {}", server.getLocalAddress());
            }
        } catch (IOException e) {
            // release what was opened: the channel that failed, those bound before it, and the selector
            close(server);
            // A channel whose failure came after `register` is closed twice, which is harmless.
            closeChannelsAndSelector();
            throw e;
        }
    }

    void cease() {
        ceased = true;
        // Wakes a blocked `select` so the loop sees the flag at once, not after up to 50 ms.
        selector.wakeup();
    }

    boolean waitForStart(long ms) {
        return await(started, ms);
    }

    boolean waitForFinish(long ms) {
        return await(finished, ms);
    }

    private static boolean await(CountDownLatch latch, long ms) {
        try {
            return latch.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and reports the interruption like a timeout.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public void run() {
        // Counted down before the first `select`, so `waitForStart` returns as soon as the thread
        // runs.
        started.countDown();
        try {
            while (!ceased) {
                selector.select(SELECT_TIMEOUT_MS);
                for (SelectionKey key : selector.selectedKeys()) {
                    // Only accept keys are registered, so every selected channel is a server
                    // channel.
                    accept((ServerSocketChannel) key.channel());
                }
                // The selector never removes handled keys itself; without this each key would be
                // handled again on later rounds.
                selector.selectedKeys().clear();
            }
        } catch (IOException e) {
            log.error("Agent-Communicator accept loop failed", e);
        } finally {
            // Runs whether the loop ended by `cease` or by an `IOException`; `finished` is counted
            // only after, so a true `waitForFinish` means the sockets are closed.
            closeChannelsAndSelector();
            finished.countDown();
        }
    }

    private void closeChannelsAndSelector() {
        for (SelectionKey key : selector.keys()) {
            close(key.channel());
        }
        close(selector);
    }

    private void accept(ServerSocketChannel server) {
        SocketChannel ch = null;
        try {
            ch = server.accept();
            // A non-blocking accept returns null when the pending connection is already gone.
            if (ch != null) {
                ch.socket().setReceiveBufferSize(receiveBufferSize);
                ch.socket().setSendBufferSize(sendBufferSize);
                communicator.nextWorker().register(ch);
            }
        } catch (IOException e) {
            log.warn("Agent-Communicator could not accept a connection", e);
            // Also covers a failed `register`, so no accepted socket stays open unowned.
            close(ch);
        }
    }

    private static void close(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            log.warn("closing failed", e);
        }
    }
}
