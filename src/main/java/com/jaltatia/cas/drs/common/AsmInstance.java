package com.jaltatia.cas.drs.common;

/**
 * ASM Instance value object.
 */
public final class AsmInstance {
	/**
	 * Immutable: every field is final and set only in the constructor. The constructor does no
	 * checks, so the host name and asset IP may be null.
	 */
	private final long asmInstanceId;
	private final String mgmtAccessPointHostName;
	private final String assetIp;

	/**
	 * ASM Instance value object parameterized constructor.
	 *
	 * @param asmInstanceId
	 *            the ASM instance id.
	 * @param mgmtAccessPointHostName
	 *            the ASM management access point host name.
	 * @param assetIp
	 *            the ASM asset IP.
	 */
	public AsmInstance(long asmInstanceId, String mgmtAccessPointHostName, String assetIp) {
		this.asmInstanceId = asmInstanceId;
		this.mgmtAccessPointHostName = mgmtAccessPointHostName;
		this.assetIp = assetIp;
	}

	/**
	 * Returns the ASM instance id.
	 *
	 * @return the ASM instance id.
	 */
	public long getAsmInstanceId() {
		return asmInstanceId;
	}

	/**
	 * Returns the ASM management access point host name.
	 *
	 * @return the ASM management access point host name.
	 */
	public String getMgmtAccessPointHostName() {
		return mgmtAccessPointHostName;
	}

	/**
	 * Returns the ASM asset IP.
	 *
	 * @return the ASM asset IP.
	 */
	public String getAssetIp() {
		return assetIp;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Prints the id, host name and asset IP, with null fields appearing as "null".
		return "AsmInstance [asmInstanceId=" + asmInstanceId + ", mgmtAccessPointHostName=" + mgmtAccessPointHostName
				+ ", assetIp=" + assetIp + "]";
	}
}
