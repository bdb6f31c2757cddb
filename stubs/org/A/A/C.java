// Stand-in for the security provider of the rsync library that Rsync imports as org.A.A.C (that library is not
// served by Maven Central): it supplies the MD4 message digest of rdiff signatures, taken from Bouncy Castle.
package org.A.A;

import java.security.Provider;

/**
 * Security provider registering the "MD4" message digest used for the strong sums of rdiff signatures.
 */
public class C extends Provider {

    private static final long serialVersionUID = 1L;

    public C() {
        super("RdiffMD4", "1.0", "MD4 message digest for rdiff signatures");
        put("MessageDigest.MD4", "org.bouncycastle.jcajce.provider.digest.MD4$Digest");
    }
}
