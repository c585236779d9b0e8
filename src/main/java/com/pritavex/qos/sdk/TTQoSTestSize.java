package com.pritavex.qos.sdk;

/**
 * Holds the sizes a throughput test can be run with
 */
public class TTQoSTestSize {

    /**
     * The size of a throughput test. The number value is how a size is stored in the preferences
     * and given by the server configuration.
     */
    public enum TestSize
    {
        MICRO_TEST(0), SMALL_TEST(1), MEDIUM_TEST(2), MEDIUM_LARGE_TEST(3), LARGE_TEST(4), HUGE_TEST(5),
        CONTINUOUS_TEST(6), MASSIVE_TEST2010(7), MASSIVE_TEST3015(8), MASSIVE_TEST5025(9);

        private final int numberValue;

        TestSize(int numberValue)
        {
            this.numberValue = numberValue;
        }

        /**
         * @return the number that stands for this size
         */
        public int getNumberValue()
        {
            return numberValue;
        }

        /**
         * @param numberValue
         *            - the number of a size
         * @return the size with that number, or the default size for an unknown number
         */
        public static TestSize getTestSizeFromInt(int numberValue)
        {
            for (TestSize size : values())
            {
                if (size.numberValue == numberValue)
                    return size;
            }
            return QoSSdkConstants.getDefaultThroughputTestSize();
        }
    }
}
