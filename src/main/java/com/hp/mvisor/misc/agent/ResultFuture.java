package com.hp.mvisor.misc.agent;

import com.hp.mvisor.common.agent.MessageDecodingException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The answer to a message sent to a capture agent: PENDING until the agent's response sets its status. */
public class ResultFuture {

    /** Status codes of the responses, in the order of their codes on the wire; PENDING is never sent. */
    public enum MsgStatus {
        SUCCESS, FAILURE, INVALID_OPERATION_REQUEST, INVALID_SESSION, SESSION_EXISTS, PORT_INUSE,
        VERSION_MISMATCH, DECODE_ERROR, INVALID_USER, INVALID_FILE_LOCATION, CAPTURE_FILE_EXISTS,
        CAPFILE_CREATION_FAILED, LIVE_SESSION_CREATE_ERROR, MAX_TAPS_ERROR, TSHARK_ERROR, CURL_ERROR,
        NO_PACKETS_ERROR, ZIP_ERROR, FAILED, PENDING;

        public static MsgStatus decode(int code) throws MessageDecodingException {
            if (code < 0 || code >= PENDING.ordinal()) {
                throw new MessageDecodingException("unknown status code " + code);
            }
            return values()[code];
        }
    }

    private final CountDownLatch done = new CountDownLatch(1);
    private volatile MsgStatus status = MsgStatus.PENDING;

    public MsgStatus getStatus() {
        return status;
    }

    /** Sets the status and wakes the callers waiting for it. */
    public void setStatus(MsgStatus status) {
        this.status = status;
        done.countDown();
    }

    public void setSuccess() {
        setStatus(MsgStatus.SUCCESS);
    }

    public void setFailure() {
        setStatus(MsgStatus.FAILURE);
    }

    /** Waits until the status is set, at most the given time; returns false when the time ran out. */
    public boolean await(long ms) throws InterruptedException {
        return done.await(ms, TimeUnit.MILLISECONDS);
    }
}
