package com.telsara.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Robolectric's package manager with hasSigningCertificate, which Robolectric leaves to the
 * system's package service (its stand-in for that service throws UnsupportedOperationException).
 * It answers as the platform does for raw X.509 input: whether the certificate is one of the
 * package's signers or past signing certificates, as registered with ShadowPackageManager (for
 * this app, by the test that needs them). Named in robolectric.properties.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class SigningPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type) {
        if (type != PackageManager.CERT_INPUT_RAW_X509) {
            throw new UnsupportedOperationException("certificate input type " + type);
        }
        PackageInfo info = getInternalMutablePackageInfo(packageName);
        if (info == null || info.signingInfo == null) {
            return false;
        }
        Signature wanted = new Signature(certificate);
        for (Signature[] signers : new Signature[][] {info.signingInfo.getApkContentsSigners(),
                info.signingInfo.getSigningCertificateHistory()}) {
            for (Signature signer : signers == null ? new Signature[0] : signers) {
                if (signer.equals(wanted)) {
                    return true;
                }
            }
        }
        return false;
    }
}
