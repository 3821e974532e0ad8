package com.hp.mvisor.misc.config;

/** Where a capture session's packets go: a capture file, or a UDP sink. */
public class TapSink {

    private final String sinkFile;
    private final Integer tapSrcUdpPort;
    private final String sinkIp;

    public TapSink(String sinkFile, Integer tapSrcUdpPort, String sinkIp) {
        this.sinkFile = sinkFile;
        this.tapSrcUdpPort = tapSrcUdpPort;
        this.sinkIp = sinkIp;
    }

    public String sinkFile() { return sinkFile; }

    public Integer tapSrcUdpPort() { return tapSrcUdpPort; }

    public String sinkIp() { return sinkIp; }
}
