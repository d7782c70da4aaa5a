package se.evtaro.tanks.util;

/** Util that will track and return FPS.
 */
public class Fpser extends Statistic{
	private int mCount = 0;
	private int mAvgCnt = 0;
	private float mFps = 0.0f;
	private float mAvgFps = 0.0f;
	private long mTime = 0;

	public void tick(){
		mCount++;
		long nano = System.nanoTime();
		// Windows last at least one second (1e9 ns). The first tick only sets mTime. The average
		// takes in each window's fps once mFps is updated. For example, 60 ticks over 1.02 s give
		// about 58.8.
		if (nano >= mTime + 1000000000){
			if(mTime != 0){
				float actualSeconds = (nano - mTime)/1000000000f;
				mFps = mCount/(actualSeconds > 0 ? actualSeconds : 1);
				mAvgFps += (mFps - mAvgFps)/(++mAvgCnt);
			} 
			mCount = 0;
			mTime = nano;
		}
	}

	public float currentFps(){
		return mFps;
	}

	public float averageFps(){
		return mAvgFps;
	}

	@Override
	public String getStats(){
		return "[Fpser-" + getStatisticName() +", " + mAvgFps + " average fps]";
	}
}
