/*
 * Deploys a capture agent onto a remote host through a CommandExecutor. It first checks that the
 * IP is a known agent and that the executor's controller IP is already known. It then uploads the
 * agent Debian package and the classpath deploy script to a staging directory, makes the script
 * executable, and runs it with the package path, controller IP, agent IP and a salted token. On
 * success the stored agent is marked DEPLOYED with encrypted credentials; an ERROR line or any
 * failed step posts a DESTINATION event and throws AgentOperationException. Each upload step runs
 * only if the one before reported success.
 */
package com.hp.mvisor.adm.agent.impl;

import com.hp.mvisor.common.agent.AgentOperationException;
import com.hp.mvisor.misc.CommandExecutor;
import com.hp.mvisor.misc.Crypto;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.agent.Agent;
import com.hp.mvisor.misc.agent.AgentStatus;
import com.hp.mvisor.misc.agent.DefaultAgent;
import com.hp.mvisor.misc.eventlog.EventLogArea;
import com.hp.mvisor.misc.eventlog.EventLogSeverity;
import com.hp.util.ip.IpAddress;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.slf4j.Logger;

class AgentDeployer {
    private static final Logger log = MvisorLog.AGENT.getLogger();

    /**
     * The E_ strings form both the log text and the event-log and exception messages, so changing
     * one changes what users see.
     */
    private static final String E_DEB = "Debian is not found" ;
    private static final String E_SH = "Deploy script is not found";
    private static final String E_UPLOAD_DEB = "Failed to upload debian. Check the connection and credentials";
    private static final String E_UPLOAD_SH = "Failed to upload deploy script. Check the connection and credentials";
    private static final String E_CHMOD_SH = "Attempt to change permission to deploy script failed";
    /**
     * The deploy script's error-line marker; its length is also used to cut the marker off the
     * front of the line.
     */
    private static final String E_DEPLOY = "  ERROR: ";
    private static final String E_DEPL = "Failed to deploy capture destination with IP ";
    private static final String E_PERSIST = "Failed to persist destination credentials";
    
    /**
     * Remote staging directory; both the package and the script are uploaded here and run from
     * here.
     */
    private static final String DEB_DIR = "/tmp/agentDeb/";
    private static final String DEPLOY_SCRIPT = "deployAgent.sh";
    private static final String SPACE = " ";
    /**
     * The token is wrapped in bash ANSI-C quoting ($'...'), which is why single quotes inside it
     * are escaped as \' before use.
     */
    private static final String CMDSTART = "$'";
    private static final String CMDEND = "'";

    private AgentManager agentMgr;

    AgentDeployer(AgentManager agentMgr) {
        this.agentMgr = agentMgr;
    }

