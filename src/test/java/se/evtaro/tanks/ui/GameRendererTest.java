/*
 * Checks that a frame whose thread is interrupted before it takes the GameLock returns without
 * throwing.
 */
package se.evtaro.tanks.ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evtaro.tanks.util.GameLock;
import stubs.device.StandInGL;

@RunWith(RobolectricTestRunner.class)
public class GameRendererTest {

	@Test
	public void frameInterruptedBeforeItTakesTheLockEndsQuietly() {
		GameRenderer renderer = new GameRenderer(new GameLock(), null);
		Thread.currentThread().interrupt();
		try {
			renderer.onDrawFrame(StandInGL.create());
		} finally {
			// Clears the interrupt flag so that it does not carry into later tests.
			Thread.interrupted();
		}
	}
}
