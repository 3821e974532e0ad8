// Stand-in for the SDN controller SDK's message buffer of the non-blocking I/O loop: called members only.
package com.hp.nbio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The bytes read from and to be written to one channel of an {@link IOLoop},
 * translated from and to messages by {@link #get} and {@link #put}.
 *
 * @param <M> message type
 */
public abstract class MessageBuffer<M> {

    private static final int BUFFER_SIZE = 64 * 1024;

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private final ByteChannel ch;
    private final ByteBuffer in = ByteBuffer.allocate(BUFFER_SIZE);
    private final ByteBuffer out = ByteBuffer.allocate(BUFFER_SIZE);
    private SelectionKey key;
    private boolean discarded = false;

    protected MessageBuffer(ByteChannel ch, IOLoop<M, ?> loop, SSLContext sslContext) {
        this.ch = ch;
    }

    /** Takes one message from the bytes; null, consuming nothing, while it is incomplete. */
    protected abstract M get(ByteBuffer bb);

    /** Writes the message's bytes. */
    protected abstract void put(M message, ByteBuffer bb);

    public void setKey(SelectionKey key) {
        this.key = key;
    }

    protected SelectionKey key() {
        return key;
    }

    /** Encodes the message for writing when the channel can take it; safe to call from any thread. */
    public synchronized void queue(M message) throws IOException {
        if (discarded) {
            throw new ClosedChannelException();
        }
        put(message, out);
        key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        key.selector().wakeup();
    }

    /** Closes the channel and drops what is queued. */
    public void discard() {
        synchronized (this) {
            discarded = true;
        }
        if (key != null) {
            key.cancel();
        }
        try {
            ch.close();
        } catch (IOException e) {
            log.warn("closing channel failed", e);
        }
    }

    protected synchronized boolean alreadyDiscarded() {
        return discarded;
    }

    synchronized void write() throws IOException {
        out.flip();
        ch.write(out);
        out.compact();
        if (out.position() == 0) {
            key.interestOps(SelectionKey.OP_READ);
        }
    }

    /** Reads what the channel has and returns the complete messages; discards the buffer at end of stream. */
    List<M> read() throws IOException {
        List<M> messages = new ArrayList<M>();
        if (ch.read(in) < 0) {
            discard();
            return messages;
        }
        in.flip();
        for (int start = -1; in.hasRemaining() && in.position() != start;) {
            start = in.position();
            M message = get(in);
            if (message != null) {
                messages.add(message);
            }
        }
        in.compact();
        return messages;
    }
}
