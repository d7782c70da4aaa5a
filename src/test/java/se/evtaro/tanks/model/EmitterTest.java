/*
 * Samples 200 particles from an emitter whose speed range is 30 to 30, and checks that each
 * velocity has length 30 and a z part above 14.99.
 */
package se.evtaro.tanks.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmitterTest {

	@Test
	public void particlesFlyAtTheirSpeedWithinFortyFiveDegreesOfTheEmitterAxis() {
		TexturedEmitter emitter = new TexturedEmitter(null);
		emitter.initiate(0, 0, 1);
		emitter.setSpeed(30, 30);
		for (int i = 0; i < 200; i++) {
			Emitter.Particle p = emitter.makeParticle(null);
			assertEquals(30, Math.sqrt(p.vx * p.vx + p.vy * p.vy + p.vz * p.vz), 0.01);
			assertTrue(p.vz > 14.99);
		}
	}
}
