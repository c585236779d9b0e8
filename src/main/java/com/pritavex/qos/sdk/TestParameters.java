/*
 * Turns a TestSize into a download URL and two size values for a throughput run. It appends the
 * matching TestSizeProfile's URL path to the current QoSSdkSettings download URL and copies that
 * profile's upload and download sizes. The values are fixed at construction, so an existing
 * instance does not see a later change to the download URL. QoSTestRunner builds one after a run
 * to write the two sizes into the results bundle.
 */
package com.pritavex.qos.sdk;

import com.pritavex.qos.sdk.TTQoSTestSize.TestSize;

/**
 * Initializes parameters based on given test size
 * 
 */
public class TestParameters {

    /**
     * These initial values remain whenever the switch below finds no matching case: an empty URL
     * and sizes of zero.
     */
    private String testUrl = "";
    private int uploadTestSize = 0;
    private int downloadTestSize = 0;

    /**
     * Initialize test parameters
     * 
     * @param testSize
     *            the size of the test
     */
    public TestParameters(TestSize testSize)
    {
        super();

        // Switching on an enum dereferences it, so a null testSize throws NullPointerException
        // before any field is set. Each case reads the TestSizeProfile constant that has the same
        // name as the TestSize constant.
        switch (testSize)
        {
            case MICRO_TEST:
                // For example, with the default download URL, SMALL_TEST yields that URL followed
                // directly by TestSizeProfile.SMALL_TEST.getUrlPath(); no separator is inserted.
                testUrl = QoSSdkSettings.getDownloadUrl() + TestSizeProfile.MICRO_TEST.getUrlPath();
                uploadTestSize = TestSizeProfile.MICRO_TEST.getUploadTestSize();
                downloadTestSize = TestSizeProfile.MICRO_TEST.getDownloadTestSize();
                break;
            case SMALL_TEST:
                testUrl = QoSSdkSettings.getDownloadUrl() + TestSizeProfile.SMALL_TEST.getUrlPath();
                uploadTestSize = TestSizeProfile.SMALL_TEST.getUploadTestSize();
                downloadTestSize = TestSizeProfile.SMALL_TEST.getDownloadTestSize();
                break;
            case MEDIUM_TEST:
                testUrl = QoSSdkSettings.getDownloadUrl() + TestSizeProfile.MEDIUM_TEST.getUrlPath();
                uploadTestSize = TestSizeProfile.MEDIUM_TEST.getUploadTestSize();
                downloadTestSize = TestSizeProfile.MEDIUM_TEST.getDownloadTestSize();
                break;
            case MEDIUM_LARGE_TEST:
                testUrl = QoSSdkSettings.getDownloadUrl() + TestSizeProfile.MEDIUM_LARGE_TEST.getUrlPath();
                uploadTestSize = TestSizeProfile.MEDIUM_LARGE_TEST.getUploadTestSize();
                downloadTestSize = TestSizeProfile.MEDIUM_LARGE_TEST.getDownloadTestSize();
                break;
            case LARGE_TEST:
                testUrl = QoSSdkSettings.getDownloadUrl() + TestSizeProfile.LARGE_TEST.getUrlPath();
                uploadTestSize = TestSizeProfile.LARGE_TEST.getUploadTestSize();
                downloadTestSize = TestSizeProfile.LARGE_TEST.getDownloadTestSize();
                break;
            case HUGE_TEST:
                testUrl = QoSSdkSettings.getDownloadUrl() + TestSizeProfile.HUGE_TEST.getUrlPath();
                uploadTestSize = TestSizeProfile.HUGE_TEST.getUploadTestSize();
                downloadTestSize = TestSizeProfile.HUGE_TEST.getDownloadTestSize();
                break;
            case CONTINUOUS_TEST:
                testUrl = QoSSdkSettings.getDownloadUrl() + TestSizeProfile.CONTINUOUS_TEST.getUrlPath();
                uploadTestSize = TestSizeProfile.CONTINUOUS_TEST.getUploadTestSize();
                downloadTestSize = TestSizeProfile.CONTINUOUS_TEST.getDownloadTestSize();
                break;
            case MASSIVE_TEST2010:
                testUrl = QoSSdkSettings.getDownloadUrl() + TestSizeProfile.MASSIVE_TEST2010.getUrlPath();
                uploadTestSize = TestSizeProfile.MASSIVE_TEST2010.getUploadTestSize();
                downloadTestSize = TestSizeProfile.MASSIVE_TEST2010.getDownloadTestSize();
                break;
            case MASSIVE_TEST3015:
                testUrl = QoSSdkSettings.getDownloadUrl() + TestSizeProfile.MASSIVE_TEST3015.getUrlPath();
                uploadTestSize = TestSizeProfile.MASSIVE_TEST3015.getUploadTestSize();
                downloadTestSize = TestSizeProfile.MASSIVE_TEST3015.getDownloadTestSize();
                break;
            case MASSIVE_TEST5025:
                testUrl = QoSSdkSettings.getDownloadUrl() + TestSizeProfile.MASSIVE_TEST5025.getUrlPath();
                uploadTestSize = TestSizeProfile.MASSIVE_TEST5025.getUploadTestSize();
                downloadTestSize = TestSizeProfile.MASSIVE_TEST5025.getDownloadTestSize();
                break;
            // Any TestSize constant without a case here leaves testUrl empty and both sizes at
            // zero, with no error raised.
            default:
                break;
        }
    }

    /**
     * @return the testUrl
     */
    String getTestUrl()
    {
        // None of these fields has a setter, so an instance's values never change after the
        // constructor returns.
        return testUrl;
    }

    /**
     * @return the uploadTestSize
     */
    public int getUploadTestSize()
    {
        // Returned as an int. QoSTestRunner widens it to a double with putDouble, for example 10
        // becoming 10.0.
        return uploadTestSize;
    }

    /**
     * @return the downloadTestSize
     */
    public int getDownloadTestSize()
    {
        return downloadTestSize;
    }

}
