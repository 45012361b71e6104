package com.ralverio.companionutil;

import com.ralverio.companionutil.web.CompanionUtilAccount;

/**
 * Class for storing account.
 */
public class CompanionUtilStoreAccount {

	/**
	 * Singleton instance of this class.
	 */
	private static CompanionUtilStoreAccount instance = null;

	/**
	 * Account.
	 */
	private CompanionUtilAccount account = null;

	/** passCode */
	private String passCode = null;

	/** pinCode */
	private String pinCode = null;

	/**
	 * Constructor.<br>
	 * This is private constructor.
	 */
	private CompanionUtilStoreAccount() {
		/** account **/
		this.account = new CompanionUtilAccount();
		/** passCode. */
		this.passCode = "";
		/** pinCode */
		this.pinCode = "";
	}

	/**
	 * Get the single instance of this class.
	 *
	 * @return the instance of this class.
	 */
	public static CompanionUtilStoreAccount getInstance() {
        // Created on the first call. Every later call returns that same instance.
        if(instance == null){
            instance = new CompanionUtilStoreAccount();
        }
        return instance;
    }

	/**
	 * Returns the store to the constructor state: empty account, and passCode and pinCode as ""
	 * rather than null.
	 */
	protected void clear() {
		/** account **/
		this.account = new CompanionUtilAccount();
		/** passCode. */
		this.passCode = "";
		/** pinCode */
		this.pinCode = "";
	}

	/**
	 * @return The account.
	 */
	protected CompanionUtilAccount getAccount() {
		// Hands out a clone. The single-field getters below read the stored account directly.
		return this.account.clone();
	}

	/**
	 * @return The accountId.
	 */
	protected String getAccountId() {
		return this.account.accountId;
	}

	/**
	 * @return The jsonString.
	 */
	protected String getJsonString() {
		return this.account.jsonString;
	}

	/**
	 * @return The language.
	 */
	public String getLanguage() {
		return this.account.language;
	}

	/**
	 * @return The onlineId.
	 */
	public String getOnlineId() {
		return this.account.onlineId;
	}

	/**
	 * @return The passCode.
	 */
	protected String getPassCode() {
		return this.passCode;
	}

	/**
	 * @return The pinCode.
	 */
	protected String getPinCode() {
		return this.pinCode;
	}

	/**
	 * @return The region.
	 */
	public String getRegion() {
		return this.account.region;
	}

	/**
	 * @return The mAccountId.
	 */
	protected String getmAccountId() {
		return this.account.mAccountId;
	}

	/* Setter */
	/**
	 * @param account The account to set.
	 */
	protected void setAccount(final CompanionUtilAccount account) {
		// A null argument becomes a fresh empty account, so the getters below never dereference
		// null. A non-null argument is stored as a clone.
		if (account == null) {
			this.account = new CompanionUtilAccount();
		} else {
			this.account = account.clone();
		}
	}

	/**
	 * @param passCode The passCode to set.
	 */
	protected void setPassCode(final String passCode) {
		// Stored as given, so unlike the constructor and clear, a null here makes getPassCode
		// return null.
		this.passCode = passCode;
	}

	/**
	 * @param pinCode The pinCode to set.
	 */
	protected void setPinCode(final String pinCode) {
		this.pinCode = pinCode;
	}
}
