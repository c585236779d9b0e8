/*
 * Measures UDP round trips to a server and also launches the throughput tests.
 * runServerResponseTest opens a socket, starts a worker thread that collects replies, sends
 * numbered one-byte packets, then polls until the worker flags a result, the timeout passes or a
 * stop is requested. calculateServerResponseMeasures matches arrival times to send times by packet
 * number, drops duplicates, derives latency, jitter, loss and out-of-sequence figures, and writes
 * them into QosMeasurements. Failure paths return a default bundle filled with an error code, and
 * the worker and socket are torn down in a finally block.
 */
package com.pritavex.qos.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;

class ServerResponseTester {

    /**
     * The current receiving thread, or null; the worker compares itself with this field to learn
     * whether it has been stopped, so stopWorker clears it before interrupting.
     */
    private volatile Thread worker;
    /**
     * Created on the worker thread after Looper.prepare, so stopWorker can quit that thread's
     * looper; it stays null until the worker reaches that point.
     */
    Handler handler;
    DatagramSocket socket = null;
    /**
     * Set by the worker when a first reply time is non-zero; runServerResponseTest polls it under
     * the object lock and clears it after reading a result.
     */
    boolean packetReceived = false;
    /**
     * Arrival times, packet numbers and server address from the latest worker run, under the keys
     * written by receiveServerResponse.
     */
    Bundle packetReceivedBundle;

    private final Runnable workerTask = new Runnable() {
        @Override
        public void run() {
            // Looper.prepare and the Handler let stopWorker end this thread later by quitting the
            // looper that Looper.loop below blocks in.
            Looper.prepare();
            handler = new Handler();
            // Blocks for up to the configured response timeout, receiving on the socket that
            // runServerResponseTest opened before starting the worker.
            Bundle received = receiveServerResponse(socket, QoSSdkSettings.getServerResponsePacketCount());
            long[] packetReceivedTimes = received.getLongArray("TIME");
            // Takes the same lock as runServerResponseTest, which lets the worker in only while
            // that method sits in wait(20) with the lock released.
            synchronized (ServerResponseTester.this) {
                // A worker that its run has already stopped leaves the flag and bundle alone and ends
                if (worker != Thread.currentThread()) {
                    return;
                }
                packetReceivedBundle = received;
                // A zero or missing first time means no reply was received; receiveServerResponse
                // returns an empty array when nothing arrived.
                if ((packetReceivedTimes != null) && (packetReceivedTimes.length > 0) && (packetReceivedTimes[0] != 0)) {
                    packetReceived = true;
                } else {
                    packetReceived = false;
                }
            }
            // Keeps the thread alive until stopWorker quits the looper; a worker stopped before it
            // could set handler returns at the identity check instead of reaching this loop.
            Looper.loop();
        }
    };

    /**
     * Collects reply datagrams until twice packetsToReceive have arrived or the response timeout
     * passes, stamping each with System.nanoTime so it can be compared with the send times. The
     * loop also ends on the first IOException, which includes the socket receive timeout, or on a
     * NullPointerException from a null socket. Returns parallel arrays under TIME and PACKET
     * NUMBERS, their count under PACKETS RETURNED, and the address of the last reply.
     */
    private Bundle receiveServerResponse(DatagramSocket socket, int packetsToReceive) {
        // Allowing twice the expected count lets duplicated replies be read as well;
        // filterDuplicate drops the repeats later.
        int highPacketsToReceive = 2 * packetsToReceive;
        Bundle returnedData = new Bundle();
        // A one-byte buffer keeps only the packet number of each reply; longer datagrams are
        // truncated to it.
        byte[] receivedDataBuffer = new byte[1];
        DatagramPacket receivedPacket = new DatagramPacket(receivedDataBuffer, receivedDataBuffer.length);
        int packetsReturned = 0;

        ArrayList<Long> receivedTimes = new ArrayList<Long>();
        ArrayList<Byte> receivedPackets = new ArrayList<Byte>();

        long endTime = System.currentTimeMillis() + QoSSdkSettings.getServerResponseTimeout();

        int x = 0; // receivedTimes and receivedPackets index

        while (x < highPacketsToReceive && System.currentTimeMillis() < endTime) {
            try {
                socket.receive(receivedPacket); // throws SocketTimeoutException,IOException,NullPointer
                // The arrival time is taken right after receive returns, before any list work, so
                // it stays close to the real arrival.
                receivedTimes.add(x, System.nanoTime());
                receivedPackets.add(x, receivedDataBuffer[0]);
                packetsReturned++;
                x++;
            } catch (IOException ex) {
                // A receive timeout ends collection with whatever arrived so far.
                break;
            } catch (NullPointerException ex) {
                break;
            }
        }
        long[] formattedReceivedTimes = toLongArray(receivedTimes);
        int[] formattedReceivedPackets = toIntArrayFromBytes(receivedPackets);

        // Get the IPs
        returnedData.putString("SERVER DNS", "");
        returnedData.putString("SERVER IP", "");
        // The packet object keeps the sender address of the last reply; with no reply it has none
        // and both strings stay empty. getHostName may perform a reverse DNS lookup.
        if (receivedPacket.getAddress() != null) {
            returnedData.putString("SERVER DNS", receivedPacket.getAddress().getHostName());
            returnedData.putString("SERVER IP", receivedPacket.getAddress().getHostAddress());
        }

        returnedData.putInt("PACKETS RETURNED", packetsReturned);
        returnedData.putLongArray("TIME", formattedReceivedTimes);
        returnedData.putIntArray("PACKET NUMBERS", formattedReceivedPackets);

        return returnedData;

    }

