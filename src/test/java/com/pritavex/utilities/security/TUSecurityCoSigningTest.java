package com.pritavex.utilities.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.pritavex.sdk.framework.extended.TutelaSDKExtended;
import com.pritavex.utilities.TUConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/**
 * Job 17 "own certificates". The first check of passesSecurityCheck needs the built-in vendor key,
 * which no test can satisfy, so only the co-signature step is reached: the key set through
 * TutelaSDKExtended is the one the second check reads ("GetCertificate"), and checkSignature with
 * it accepts a body signed by that key and refuses a tampered one.
 */
@RunWith(RobolectricTestRunner.class)
public class TUSecurityCoSigningTest {

    static class Host extends TutelaSDKExtended {
        static void useKey(Context context, String key) {
            verifyDSCUsingCertificate(context, key);
        }
    }

    @Test
    public void ownCoSigningKeyVerifiesSignedBodyOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        Host.useKey(context, Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP));

        String payload = "{\"nat\":{\"tutCheckIP\":true}}";
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(payload.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : signer.sign()) {
            hex.append(String.format("%02x", b));
        }

        String storedKey = TUConfiguration.getValueFromPreferenceKey(context, "GetCertificate");
        assertTrue(TUSecurity.checkSignature("", payload, storedKey, "", hex.toString()));
        assertFalse(TUSecurity.checkSignature("", payload.replace("true", "false"), storedKey, "", hex.toString()));
        // The built-in first check stays in force: a body signed only with the own key is refused.
        assertFalse(TUSecurity.passesSecurityCheck(context, "h", payload + hex, "", hex.toString()));
    }
}
