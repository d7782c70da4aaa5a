/*
 * A tank driven by network packets, with red sprites and no local control. Heartbeat packets first
 * run the latency catch-up and then set the turret angle, aim and life. Path packets either stop
 * the tank at a given pose, or place it at a start point, hand the path to the follower and catch
 * up for the packet latency. A path packet can also just replace the path. Aim packets only move
 * the aim point.
 */
package se.evtaro.tanks.entities;

import se.evtaro.tanks.R;
import se.evtaro.tanks.game.GameLoop;
import se.evtaro.tanks.game.World;
import se.evtaro.tanks.network.protocol.TankAimPacket;
import se.evtaro.tanks.network.protocol.TankHeartBeatPacket;
import se.evtaro.tanks.network.protocol.TankPathPacket;

public class RemoteTank extends Tank {
		
	public RemoteTank (World w, float x, float y, float a) {
		super(w, x, y, a);
		mBodyResource1 = R.drawable.tank_red_body_1;
		mBodyResource2 = R.drawable.tank_red_body_2;
		mTurretResource = R.drawable.tank_red_pipe;
		mTurretFireResource = R.drawable.tank_red_pipe_fire;
		
		r = 1.0f;
		g = 1.0f;
		b = 1.0f;
		
		mIsLocalTank = false;
	}
	
	public void update(TankHeartBeatPacket p, float latency) {
		compensate(latency);
		mTurretAngle = p.turretAngle;
		mAimX = p.aimX;
		mAimY = p.aimY;
		mLife = (int)p.life;
	}
	
	public void setPath(TankPathPacket p) {
		// reverse flag is always false for remote tanks
		mReverse = false;
		
		// An empty path clears the follower and snaps the tank to the packet's pose without any
		// catch-up.
		if (p.empty) {
			mFollower.reset();
			mX = p.x;
			mY = p.y;
			mAngle = p.angle;
		} else if (p.startPoint.x >= 0) {
			mX = p.startPoint.x;
			mY = p.startPoint.y;
			mFollower.setPath(p.pointList, p.delta);
			
			// Compensate latency
			float compensateTime = mWorld.getTimeKeeper().getPacketLatency(p);
			compensate(compensateTime);
			
		} else {
			mFollower.setPath(p.pointList, p.delta);
		}
		
	}
	public void aim(TankAimPacket p) {
		mAimX = p.aimX;
		mAimY = p.aimY;
	}
	
	/**
	 * Subtracts one frame before stepping, so one frame less than the latency is simulated. For
	 * example, a latency of 50 with a frame of 16 steps 16, 16 and then 2.
	 */
	private void compensate(float latency) {
		final long frameTime = GameLoop.TARGET_FRAME_TIME;
		float remaining = latency - frameTime;
		// Calc movement during packet latency
		while (remaining > frameTime) {
			process(frameTime);
			remaining -= frameTime;
		}
		if (remaining > 0) {
			process(Math.round(remaining));
		}
	}	
}