    /**
     * Keeps the first occurrence of each packet number with its time and counts later repeats; the
     * two arrays must be index-aligned and equal in length. For numbers [0, 1, 1, 2] with times
     * [t0, t1, t1b, t2] the result is packets [0, 1, 2], times [t0, t1, t2] and NumberOfDuplicates
     * 1.
     */
    private Bundle filterDuplicate(long[] allPacketTimes, int[] allPacketNumbers) {
        ArrayList<Integer> all = new ArrayList<Integer>();
        ArrayList<Integer> forCalculationOfPackets = new ArrayList<Integer>();
        ArrayList<Long> forCalculationOfTimes = new ArrayList<Long>();

        int duplicatePacketsCount = 0;
        int index = 0;
        for (int packetNumber : allPacketNumbers) {
            if (all.contains(packetNumber)) {
                duplicatePacketsCount++;
                // discard this value
            } else {
                all.add(packetNumber);
                forCalculationOfPackets.add(packetNumber);
                forCalculationOfTimes.add(allPacketTimes[index]);
            }
            index++;
        }
        Bundle duplicatesRemoved = new Bundle();
        duplicatesRemoved.putLongArray("ReceivedTimes", toLongArray(forCalculationOfTimes));
        duplicatesRemoved.putIntArray("ReceivedPackets", toIntArray(forCalculationOfPackets));
        duplicatesRemoved.putInt("NumberOfDuplicates", duplicatePacketsCount);
        return duplicatesRemoved;
    }

