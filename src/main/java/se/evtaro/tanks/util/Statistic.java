/*
 * Base for objects that report a statistics string: constructing one registers it with
 * StatisticsManager, finalization unregisters it, and an unset name reads as empty.
 */
package se.evtaro.tanks.util;

public abstract class Statistic {
	
	private String mStatName;
	
	public Statistic() {
		StatisticsManager.getInstance().register(this);
	}
	
	protected void finalize() throws Throwable {
		// Failsafe unregistration
		StatisticsManager.getInstance().unregister(this);
		super.finalize();
	}
	
	public String getStatisticName() {
		return (mStatName == null ? "" : mStatName);
	}
	
	public void setStatisticName(String name) {
		mStatName = name;
	}
	
	public abstract String getStats();
	
}
