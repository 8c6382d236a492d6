/*
 * Stores one file download test: whether it finished, its time split into DNS, TCP, TLS, first
 * byte and total, the bytes moved, and the access technology at start and end.
 */
package com.obrazo.sdk.networking.beans.request;

import androidx.room.Entity;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * One file download: its size in KB, its times in ms and the access technology around it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(fluent = true, chain = true)
@Entity
public class FileTransferMetric extends BaseMetric {
    public String serverIdFileLoad;
    public long fileSize;
    public boolean isFileDownLoaded;
    public long downLoadFileTime;
    public long downloadFirstByteTime;
    public long bytesReceived;
    public long bytesSent;
    public int dnsLookupTime;
    public int tcpConnectTime;
    public int tlsSetupTime;
    public int downloadAccessTechNumChanges;
    public int latency;
    public int latencyType;
    public String downloadAccessTechStart;
    public String downloadAccessTechEnd;
    public boolean isFromLatencyTest;
    /**
     * Being an Integer, it stays null when no file transfer id is set, while the int fields
     * default to 0.
     */
    public Integer fileTransferId;
}
