/*
 * Holds the most recent QoS figures as static fields shared by the whole process, each starting at
 * the default error code until a test writes it. ServerResponseTester fills the jitter, latency
 * and packet fields after each round-trip calculation and sets them back to the error code on
 * failure. runQosTests writes the two throughput values only after both download and upload
 * succeed. Callers read the figures through the package-private getters; there is no instance
 * state.
 */
package com.pritavex.qos.sdk;

/*
 * Central store for the latest QosSdk measurements.
 */

class QosMeasurements {

    // Throughput data
    private static double downloadThroughput = QoSSdkConstants.getDefaultErrorCode();
    /**
     * Throughput values are only replaced by runQosTests; resetMeasurements does not touch them,
     * so they keep their last value after a failed server-response test.
     */
    private static double uploadThroughput = QoSSdkConstants.getDefaultErrorCode();

    // Server Response data
    private static double averageJitter = QoSSdkConstants.getDefaultErrorCode();
    private static double maximumJitter = QoSSdkConstants.getDefaultErrorCode();
    private static double minimumJitter = QoSSdkConstants.getDefaultErrorCode();
    /**
     * Jitter and latency values are in milliseconds, converted from nanosecond sums; latency is
     * half the measured round trip.
     */
    private static double averageLatency = QoSSdkConstants.getDefaultErrorCode();
    private static double maximumLatency = QoSSdkConstants.getDefaultErrorCode();
    private static double minimumLatency = QoSSdkConstants.getDefaultErrorCode();
    /**
     * The default error code initializes int fields without a cast, so it is an integer value; the
     * double fields hold the same value widened.
     */
    private static int packetsSent = QoSSdkConstants.getDefaultErrorCode();
    private static int packetsLost = QoSSdkConstants.getDefaultErrorCode();
    /**
     * Percentages are computed as count * 100 / packets sent, e.g. 1 lost of 5 sent is 20.0.
     */
    private static double packetLossPercentage = QoSSdkConstants.getDefaultErrorCode();
    private static double discardPercentage = QoSSdkConstants.getDefaultErrorCode();
    /**
     * Discarded counts lost packets plus out-of-sequence packets.
     */
    private static int packetsDiscarded = QoSSdkConstants.getDefaultErrorCode();
    private static int packetsOutOfSequence = QoSSdkConstants.getDefaultErrorCode();

    // Getters
    static double getDownloadThroughput() {
        return downloadThroughput;
    }

    static double getUploadThroughput() {
        return uploadThroughput;
    }

    static double getAverageJitter() {
        return averageJitter;
    }

    static double getMaximumJitter() {
        return maximumJitter;
    }

    static int getPacketsSent() {
        return packetsSent;
    }

    static int getPacketsDiscarded() {
        return packetsDiscarded;
    }

    static double getDiscardPercentage() {
        return discardPercentage;
    }

    static double getMinimumJitter() {
        return minimumJitter;
    }

    static int getPacketsLost() {
        return packetsLost;
    }

    static void setDiscardPercentage(double aDiscardPercentage) {
        discardPercentage = aDiscardPercentage;
    }

    static double getAverageLatency() {
        return averageLatency;
    }

    static double getMaximumLatency() {
        return maximumLatency;
    }

    static double getMinimumLatency() {
        return minimumLatency;
    }

    static double getPacketLossPercentage() {
        return packetLossPercentage;
    }

    static int getPacketsOutOfSequence() {
        return packetsOutOfSequence;
    }

    // Setters
    static void setDownloadThroughput(double aDownloadThroughput) {
        downloadThroughput = aDownloadThroughput;
    }

    static void setUploadThroughput(double aUploadThroughput) {
        uploadThroughput = aUploadThroughput;
    }

    static void setAverageJitter(double anAverageJitter) {
        averageJitter = anAverageJitter;
    }

    static void setMaximumJitter(double aMaximumJitter) {
        maximumJitter = aMaximumJitter;
    }

    static void setMinimumJitter(double aMinimumJitter) {
        minimumJitter = aMinimumJitter;
    }

    static void setAverageLatency(double anAverageLatency) {
        averageLatency = anAverageLatency;
    }

    static void setMaximumLatency(double aMaximumLatency) {
        maximumLatency = aMaximumLatency;
    }

    static void setMinimumLatency(double aMinimumLatency) {
        minimumLatency = aMinimumLatency;
    }

    static void setPacketLossPercentage(double aPacketLossPercentage) {
        packetLossPercentage = aPacketLossPercentage;
    }

    static void setPacketsLost(int aPacketsLost) {
        packetsLost = aPacketsLost;
    }

    static void setPacketsDiscarded(int aPacketsDiscarded) {
        packetsDiscarded = aPacketsDiscarded;
    }

    static void setPacketsSent(int aPacketsSent) {
        packetsSent = aPacketsSent;
    }

    static void setPacketsOutOfSequence(int aPacketsOutOfSequence) {
        packetsOutOfSequence = aPacketsOutOfSequence;
    }
}