    /**
     * Returns true only when the script reports success and the credentials are stored; every
     * failure path throws, except script output with no ERROR line, which returns false.
     */
    boolean deploy(IpAddress ipAddress, CommandExecutor cmExe, String token)
            throws AgentOperationException {
        Crypto.saltedToken(token);
        boolean status = false;
        boolean ipExists = false;
        boolean controllerExists = false;
        String result = null;
        String errorMsg = null;
        String[] debFile = null;
        String debianPath = null;
        DefaultAgent agent;
        
        Set<Agent> setofAgents = agentMgr.getAllAgents();
        List<Agent> listofAgents = new ArrayList<Agent>();
        listofAgents.addAll(setofAgents);
        StringBuffer saltedToken = null;
        
        // Linear search over a copy of the managed agents; it stops at the first agent whose IP
        // matches.
        for(int i = 0; i < listofAgents.size(); i++) {
        	log.info("Agent IPs{}", listofAgents.get(i).ip());
        	if(ipAddress.equals(listofAgents.get(i).ip())) {
        		ipExists = true;
        		agent = (DefaultAgent) listofAgents.get(i);
        		try {
        			// Persists the matched agent before deploying; a failure here is only logged
        			// and the deploy goes on.
        			agentMgr.dataStoreService().execute(agentMgr.queryService().createUpdateAgentQuery(agent));
        			log.info("Trying to deploy the destination for ip {} .", ipAddress);
        		} catch (Exception ex) {
        			log.error("Failed to persist destination status for ip {}", ipAddress);
        		}
        		break;
        	}
        }
        log.debug("Agent IP exists {}", ipExists);

        if(!ipExists) {
        	throw new AgentOperationException("Capture destination does not exist");
        }

        Set<IpAddress> setofControllerIPs = agentMgr.getControllerIPs();
        // Set.add returns true only when the executor's controller IP was not already in the set,
        // so an unknown controller stops the deploy.
        if(setofControllerIPs.add(cmExe.deploy().mvAppIp())) {
        	throw new AgentOperationException("Controller does not exist");
        }
       
        InputStream isd = null;
        InputStream iss = null;
        
        if (agentMgr.agentInstallerService() != null){
        // Uploading debian after a null check
            try {
                debianPath = agentMgr.agentInstallerService().getAgentDebian();
                log.info("debian with absolute path: "+debianPath);
                isd = new FileInputStream(debianPath);
                // The last path segment is the package file name, e.g. "/x/y/agent.deb" gives
                // "agent.deb"; it names the remote copy and the script argument.
                debFile = debianPath.split("/");
                status = cmExe.upLoadFile(isd, DEB_DIR, debFile[debFile.length-1]);
                log.info("Uploaded debian: {}. status: {}", debFile[debFile.length-1], status);
            } catch (FileNotFoundException fe) {
                log.error(E_DEB + debianPath + fe.getMessage());
                agentMgr.eventService().postEventLog(E_DEPL + ipAddress + ". " + E_DEB + ": " + debianPath,
                        EventLogSeverity.ERROR, EventLogArea.DESTINATION);
                throw new AgentOperationException(E_DEB + ": " + debianPath);
            } catch (Exception ex) {
                log.error(E_DEB + debianPath + ex.getMessage());
                agentMgr.eventService().postEventLog(E_DEPL + ipAddress + ". " + E_DEB + ": " + debianPath,
                        EventLogSeverity.ERROR, EventLogArea.DESTINATION);
                throw new AgentOperationException(E_DEB + ": " + debianPath);
            } finally{
               // The local package stream is closed whether or not the upload worked.
               if(isd != null) closeStream(isd);
            }
        } else {
            log.info("AgentInstallerService is not available. Cannot deploy.");
            agentMgr.eventService().postEventLog(E_DEPL + ipAddress
                    ,EventLogSeverity.ERROR, EventLogArea.DESTINATION);
            throw new AgentOperationException(E_DEB);
        }
        
        if (status) {

            try {
                // The script is resolved as a classpath resource relative to AgentManager's
                // package, not from the file system.
                iss = AgentManager.class.getResourceAsStream(DEPLOY_SCRIPT);
                if(iss != null) {
                status = cmExe.upLoadFile(iss, DEB_DIR, DEPLOY_SCRIPT);
                } else {
                    log.error(E_SH);
                    agentMgr.eventService().postEventLog(E_DEPL + ipAddress + ". " + E_SH,
                            EventLogSeverity.ERROR, EventLogArea.DESTINATION);
                    throw new AgentOperationException(E_SH);
                }
            } catch(Exception ex){
                log.error(E_SH);
                agentMgr.eventService().postEventLog(E_DEPL + ipAddress + ". " + E_SH,
                        EventLogSeverity.ERROR, EventLogArea.DESTINATION);
                throw new AgentOperationException(E_SH);
            } finally {
                if(iss != null) closeResourceStream(iss);
            }
            log.info("Uploading deploy script: {}", status);
            if (status) {
                // sudo -S reads the password from stdin, so the password plus a newline is passed
                // as the command input.
                result = cmExe.executeCommand("sudo -S chmod 700 "
                      + DEB_DIR + DEPLOY_SCRIPT, cmExe.deploy().password() + "\n");
                // Empty or null output from chmod is taken as success; any text is treated as an
                // error message.
                if(result == null || result.equals("")) {
                    // Builds the token as a trimmed UUID with the decrypted stored token inserted
                    // at its midpoint, e.g. a 32-character UUID gets the token inserted at index
                    // 16.
                    saltedToken = Crypto.getTrimmedUuid();
                    try {
                        saltedToken.insert(saltedToken.length()/2, Crypto.decrypt(Crypto.getToken()));
                    } catch (InvalidKeyException ikx) {
                        log.error("Failed to send destination credentials for ip {}", ipAddress);
                    } catch (Exception ex) {
                        log.error("Failed to send destination credentials for ip {}", ipAddress);
                    }
                    // In Java's replacement syntax "\\\\'" yields the literal \', so a'b becomes
                    // a\'b, which is safe inside $'...'.
                    String tokenString = saltedToken.toString().replaceAll("'","\\\\'");
                    // Script arguments in order: package path, controller IP, agent IP, quoted
                    // token.
                    result = cmExe.executeCommand("sudo -S " + DEB_DIR + DEPLOY_SCRIPT + SPACE + DEB_DIR + debFile[debFile.length-1]
                			  + SPACE + cmExe.deploy().mvAppIp().toString() + SPACE + ipAddress.toString() + SPACE
                			  + CMDSTART + tokenString + CMDEND, cmExe.deploy().password() + "\n");
                    // Null output, or output containing "Deployed Successfully", counts as a
                    // successful deploy.
                    if(result==null || result.contains("Deployed Successfully")) {

                        agentMgr.eventService().postEventLog("Successfully deployed capture destination on " + ipAddress,
                                EventLogSeverity.INFO, EventLogArea.DESTINATION);
                    	// Reloads the managed agent by IP so that the status and credentials are
                    	// written to the stored record.
                    	DefaultAgent agt = agentMgr.agentSeeker().getManagedByIpAddress(ipAddress,
										agentMgr.dataStoreService(), agentMgr.queryService());
                    	log.debug("Setting the agent status to DEPLOYED state");
                    	agt.setAgntStatus(AgentStatus.DEPLOYED.value());
                    	agt.setUsername(cmExe.deploy().userName());

                    	try {
                    		// The SSH password is stored only after encryption; a failure to
                    		// encrypt or persist throws even though the deploy itself succeeded.
                    		agt.setPassword(Crypto.encrypt(cmExe.deploy().password()));
                    		agentMgr.dataStoreService().execute(agentMgr.queryService().createUpdateAgentQuery(agt));
                            log.info("Successfully persisted destination credentials for ip {} after encryption.", ipAddress);

                    	}  catch (InvalidKeyException ikx) {
                    		log.error("Failed to persist destination credentials for ip {}", ipAddress);
                    		throw new AgentOperationException(E_PERSIST);
                    	} catch (Exception ex) {
                    		log.error("Failed to persist destination credentials for ip {}", ipAddress);
                    		throw new AgentOperationException(E_PERSIST);
                    	}
                    	return true;
                    }
                    log.info("Deploy script result: {}", result.trim());
                    // Scans the output line by line; the first line containing the ERROR marker
                    // becomes the thrown message.
                    StringTokenizer st = new StringTokenizer(result, "\n");
                    while(st.hasMoreElements()) {
                    	errorMsg = st.nextElement().toString();
                        log.info("Deploy script failure reason: {}", errorMsg.trim());
                        if(errorMsg.contains(E_DEPLOY)) {
                            // Removes the first nine characters, which assumes the marker starts
                            // the line, e.g. "  ERROR: disk full" gives "disk full".
                            errorMsg = errorMsg.substring(E_DEPLOY.length());
                            log.info("Deploy script failure reason: {}", errorMsg.trim());
                            agentMgr.eventService().postEventLog(E_DEPL + ipAddress + ". " + errorMsg.trim(),
                                    EventLogSeverity.ERROR, EventLogArea.DESTINATION);
                            throw new AgentOperationException(errorMsg.trim());
                        }
                    }
                } else {
                    log.error(E_CHMOD_SH + ". " + "Chmod result: {}", result);
                    agentMgr.eventService().postEventLog(E_DEPL + ipAddress + ". " + E_CHMOD_SH,
                            EventLogSeverity.ERROR, EventLogArea.DESTINATION);
                    throw new AgentOperationException(E_CHMOD_SH);
                }
            } else {
                log.error(E_UPLOAD_SH);
                agentMgr.eventService().postEventLog(E_DEPL + ipAddress + ". " + E_UPLOAD_SH,
                        EventLogSeverity.ERROR, EventLogArea.DESTINATION);
                throw new AgentOperationException(E_UPLOAD_SH);
            }
        } else {
            log.error(E_UPLOAD_DEB);
            agentMgr.eventService().postEventLog(E_DEPL + ipAddress + ". " + E_UPLOAD_DEB,
                    EventLogSeverity.ERROR, EventLogArea.DESTINATION);
            throw new AgentOperationException(E_UPLOAD_DEB);
        }
        // Reached only when the script output has neither the success text nor an ERROR line.
        return false;
    }

