package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * The class has target server data of CompanionUtil. <br>
 * This returned by CompanionUtilManager.getServerData()
 */

public class CompanionUtilServerData implements Serializable, Cloneable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 354487873334208100L;

	private String mGuid;
	private String mName;
	private String mAddress;
	private int mPort;
	private int mStatus;
	private String mRunningAppName;
	private String mNpTitleId;
	private boolean mIsSupportStandbyMode;
	private String mSystemVersion;

	/**
	 * 0 means no error has been set, for both mError and mDetailError.
	 */
	private int mError = 0;
	private int mDetailError = 0;

	/**
	 * Null strings become "" and a negative port becomes 0. Status starts at 0 and standby support
	 * starts as true.
	 */
	CompanionUtilServerData(String guid, String name, String address, int port) {
		this.mGuid = guid != null ? guid : "";
		this.mName = name != null ? name : "";
		this.mAddress = address != null ? address : "";
		this.mPort = port >= 0 ? port : 0;
		this.mStatus = 0;
		this.mRunningAppName = null;
		this.mNpTitleId = null;
		this.mIsSupportStandbyMode = true;
		this.mSystemVersion = null;
	}

	CompanionUtilServerData(String guid, String name, String address, int port, int status) {
		this.mGuid = guid != null ? guid : "";
		this.mName = name != null ? name : "";
		this.mAddress = address != null ? address : "";
		this.mPort = port >= 0 ? port : 0;
		this.mStatus = status;
		this.mRunningAppName = null;
		this.mNpTitleId = null;
		this.mIsSupportStandbyMode = true;
		this.mSystemVersion = null;
	}

	/**
	 * This is a shallow copy, which is enough because every field is a String or a primitive. The
	 * class implements Cloneable, so the catch branch that returns null cannot run.
	 */
	public CompanionUtilServerData clone() {
		CompanionUtilServerData ret = null;
		try {
			ret = (CompanionUtilServerData) super.clone();
		} catch (CloneNotSupportedException e) {
			ErrorLogger.e("CompanionUtilServerData.clone() " + e.getClass());
		}

		return ret;
	}

	public String getConnectableGameNpTitleId() {
		return mNpTitleId;
	}

	public int getDetailError() {
		return mDetailError;
	}

	public int getError() {
		return mError;
	}

	/**
	 * The function to get GUID installed PlayStation4.<br>
	 * 
	 * @return The GUID installed PlayStation4.
	 */
	String getGuid() {
		return this.mGuid;
	}

	/**
	 * The function to get IP Address installed PlayStation4.<br>
	 * 
	 * @return The IP Address installed PlayStation4.
	 */
	public String getIpAddress() {
		return this.mAddress;
	}

	/**
	 * The function to get name installed PlayStation4.<br>
	 * 
	 * @return The name installed PlayStation4.
	 */
	public String getName() {
		return this.mName;
	}

	/**
	 * The function to get port number installed PlayStation4.<br>
	 * 
	 * @return The port number installed PlayStation4.
	 */
	int getPort() {
		return this.mPort;
	}

	/**
	 * The function to get the setting of complition of Rest Mode feature.<br>
	 * <li>If there is complete of rest mode saved in built-in flash memory of PlayStaion4, The setting value of return is as below.
	 * <code>
	 * <li>1: CompanionUtilServerData.SERVER_SETTING_RESTMODE
	 * </code>
	 * <li>Elsewhere, The setting value of return is as below. <br><code>
	 * <li>0: CompanionUtilServerData.SERVER_SETTING_POWEROFF
	 * </code>
	 * 
	 * @return The setting value complition of Rest Mode feature.
	 */
	public int getRestModeSetting() {
		// Maps the standby flag to 1 (SERVER_SETTING_RESTMODE) or 0 (SERVER_SETTING_POWEROFF).
		return this.mIsSupportStandbyMode ? SERVER_SETTING_RESTMODE : SERVER_SETTING_POWEROFF;
	}

	public String getRunningAppName() {
		return this.mRunningAppName;
	}

	int getStatus() {
		return this.mStatus;
	}

	boolean getSupportStandbyMode() {
		return this.mIsSupportStandbyMode;
	}

	String getSystemVersion() {
		return this.mSystemVersion;
	}

	/**
	 * Any non-null title id counts as connectable, even an empty one.
	 */
	public boolean isConnectableGame() {
		return (this.mNpTitleId != null);
	}

	/**
	 * Requires a non-empty GUID and name. Address, port and status are not checked. The
	 * constructors already turn null into "".
	 */
	boolean isValid() {
		return ((this.mGuid != null && this.mGuid.isEmpty() == false)
				&& (this.mName != null && this.mName.isEmpty() == false));
	}

	void setConnectableGameNpTitleId(String title) {
		this.mNpTitleId = title;
	}

	void setDetailError(int code) {
		this.mDetailError = code;
	}

	void setError(int code) {
		this.mError = code;
	}

	void setRunningAppName(String appName) {
		this.mRunningAppName = appName;
	}

	void setStatus(int status) {
		this.mStatus = status;
	}

	void setSupportStandbyMode(boolean isSupport) {
		this.mIsSupportStandbyMode = isSupport;
	}

	void setSystemVersion(String sysVer) {
		this.mSystemVersion = sysVer;
	}

	/**
	 * The function to get text representation of an object.<br>
	 * 
	 * @return The text representation of an object.
	 */
	public String toString() {
		// Defers to Object.toString, so the output shows the class name and hash, not the server
		// fields.
		return super.toString();
	}

	/** Rest setting */
	public final static int SERVER_SETTING_POWEROFF = 0;
	public final static int SERVER_SETTING_RESTMODE = 1;

}
