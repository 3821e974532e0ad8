package com.hp.mvisor.misc;

import com.hp.mvisor.common.agent.AgentOperationException;
import com.hp.mvisor.misc.agent.Deploy;

import java.io.InputStream;

/** Runs commands and places files on a destination machine. */
public interface CommandExecutor {

    /** The login and controller address used for the destination. */
    Deploy deploy();

    /** Copies the stream to a file of the folder, creating the folder when missing. */
    boolean upLoadFile(InputStream in, String dir, String fileName) throws AgentOperationException;

    /** Runs the command with the input on its standard input, and returns its standard output. */
    String executeCommand(String command, String input) throws AgentOperationException;
}
