package com.jaltatia.cas.common.dto;

/**
 * The revocation record of a server's certificate.
 */
public class CertificateRevocationServerDto {

    /**
     * True means the server's certificate is revoked or not valid, and connections to it are
     * refused.
     */
    private final boolean certNotValid;

    public CertificateRevocationServerDto(boolean certNotValid) {
        this.certNotValid = certNotValid;
    }

    public boolean isCertNotValid() {
        return certNotValid;
    }
}
