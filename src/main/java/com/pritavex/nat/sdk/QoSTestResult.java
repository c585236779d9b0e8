/*
 * Holds the outcome of one QoS test run together with the cell and network context it ran in.
 * Every field starts at a sentinel: the SDK's default error code for numbers and "[,]" for the
 * three strings. A constructor then overwrites the fields it receives, and the getters return
 * stored values unchanged. The shorter constructor takes only round-trip results and cell data, so
 * the throughput, packet-loss, score and string fields keep their sentinels, while the longer one
 * sets every field. A value must be checked against its sentinel before it is treated as measured.
 */
package com.pritavex.nat.sdk;

/* package */ class QoSTestResult {

    private boolean enabled = false;
    /**
     * The int default error code widens to long here and to double for the double fields below, so
     * one numeric sentinel appears across all field types.
     */
    private long startTime = TNAT_SDK.getDefaultErrorCode();
    private long endTime = TNAT_SDK.getDefaultErrorCode();
    private boolean completed = false;
    private long minRtt = TNAT_SDK.getDefaultErrorCode();
    private long avgRtt = TNAT_SDK.getDefaultErrorCode();
    private long maxRtt = TNAT_SDK.getDefaultErrorCode();
    private long jitter = TNAT_SDK.getDefaultErrorCode();
    private int resultCode = TNAT_SDK.getDefaultErrorCode();
    private long testStartTime = TNAT_SDK.getDefaultErrorCode();
    private long testEndTime = TNAT_SDK.getDefaultErrorCode();
    private int errorCode = TNAT_SDK.getDefaultErrorCode();
    private double uploadSpeed = TNAT_SDK.getDefaultErrorCode();
    private double downloadSpeed = TNAT_SDK.getDefaultErrorCode();
    private double packetLoss = TNAT_SDK.getDefaultErrorCode();
    private double uploadJitter = TNAT_SDK.getDefaultErrorCode();
    private double downloadJitter = TNAT_SDK.getDefaultErrorCode();
    private double latency = TNAT_SDK.getDefaultErrorCode();
    private long uploadBytes = TNAT_SDK.getDefaultErrorCode();
    private long downloadBytes = TNAT_SDK.getDefaultErrorCode();
    private double uploadRate = TNAT_SDK.getDefaultErrorCode();
    private long uploadDuration = TNAT_SDK.getDefaultErrorCode();
    private long downloadDuration = TNAT_SDK.getDefaultErrorCode();
    private double uploadPacketLoss = TNAT_SDK.getDefaultErrorCode();
    private double downloadPacketLoss = TNAT_SDK.getDefaultErrorCode();
    private double score = TNAT_SDK.getDefaultErrorCode();
    /**
     * This non-null placeholder stays until the longer constructor replaces it, and that
     * constructor stores whatever it is given, null included.
     */
    private String locationString = "[,]";
    private String serverString = "[,]";
    private String networkString = "[,]";
    private int cellId = TNAT_SDK.getDefaultErrorCode();
    private int lac = TNAT_SDK.getDefaultErrorCode();
    private int mcc = TNAT_SDK.getDefaultErrorCode();
    private int mnc = TNAT_SDK.getDefaultErrorCode();
    private int signalStrength = TNAT_SDK.getDefaultErrorCode();
    private int networkType = TNAT_SDK.getDefaultErrorCode();
    private int radioType = TNAT_SDK.getDefaultErrorCode();

    /* package */ QoSTestResult(int resultCode, boolean enabled, long startTime, long endTime,
                                boolean completed, long minRTT, long averageRTT, long maximumRTT,
                                long jitter, int errorCode, int cellId, int lac, int mcc, int mnc,
                                        int signalStrength, int networkType, int radioType) {
        // Field initializers run before this body, so any field not assigned here keeps its
        // sentinel.
        this.resultCode = resultCode;
        this.enabled = enabled;
        this.startTime = startTime;
        this.endTime = endTime;
        this.completed = completed;
        this.minRtt = minRTT;
        this.avgRtt = averageRTT;
        this.maxRtt = maximumRTT;
        this.jitter = jitter;
        this.errorCode = errorCode;
        // Both test times get the not-performed code rather than the error-code sentinel left in
        // the other untouched fields.
        this.testStartTime = TNAT_SDK.getDefaultTestNotPerformedCode();
        this.testEndTime = TNAT_SDK.getDefaultTestNotPerformedCode();
        this.cellId = cellId;
        this.lac = lac;
        this.mcc = mcc;
        this.mnc = mnc;
        this.signalStrength = signalStrength;
        this.networkType = networkType;
        this.radioType = radioType;
    }

    /* package */QoSTestResult(int resultCode,
                               boolean enabled,
                               long startTime,
                               long endTime,
                               boolean completed,
                               long minRTT,
                               long averageRTT,
                               long maximumRTT,
                               long jitter,
                               long testStartTime,
                               long testEndTime,
                               int errorCode,
                               double uploadSpeed,
                               double downloadSpeed,
                               double upPacketLoss,
                               double upJitter,
                               double downJitter,
                               double latency,
                               long uploadBytes,
                               long downloadBytes,
                               double uploadRate,
                               long uploadDuration,
                               long downloadDuration,
                               double upPacketDrop,
                               double downPacketDrop,
                               double quorumScore,
                               String locationString,
                               String serverString,
                               String networkQualityString,
                               int cellId,
                               int lac,
                               int mcc,
                               int mnc,
                               int signalStrength,
                               int networkType,
                               int radioType)
    {
        // Assigns every field, including testStartTime and testEndTime, which the shorter
        // constructor sets to the not-performed code.
        this.resultCode = resultCode;
        this.enabled = enabled;
        this.startTime = startTime;
        this.endTime = endTime;
        this.completed = completed;
        this.minRtt = minRTT;
        this.avgRtt = averageRTT;
        this.maxRtt = maximumRTT;
        this.jitter = jitter;
        this.testStartTime = testStartTime;
        this.testEndTime = testEndTime;
        this.errorCode = errorCode;
        this.uploadSpeed = uploadSpeed;
        this.downloadSpeed = downloadSpeed;
        // upPacketLoss is stored as packetLoss and read through getPacketLoss, not through
        // getUploadPacketLoss.
        this.packetLoss = upPacketLoss;
        this.uploadJitter = upJitter;
        this.downloadJitter = downJitter;
        this.latency = latency;
        this.uploadBytes = uploadBytes;
        this.downloadBytes = downloadBytes;
        this.uploadRate = uploadRate;
        this.uploadDuration = uploadDuration;
        this.downloadDuration = downloadDuration;
        // The two drop parameters fill uploadPacketLoss and downloadPacketLoss, which
        // getUploadPacketLoss and getDownloadPacketLoss return.
        this.uploadPacketLoss = upPacketDrop;
        this.downloadPacketLoss = downPacketDrop;
        // quorumScore is stored as score and returned by getScore.
        this.score = quorumScore;
        this.locationString = locationString;
        this.serverString = serverString;
        // networkQualityString is stored as networkString and returned by getNetworkString.
        this.networkString = networkQualityString;
        this.cellId = cellId;
        this.lac = lac;
        this.mcc = mcc;
        this.mnc = mnc;
        this.signalStrength = signalStrength;
        this.networkType = networkType;
        this.radioType = radioType;
    }
    /* package */ long getUploadBytes() {
        // After the shorter constructor, each getter from here through getScore returns the
        // default error code, because those fields are never assigned there.
        return this.uploadBytes;
    }

    /* package */ long getDownloadBytes() {
        return this.downloadBytes;
    }
    /* package */ double getUploadRate() {
        return this.uploadRate;
    }
    /* package */ long getUploadDuration() {
        return this.uploadDuration;
    }
    /* package */ long getDownloadDuration() {
        return this.downloadDuration;
    }
    /* package */ double getUploadPacketLoss() {
        return this.uploadPacketLoss;
    }
    /* package */ double getDownloadPacketLoss() {
        return this.downloadPacketLoss;
    }
    /* package */ double getScore() {
        return this.score;
    }
    public int getCellId() {
        // Both constructors set the cell fields, and their getters are public, unlike the
        // package-private getters around them.
        return cellId;
    }
    public int getLac() {
        return lac;
    }
    public int getMcc() {
        return mcc;
    }
    public int getMnc() {
        return mnc;
    }
    public int getSignalStrength() {
        return signalStrength;
    }
    public int getNetworkType() {
        return networkType;
    }
    public int getRadioType() {
        return radioType;
    }
    /* package */ String getLocationString() {
        // After the shorter constructor, the three string getters return the "[,]" placeholder.
        return locationString;
    }
    /* package */ String getServerString() {
        return serverString;
    }
    /* package */ String getNetworkString() {
        return networkString;
    }
    /* package */ int getResultCode() {
        return resultCode;
    }

    /* package */ boolean isEnabled() {
        return enabled;
    }

    /* package */ long getStartTime() {
        return startTime;
    }

    /* package */ long getEndTime() {
        return endTime;
    }

    /* package */ boolean isCompleted() {
        return completed;
    }

    /* package */ long getMinRtt() {
        return minRtt;
    }

    /* package */ long getAvgRtt() {
        return avgRtt;
    }
    /* package */long getMaxRtt() {
        return maxRtt;
    }
    /* package */long getJitter() {
        return jitter;
    }
    /* package */long getTestStartTime() {
        // After the shorter constructor, this getter and getTestEndTime return the not-performed
        // code.
        return testStartTime;
    }
    /* package */long getTestEndTime() {
        return testEndTime;
    }
    /* package */int getErrorCode() {
        return errorCode;
    }
    /* package */double getUploadSpeed() {
        // After the shorter constructor, this getter and the others through getLatency return the
        // default error code.
        return uploadSpeed;
    }
    /* package */double getDownloadSpeed() {
        return downloadSpeed;
    }
    /* package */double getPacketLoss() {
        return packetLoss;
    }
    /* package */double getUploadJitter() {
        return uploadJitter;
    }
    /* package */double getDownloadJitter() {
        return downloadJitter;
    }
    /* package */double getLatency() {
        return latency;
    }


}
