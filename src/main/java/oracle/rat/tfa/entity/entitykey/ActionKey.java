/*
 * Persistent composite primary key for an Action: request time, action name and requesting host,
 * compared in that field order.
 */
package oracle.rat.tfa.entity.entitykey;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

import java.util.concurrent.atomic.AtomicLong;

/** Primary key of an Action: request time (unique within this process), name and requesting host. */
@Persistent
public class ActionKey {

	/**
	 * Shared by every ActionKey in this process, so request times are handed out across all
	 * threads.
	 */
	private static final AtomicLong lastTime = new AtomicLong();

	@KeyField(1) private long actionRequestTime;
	@KeyField(2) private String actionName;
	@KeyField(3) private String actionRequestHost;

	private ActionKey() {}

	public ActionKey(String actionName, String actionRequestHost) {
		long now = System.currentTimeMillis();
		// Request times strictly increase within this process. With lastTime 1000 and a clock
		// reading of 1000 the key gets 1001; a clock reading of 1500 gives 1500. Two keys made in
		// the same millisecond therefore never collide.
		this.actionRequestTime = lastTime.updateAndGet(t -> Math.max(t + 1, now));
		this.actionName = actionName;
		this.actionRequestHost = actionRequestHost;
	}

	public long getActionRequestTime() {
		return actionRequestTime;
	}

	public String getActionName() {
		return actionName;
	}

	public String getActionRequestHost() {
		return actionRequestHost;
	}
}
