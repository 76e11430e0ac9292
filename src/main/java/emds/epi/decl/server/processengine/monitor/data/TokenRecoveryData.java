/*
 * Records which token waits for recovery, at which activity as an int, and since which date. The
 * fields are filled through setters. Only the identifier has a getter here.
 */
package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;
import java.util.Date;

/**
 * A token that waits for recovery: its identifier, the activity and since when.
 */
public class TokenRecoveryData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tokenIdentifier;
	private int activity;
	/**
	 * Stored by reference as given. A caller that later changes this Date changes the recorded
	 * time.
	 */
	private Date date;

	public TokenRecoveryData() {
	}

	public String getTokenIdentifier() {
		return tokenIdentifier;
	}

	public void setTokenIdentifier(String tokenIdentifier) {
		this.tokenIdentifier = tokenIdentifier;
	}

	public void setActivity(int activity) {
		this.activity = activity;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