    /**
     * Turns reply times and send times (escapeTimes, indexed by packet number) into latency,
     * jitter and loss figures, stores them in QosMeasurements and returns them in a bundle, or
     * returns null if the filtered arrays are missing or any step throws. Jitter is the absolute
     * change in latency between consecutively numbered replies only. Example with 5 sent and
     * replies 0, 1, 3, 4 at latencies 5, 6, 8, 7 ms: jitter samples 1 and 1, average latency 6.5
     * ms, lost 1 (20%), out of sequence 1, discarded 2 (40%).
     */
    private synchronized Bundle calculateServerResponseMeasures(long[] allPacketTimes, long[] escapeTimes,
            int[] allPacketNumbers) {

        long totalJitter = 0;
        long highestJitter = 0;
        long lowestJitter = 0;
        // Despite the name, holds the sum of one-way latencies (half round trips), which is
        // divided by latencyCounter for the average.
        long totalTransmissionTime = 0;
        long highestLatency = 0;
        long lowestLatency = 0;
        int latencyCounter = 0;
        int packetLoss;
        int packetsOutOfSequence = 0;
        int totalPacketsDiscarded;
        double discardPercentage;
        double packetLossPercentage;
        int totalPacketsSent;
        int nextPacketNumber = 0;
        boolean firstJitter = true;
        boolean firstPacket = true; // can't use initSequenceNumber value because real number could be zero
        int jitterCounter = 0;
        double averageJitterMillis;
        double maximumJitterMillis;
        double minimumJitterMillis;
        double averageLatencyMillis;
        double maximumLatencyMillis;
        double minimumLatencyMillis;

        double DEFAULT_ERROR_MEASUREMENT_VALUE = QoSSdkConstants.getDefaultErrorCode();

        try {

            // Duplicates are removed first so a repeated reply neither counts as out of sequence
            // nor adds a second latency sample.
            Bundle uniques = filterDuplicate(allPacketTimes, allPacketNumbers);
            long[] receivedTimes = uniques.getLongArray("ReceivedTimes");
            int[] receivedPackets = uniques.getIntArray("ReceivedPackets");

            if ((receivedTimes != null) && (receivedPackets != null)) {
                int x;
                long previousLatency = 0;
                for (x = 0; x < receivedTimes.length; x++) {
                    if (firstPacket) {
                        firstPacket = false;
                        // Any packet number can start the run; a number at or past the length of
                        // escapeTimes throws, and the catch below then returns null.
                        nextPacketNumber = receivedPackets[x];
                        // calculate latency
                        long firstTransmissionTime = receivedTimes[x] - escapeTimes[receivedPackets[x]];
                        // Half the round trip is taken as one-way latency; the first reply sets
                        // both latency bounds and the baseline for the first jitter sample but is
                        // not itself a jitter sample.
                        long firstLatency = firstTransmissionTime / 2;
                        previousLatency = firstLatency;
                        totalTransmissionTime = totalTransmissionTime + previousLatency;
                        latencyCounter++;
                        // Min Latency
                        lowestLatency = firstLatency;
                        // Max latency
                        highestLatency = firstLatency;
                    } else if ((nextPacketNumber + 1) == receivedPackets[x]) {
                        // we are in sequence
                        nextPacketNumber++;
                        // Calculate jitter but only if nextPacketNumber == receivedPackets[x]
                        long transmissionTime = receivedTimes[x] - escapeTimes[receivedPackets[x]];
                        long latency = transmissionTime / 2;
                        long currentJitter = Math.abs(latency - previousLatency);
                        // The first jitter sample seeds both jitter bounds, since lowestJitter
                        // starts at 0 and would otherwise never rise above it.
                        if (firstJitter) {
                            firstJitter = false;
                            lowestJitter = currentJitter;
                            highestJitter = currentJitter;
                        }
                        totalJitter = totalJitter + currentJitter;
                        jitterCounter++;
                        previousLatency = latency;
                        totalTransmissionTime = totalTransmissionTime + previousLatency;
                        latencyCounter++;
                        // Min latency
                        if (latency < lowestLatency) {
                            lowestLatency = latency;
                        }
                        // Max latency
                        if (latency > highestLatency) {
                            highestLatency = latency;
                        }
                        // Min Jitter
                        if (currentJitter < lowestJitter) {
                            lowestJitter = currentJitter;
                        }
                        // Max Jitter
                        if (currentJitter > highestJitter) {
                            highestJitter = currentJitter;
                        }

                    } else {
                        // we are not in sequence: count it and continue the sequence from this packet
                        nextPacketNumber = receivedPackets[x];
                        // calculate latency
                        long transmissionTime = receivedTimes[x] - escapeTimes[receivedPackets[x]];
                        // An out-of-order reply still adds a latency sample and becomes the
                        // baseline for the next jitter sample, but yields no jitter itself; a
                        // later reply numbered one above it resumes the run.
                        previousLatency = transmissionTime / 2;
                        totalTransmissionTime = totalTransmissionTime + previousLatency;
                        // Min latency
                        if (previousLatency < lowestLatency) {
                            lowestLatency = previousLatency;
                        }
                        // Max latency
                        if (previousLatency > highestLatency) {
                            highestLatency = previousLatency;
                        }
                        latencyCounter++;
                        packetsOutOfSequence++;
                    }
                }

                // final calculations
                totalPacketsSent = QoSSdkSettings.getServerResponsePacketCount();
                // Loss is packets sent minus unique replies; 5 sent and 4 unique replies give 1
                // lost and 1 * 100 / 5.0 = 20.0 percent, the multiplication done in int before the
                // double division.
                packetLoss = (QoSSdkSettings.getServerResponsePacketCount() - latencyCounter);
                packetLossPercentage = ((packetLoss * 100) / ((double) QoSSdkSettings.getServerResponsePacketCount()));
                // Discarded is lost plus out-of-sequence, so 1 lost and 1 out of sequence out of 5
                // give 2 and 40.0 percent.
                totalPacketsDiscarded = packetLoss + packetsOutOfSequence;
                discardPercentage = (((totalPacketsDiscarded) * 100) / ((double) QoSSdkSettings
                        .getServerResponsePacketCount()));

                // Convert everything to friendly units (milliseconds)
                double NS_IN_MILLISECONDS = 1000000.0;
                // Each millisecond value starts at the error code, so a figure with no samples
                // reports that code instead of zero.
                averageJitterMillis = DEFAULT_ERROR_MEASUREMENT_VALUE;
                maximumJitterMillis = DEFAULT_ERROR_MEASUREMENT_VALUE;
                minimumJitterMillis = DEFAULT_ERROR_MEASUREMENT_VALUE;
                averageLatencyMillis = DEFAULT_ERROR_MEASUREMENT_VALUE;
                maximumLatencyMillis = DEFAULT_ERROR_MEASUREMENT_VALUE;
                minimumLatencyMillis = DEFAULT_ERROR_MEASUREMENT_VALUE;

                // Values are only computed when there were samples
                if (jitterCounter != 0) {
                    // The total is divided by the count in long arithmetic first, so the average
                    // is truncated to whole nanoseconds; 2,000,001 ns over 2 samples gives
                    // 1,000,000 ns, which is 1.0 ms.
                    averageJitterMillis = (totalJitter / jitterCounter) / NS_IN_MILLISECONDS;
                    maximumJitterMillis = highestJitter / NS_IN_MILLISECONDS;
                    minimumJitterMillis = lowestJitter / NS_IN_MILLISECONDS;
                }
                // A single unique reply gives latency figures but leaves every jitter value at the
                // error code, because jitter needs two consecutively numbered replies.
                if (latencyCounter != 0) {
                    averageLatencyMillis = (totalTransmissionTime / latencyCounter) / NS_IN_MILLISECONDS;
                    maximumLatencyMillis = highestLatency / NS_IN_MILLISECONDS;
                    minimumLatencyMillis = lowestLatency / NS_IN_MILLISECONDS;
                }

            } else {
                return null;
            }

            // The shared store is written before the bundle is built, so QosMeasurements getters
            // reflect this run even before the caller adds host and IP.
            QosMeasurements.setAverageJitter(averageJitterMillis);
            QosMeasurements.setMaximumJitter(maximumJitterMillis);
            QosMeasurements.setMinimumJitter(minimumJitterMillis);
            QosMeasurements.setAverageLatency(averageLatencyMillis);
            QosMeasurements.setMaximumLatency(maximumLatencyMillis);
            QosMeasurements.setMinimumLatency(minimumLatencyMillis);
            QosMeasurements.setPacketsSent(totalPacketsSent);
            QosMeasurements.setPacketsLost(packetLoss);
            QosMeasurements.setPacketLossPercentage(packetLossPercentage);
            QosMeasurements.setPacketsOutOfSequence(packetsOutOfSequence);
            QosMeasurements.setPacketsDiscarded(totalPacketsDiscarded);
            QosMeasurements.setDiscardPercentage(discardPercentage);

            Bundle output = new Bundle();

            output.putDouble(QoSSdkConstants.getQosTestAvgJitt(), averageJitterMillis);
            output.putDouble(QoSSdkConstants.getQosTestMaxJitt(), maximumJitterMillis);
            output.putDouble(QoSSdkConstants.getQosTestMinJitt(), minimumJitterMillis);
            output.putDouble(QoSSdkConstants.getQosTestAvgLat(), averageLatencyMillis);
            output.putDouble(QoSSdkConstants.getQosTestMaxLat(), maximumLatencyMillis);
            output.putDouble(QoSSdkConstants.getQosTestMinLat(), minimumLatencyMillis);
            output.putInt(QoSSdkConstants.getQosTestPacketsSent(), totalPacketsSent);
            // Counts other than packets sent are stored as doubles, so readers must use getDouble
            // for them.
            output.putDouble(QoSSdkConstants.getQosTestPacketsLost(), packetLoss);
            output.putDouble(QoSSdkConstants.getQosTestPacketLostPercent(), packetLossPercentage);
            output.putDouble(QoSSdkConstants.getQosTestPacketsOutOfSeq(), packetsOutOfSequence);
            output.putDouble(QoSSdkConstants.getQosTestPacketsDiscarded(), totalPacketsDiscarded);
            output.putDouble(QoSSdkConstants.getQosTestPacketsDiscardPercent(), discardPercentage);

            // Server host and IP are put on the Bundle by the caller

            return output;

        } catch (Exception ex) {
            // Any exception is logged and yields null, which runServerResponseTest replaces with a
            // default bundle.
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, this.getClass().getName(),
                    "calculateServerResponseMeasures failed: " + ex.getMessage(), ex);

            return null;
        }
    }

    /**
     * Sends packetsToSend datagrams to host on a fixed port, each carrying a running packet
     * counter, with the configured delay between sends, and returns each send's System.nanoTime
     * indexed by packet number. A host lookup or send failure zeroes the first entry, which the
     * caller reads as nothing sent; an interrupt during the sleep propagates as
     * InterruptedException.
     */
    private long[] sendServerResponsePackets(DatagramSocket socket, String host, int packetsToSend, int packetSize)
            throws InterruptedException {

        long[] packetSendTimes = new long[packetsToSend];

        try {

            InetAddress server = InetAddress.getByName(host);

            int x = 0; // loop counter

            // The counter is a byte, so after 127 it becomes -128; the receiver reads it unsigned
            // as 128, which matches the send index up to 255.
            byte bytePacketCount = 0;
            // The buffer is packetSize long but only its first byte goes out, since the packet
            // length below is 1.
            byte[] sendDataBuffer = new byte[packetSize];

            int serverResponsePacketSendDelay = QoSSdkSettings.getServerResponseTestDelayBetweenPackets();

            while (x < packetsToSend) {
                sendDataBuffer[0] = bytePacketCount;

                // only the first byte, the packet number, is sent
                DatagramPacket sendPacket = new DatagramPacket(sendDataBuffer, 1, server, 10050);
                long escapeTime = System.nanoTime();
                socket.send(sendPacket); // throws IOException

                packetSendTimes[x] = escapeTime;
                x++;
                bytePacketCount++;

                Thread.sleep(serverResponsePacketSendDelay);
            }

        } catch (IOException ex) {
            // A failure even after some packets went out marks the whole run as unsent, because
            // the caller checks only index 0.
            packetSendTimes[0] = 0;
        }

        return packetSendTimes;
    }

    /**
     * Sets only the server-response figures back to the error code; the throughput values in
     * QosMeasurements keep their last value.
     */
    static void resetMeasurements() {
        QosMeasurements.setAverageJitter(QoSSdkConstants.getDefaultErrorCode());
        QosMeasurements.setMaximumJitter(QoSSdkConstants.getDefaultErrorCode());
        QosMeasurements.setMinimumJitter(QoSSdkConstants.getDefaultErrorCode());
        QosMeasurements.setAverageLatency(QoSSdkConstants.getDefaultErrorCode());
        QosMeasurements.setMaximumLatency(QoSSdkConstants.getDefaultErrorCode());
        QosMeasurements.setMinimumLatency(QoSSdkConstants.getDefaultErrorCode());
        QosMeasurements.setPacketsSent(QoSSdkConstants.getDefaultErrorCode());
        QosMeasurements.setPacketLossPercentage(QoSSdkConstants.getDefaultErrorCode());
        QosMeasurements.setPacketsLost(QoSSdkConstants.getDefaultErrorCode());
        QosMeasurements.setPacketsOutOfSequence(QoSSdkConstants.getDefaultErrorCode());
        QosMeasurements.setPacketsDiscarded(QoSSdkConstants.getDefaultErrorCode());
        QosMeasurements.setDiscardPercentage(QoSSdkConstants.getDefaultErrorCode());
    }

    /**
     * Starts a receiving thread only if none is recorded, so repeated calls while one is recorded
     * do nothing.
     */
    private synchronized void startWorker() {
        if (worker == null) {
            worker = new Thread(workerTask);
            worker.start();
        }
    }

    /**
     * Clearing worker before interrupting makes the running worker fail its identity check and
     * discard its result; quitting the looper lets a worker already in Looper.loop return.
     */
    private synchronized void stopWorker() {
        if (worker != null) {
            Thread moribund = worker;
            worker = null;
            moribund.interrupt();
            if (handler != null) {
                handler.getLooper().quit();
            }
        }
    }

    /**
     * Runs one round-trip test and always returns a bundle: measured values with passed true, or a
     * default bundle with passed false. The worker and socket are cleaned up in finally on every
     * path, including the early returns. timeout bounds the wait for the worker's result, while
     * the worker's receive loop uses the configured response timeout.
     */
    synchronized Bundle runServerResponseTest(int packetsToSend, int packetSize, int timeout) {

        Bundle output = new Bundle();

        // A host stored in preferences is saved to the settings and used; otherwise the settings
        // host is used.
        String host = TUConfiguration.getValueFromPreferenceKey(QoSSdkConstants.getContext(),
                QoSSdkConstants.serverResponseTestHostKey);

        if (host != null) {
            QoSSdkSettings.setServerHost(host);
        } else {
            host = QoSSdkSettings.getServerHost();
        }

        try {
            socket = new DatagramSocket();
            // Keep receive() from blocking for long when the server does not respond
            int receiveTimeoutMillis = 2000;
            socket.setSoTimeout(receiveTimeoutMillis);

            // The worker starts before sending so it is already in receive when replies arrive and
            // their times are taken on arrival.
            startWorker();
            long[] packetSendTimes = sendServerResponsePackets(socket, host, packetsToSend, packetSize);

            // A zero first send time means sending failed.
            if (packetSendTimes[0] != 0) {

                long endTime = System.currentTimeMillis() + timeout;
                // wait releases this object's lock so the worker can enter its synchronized block
                // and set packetReceived; the loop rechecks every 20 ms and also ends when a stop
                // is requested.
                while ((!packetReceived)&&(System.currentTimeMillis() < endTime)&&!QoSSdkSettings.isStopRequested()) {
                    // Wait up to 20 ms
                    wait(20);
                }

                if (!packetReceived) {
                    // There were no received packets
                    packetSendTimes[0] = 0;

                    stopWorker();
                    resetMeasurements();
                    // Without a result the stop flag becomes the canceled value, so a requested
                    // stop is reported as stopped rather than as a plain failure.
                    output = createDefaultBundle(QoSSdkSettings.isStopRequested(), true);
                } else {

                    stopWorker();

                    packetReceived = false; // Now we can set it back to default so we can lock in the boolean logic

                    long[] packetTimes = packetReceivedBundle.getLongArray("TIME");

                    boolean timeIsPopulated = ((packetTimes != null) && (packetTimes[0] != 0));

                    if (timeIsPopulated) {

                        String ip = packetReceivedBundle.getString("SERVER IP");
                        int[] packetNumbers = packetReceivedBundle.getIntArray("PACKET NUMBERS");

                        // Reset everything
                        packetReceivedBundle = new Bundle();

                        // The stored bundle is replaced before calculation so a later run cannot
                        // reuse these replies; on null the measurements are reset and a default
                        // bundle takes the place of the results.
                        output = calculateServerResponseMeasures(packetTimes, packetSendTimes, packetNumbers);
                        if (output == null) {
                            resetMeasurements();
                            output = createDefaultBundle(false, true);
                        }
                        // The DNS key gets the host name used for sending, while the IP comes from
                        // the last reply's sender.
                        output.putString(QoSSdkConstants.getQoSTestServerResponseDNS(), host);
                        output.putString(QoSSdkConstants.getQoSTestServerResponseIP(), ip);
                        output.putBoolean(QoSSdkConstants.getQosTestStoppedKey(), false);
                        output.putBoolean(QoSSdkConstants.getPassedKey(), true);

                        return output;
                    } else {
                        // No receive times, so no packet was received
                        resetMeasurements();
                        output = createDefaultBundle(false, true);
                        return output;
                    }
                }
            } else {
                // if the packets were not sent, none can come back
                stopWorker();
                // Sending failed, so the default bundle reports an attempted test with no result.
                output = createDefaultBundle(false, true);
            }
        } catch (SocketException ex) {
            // Socket creation or timeout setup failed.
            TULog.utilitiesLog(TUBaseLogCode.INFO.high, this.getClass().getName(),
                    "StartServerResponseMeasurements1: " + ex.getMessage(), ex);
            output = createDefaultBundle(false, true);
        } catch (Exception ex) {
            // Any other failure, including an interrupt while sending, gives a default bundle.
            TULog.utilitiesLog(TUBaseLogCode.INFO.high, this.getClass().getName(),
                    "StartServerResponseMeasurements2: " + ex.getMessage(), ex);
            output = createDefaultBundle(false, true);
        }
        finally {
            // stopWorker does nothing if an earlier branch already stopped the worker, so the
            // repeat call has no effect.
            stopWorker();
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        }
        return output;
    }

    /**
     * Builds a failure result for the server-response test: passed is false, canceled goes to the
     * stopped key, every figure is the error code when attempted or the not-performed code
     * otherwise, and host and IP are empty strings. Packets sent is stored as an int by casting
     * the code, matching the int used in measured results.
     */
    static Bundle createDefaultBundle(boolean canceled, boolean attempted) {
        Bundle output = new Bundle();
        double defaultErrorCode;
        if (attempted) {
            defaultErrorCode = QoSSdkConstants.getDefaultErrorCode();
        } else {
            defaultErrorCode = QoSSdkConstants.getDefaultTestNotPerformedCode();
        }
        output.putBoolean(QoSSdkConstants.getQosTestStoppedKey(), canceled);
        output.putBoolean(QoSSdkConstants.getPassedKey(), false);
        output.putDouble(QoSSdkConstants.getQosTestAvgJitt(), defaultErrorCode);
        output.putDouble(QoSSdkConstants.getQosTestMaxJitt(), defaultErrorCode);
        output.putDouble(QoSSdkConstants.getQosTestMinJitt(), defaultErrorCode);
        output.putDouble(QoSSdkConstants.getQosTestAvgLat(), defaultErrorCode);
        output.putDouble(QoSSdkConstants.getQosTestMaxLat(), defaultErrorCode);
        output.putDouble(QoSSdkConstants.getQosTestMinLat(), defaultErrorCode);
        output.putInt(QoSSdkConstants.getQosTestPacketsSent(), (int) defaultErrorCode);
        output.putDouble(QoSSdkConstants.getQosTestPacketsLost(), defaultErrorCode);
        output.putDouble(QoSSdkConstants.getQosTestPacketLostPercent(), defaultErrorCode);
        output.putDouble(QoSSdkConstants.getQosTestPacketsOutOfSeq(), defaultErrorCode);
        output.putDouble(QoSSdkConstants.getQosTestPacketsDiscarded(), defaultErrorCode);
        output.putDouble(QoSSdkConstants.getQosTestPacketsDiscardPercent(), defaultErrorCode);
        output.putString(QoSSdkConstants.getQoSTestServerResponseDNS(), "");
        output.putString(QoSSdkConstants.getQoSTestServerResponseIP(), "");

        return output;
    }

    /**
     * Same pattern for the throughput keys: empty DNS and IP strings for both directions, passed
     * false, and both throughput values set to the error or not-performed code.
     */
    static Bundle createThroughputDefaultBundle(boolean canceled, boolean attempted) {
        Bundle output = new Bundle();
        double defaultErrorCode;
        if (attempted) {
            defaultErrorCode = QoSSdkConstants.getDefaultErrorCode();
        } else {
            defaultErrorCode = QoSSdkConstants.getDefaultTestNotPerformedCode();
        }
        output.putString(QoSSdkConstants.getQoSTestDownloadThroughputDNS(), "");
        output.putString(QoSSdkConstants.getQoSTestDownloadThroughputIP(), "");
        output.putString(QoSSdkConstants.getQoSTestUploadThroughputDNS(), "");
        output.putString(QoSSdkConstants.getQoSTestUploadThroughputIP(), "");

        output.putBoolean(QoSSdkConstants.getQosTestStoppedKey(), canceled);
        output.putBoolean(QoSSdkConstants.getPassedKey(), false);
        output.putDouble(QoSSdkConstants.getQosTestDlTp(), defaultErrorCode);
        output.putDouble(QoSSdkConstants.getQosTestUlTp(), defaultErrorCode);

        return output;
    }

    /**
     * Converts the received packet-number bytes to ints in list order; an empty list gives an
     * empty array.
     */
    private static int[] toIntArrayFromBytes(ArrayList<Byte> fromArray) {
        // The temp array for storing received packets
        int[] storedValues = new int[fromArray.size()];

        if (fromArray.size() <= 0) {
            storedValues = new int[] {};
        } else {
            Iterator<Byte> iterator = fromArray.iterator();

            // For example a byte of -1 becomes 255 and -128 becomes 128.
            for (int i = 0; i < storedValues.length; i++) {
                // The packet number is sent as one byte; read it unsigned so numbers above 127 stay indexes
                storedValues[i] = iterator.next() & 0xFF;
            }
        }
        return storedValues;
    }

    /**
     * Unboxes the list into an array in the same order; an empty list gives an empty array.
     */
    private static long[] toLongArray(ArrayList<Long> fromArray) {
        // The temp array for storing received times
        long[] storedValues = new long[fromArray.size()];

        if (fromArray.size() <= 0) {
            storedValues = new long[] {};
        } else {

            Iterator<Long> iterator = fromArray.iterator();

            for (int i = 0; i < storedValues.length; i++) {
                storedValues[i] = iterator.next();
            }
        }
        return storedValues;
    }

    /**
     * Unboxes the filtered packet numbers into an array in the same order; an empty list gives an
     * empty array.
     */
    private static int[] toIntArray(ArrayList<Integer> fromArray) {
        // The temp array for storing received packets
        int[] storedValues = new int[fromArray.size()];

        if (fromArray.size() <= 0) {
            storedValues = new int[] {};
        } else {
            Iterator<Integer> iterator = fromArray.iterator();

            for (int i = 0; i < storedValues.length; i++) {
                storedValues[i] = iterator.next();
            }
        }
        return storedValues;
    }

    /**
     * Hands the test to a new ThroughputTester, passing connectionID, testTrigger and dataBundle
     * through; returns false only if construction or the start call throws.
     */
    boolean startServerResponseTest(Context context, int connectionID, int testTrigger, Bundle dataBundle) {
        boolean started;
        try {
            ThroughputTester throughputTester = new ThroughputTester(context);
            throughputTester.startServerResponseTest(connectionID, testTrigger, dataBundle);
            started = true;
        } catch (Exception ex) {
            started = false;
        }
        return started;
    }

    /**
     * Like startServerResponseTest, but starts the combined throughput and server-response test
     * with the given size.
     */
    boolean startThroughputAndServerResponseTest(Context context, TTQoSTestSize.TestSize testSize, int connectionID,
            int testTrigger, Bundle dataBundle) {
        boolean started;
        try {
            ThroughputTester throughputTester = new ThroughputTester(context);
            throughputTester.startThroughputAndServerResponseTest(testSize, connectionID, testTrigger, dataBundle);
            started = true;
        } catch (Exception ex) {
            started = false;
        }
        return started;
    }

    /**
     * Runs the download then the upload throughput test and merges their bundles; preference URLs,
     * when present, are saved to the settings first. A null from either test gives a throughput
     * default bundle marked canceled and attempted, and upload is skipped if download fails. On
     * success both throughput values go to QosMeasurements, and keys present in both bundles take
     * the upload value because it is added last.
     */
    synchronized Bundle runQosTests(Context context, TTQoSTestSize.TestSize testSize) {
        Bundle totalResults = null;

        String uploadUrl = TUConfiguration.getValueFromPreferenceKey(context,
                QoSSdkConstants.uploadThroughputServerKey);
        if (uploadUrl != null) {
            QoSSdkSettings.setUploadUrl(uploadUrl);
        }

        String downloadUrl = TUConfiguration.getValueFromPreferenceKey(context,
                QoSSdkConstants.downloadThroughputServerKey);
        if (downloadUrl != null) {
            QoSSdkSettings.setDownloadUrl(downloadUrl);
        }

        TestParameters parameters = new TestParameters(testSize);

        boolean isStaticServerArg = false;
        // Only CONTINUOUS_TEST sets the static-server flag that is passed to both tests.
        if (testSize == TTQoSTestSize.TestSize.CONTINUOUS_TEST) {
            isStaticServerArg = true;
        }

        Bundle downloadResults = ThroughputTester.runDownloadTest(context, parameters.getTestUrl(),
                isStaticServerArg);
        if (downloadResults == null) {
            totalResults = createThroughputDefaultBundle(true, true);
        } else {
            Bundle uploadResults = ThroughputTester.runUploadTest(parameters.getUploadTestSize(),
                    QoSSdkSettings.getUploadUrl(), context, isStaticServerArg);
            if (uploadResults == null) {
                totalResults = createThroughputDefaultBundle(true, true);
            } else {

                QosMeasurements.setDownloadThroughput(downloadResults.getDouble(QoSSdkConstants.getQosTestDlTp()));
                QosMeasurements.setUploadThroughput(uploadResults.getDouble(QoSSdkConstants.getQosTestUlTp()));

                totalResults = new Bundle();

                totalResults.putAll(downloadResults);
                totalResults.putAll(uploadResults);

                totalResults.putBoolean(QoSSdkConstants.getQosTestStoppedKey(), false);
                totalResults.putBoolean(QoSSdkConstants.getPassedKey(), true);
            }
        }
        return totalResults;
    }
}
