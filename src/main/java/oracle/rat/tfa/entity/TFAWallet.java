/*
 * Berkeley DB entity that stores a wallet password under a host name.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/** The wallet password of a host. */
@Entity
public class TFAWallet {

	@PrimaryKey
	private String hostname;
	private String walletPass;

	/**
	 * Berkeley DB's persistence layer needs a no-argument constructor to create instances when it
	 * reads records.
	 */
	private TFAWallet() {}

	public TFAWallet(String hostname) {
		this.hostname = hostname;
	}

	public void setWalletPass(String walletPass) {
		this.walletPass = walletPass;
	}
}
