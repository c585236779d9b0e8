package com.pritavex.nat.sdk;

import android.content.Context;

import com.pritavex.qos.sdk.TTQoSSDK;
import com.pritavex.qos.sdk.TTQoSTestSize;
import com.pritavex.qos.sdk.TestParameters;
import com.pritavex.utilities.CellQuotaManager;
import com.pritavex.utilities.connection.TUConnectionInformation;

/**
 * This class determines whether or not Quality of Service operations
 * may be performed.
 */
public class MobileQoSGate
{
    /**
     * Determine whether or not a server response test can be run by checking
     * TNAT SDKs quota.
     */
    /* package */ static boolean canRunServerResponseTest(Context context)
    {
        // Only mobile connections are checked against the quota. Every other connection is always
        // permitted.
        boolean permittedFlag = true;
        if(TUConnectionInformation.isOnMobile(context))
        {
            // find out how much is needed
            int numberOfPackets = TTQoSSDK.getNumberOfServerResponseTestPackets();
            int packetSize = TTQoSSDK.getServerResponseTestPacketSize();
            // use the CellQuotaManager to check whether we can run this test
            if(!CellQuotaManager.tryConsumeQuota(context, numberOfPackets, packetSize))
            {
                permittedFlag = false;
            }
        }
        return permittedFlag;
    }

    /**
     * Determine whether or not a throughput test can be run by checking
     * TNAT SDKs quota.
     */
    /* package */ static boolean canRunThroughputTest(Context context, TTQoSTestSize.TestSize testSize)
    {
        boolean permittedFlag = true;
        if(TUConnectionInformation.isOnMobile(context))
        {
            TestParameters testParameters = new TestParameters(testSize);
            long uploadBytes = testParameters.getUploadTestSize();
            long downloadBytes = testParameters.getDownloadTestSize();
            // Besides download and upload bytes, the throughput check also asks for the
            // server-response packet allowance. Here that allowance comes from
            // TNAT_SDK_QOS_Configuration rather than TTQoSSDK.
            int numberOfPackets = TNAT_SDK_QOS_Configuration.getNumberOfServerResponseTestPackets();
            int packetSize = TNAT_SDK_QOS_Configuration.getServerResponseTestPacketSize();
            if(!CellQuotaManager.tryConsumeQuota(context,
                    numberOfPackets, packetSize,
                    downloadBytes, uploadBytes))
            {
                permittedFlag = false;
            }
        }
        return permittedFlag;
    }
}
