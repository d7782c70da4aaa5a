/*
 * Stand-in for the phone's GPU: an OpenGL ES 1.1 context that draws nothing. This machine has no
 * GPU. Texture names are handed out fresh; every other call returns its type's default.
 */
package stubs.device;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public final class StandInGL {

	private StandInGL() {
	}

	public static GL10 create() {
		final AtomicInteger lastName = new AtomicInteger();
		return (GL10) Proxy.newProxyInstance(StandInGL.class.getClassLoader(),
				new Class<?>[] {GL10.class, GL11.class, GL11Ext.class},
				(proxy, method, args) -> {
					if (method.getName().equals("glGenTextures")) {
						int n = (Integer) args[0];
						int[] names = (int[]) args[1];
						int offset = (Integer) args[2];
						for (int i = 0; i < n; i++) {
							names[offset + i] = lastName.incrementAndGet();
						}
						return null;
					}
					Class<?> type = method.getReturnType();
					if (type == boolean.class) {
						return false;
					}
					if (type == int.class) {
						return 0;
					}
					return null;
				});
	}
}