    /**
     * Copies the stream byte by byte to /opt/sdn/<filename>; returns true only if the whole copy
     * finished. Both streams are closed here, so the caller must not reuse the input.
     */
    boolean upload(InputStream in, String filename) {
        boolean reply = false;
        FileOutputStream out = null;
        int c;
        log.info("Uploading to /opt/sdn/"+filename+"...");
        try {

            out = new FileOutputStream("/opt/sdn/" + filename);
            while ((c = in.read()) != -1) {
                out.write(c);
            }
            reply = true;

        } catch (IOException e) {
            log.error("IO Exception while uploading", e);

        } finally {
            closeInStream(in);
            closeOutStream(out);
        }

        if(reply) {
            log.info("Uploading to /opt/sdn/ successful.");
        } else {
            log.info("Uploading to /opt/sdn/ failed. Returning");
        }
        return reply;
    }

    /**
     * Does not check for null, so callers test the stream first.
     */
    private void closeResourceStream(InputStream iss) {
        try{
            iss.close();
        } catch (IOException io){
            log.error("Error closing stream", io);
        }
    }

    private void closeStream(InputStream isd) {
        try{
            isd.close();
        } catch (IOException io){
            log.error("IOException while closing stream", io);
        }
    }

    /**
     * Flushes before closing and ignores a null stream, which happens when opening the file
     * failed.
     */
    private void closeOutStream(FileOutputStream out) {
        try {
            if( out !=null) {
                out.flush();
                out.close();
            }

        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * Closes the input stream for upload, which takes ownership of it; null is ignored.
     */
    private void closeInStream(InputStream in) {
        try {
            if (in != null)
                in.close();
        } catch (IOException ee) {
            ee.printStackTrace();
        }
    }
}
