/*
 * Keeps one cookie per host name; a new object has no cookie until setCookie is called.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/** The daemon cookie of a host. */
@Entity
public class TFACookie {

	@PrimaryKey
	private String hostname;
	private String cookie;

	private TFACookie() {}

	public TFACookie(String hostname) {
		this.hostname = hostname;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}
}
