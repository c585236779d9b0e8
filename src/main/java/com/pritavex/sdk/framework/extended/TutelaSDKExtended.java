package com.pritavex.sdk.framework.extended;

import android.content.Context;

import com.pritavex.utilities.security.TUSecurity;

/**
 * Both methods are protected static, so only subclasses and this package can call them. Each only
 * forwards its arguments to TUSecurity.
 */
public class TutelaSDKExtended {
    /**
     * Use Certificate based communication instead of API Key, DSC, and Referrer.
     *
     * @param rawUploadCertificateReference raw asset passed in to the SDK
     */
    protected static void uploadUsingCertificate(Context context,
                                              int rawUploadCertificateReference) {
        TUSecurity.setNonTutelaUploadCertificate(context, rawUploadCertificateReference);
    }

    /**
     * Use Certificate based verification of responses from your backend.
     *
     * @param certificate decryption keys to the uploadCertificate
     */
    protected static void verifyDSCUsingCertificate(Context context,
                                                 String certificate) {
        TUSecurity.setCertificate(context, certificate);
    }
}
