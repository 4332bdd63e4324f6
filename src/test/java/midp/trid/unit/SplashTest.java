package midp.trid.unit;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

public class SplashTest
{
	@Test
	public void withoutTheProtectedLogoTheStartEndsAtTheSplashWhereAPauseOrEndFailsNothing() throws Exception
	{
		Headless.main(new String[] {"--appclassloader", "system", MrsM.class.getName()});
		Thread.sleep(500);
		// the MIDlet is destroyed and the host is back at its launcher; no game was built
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		assertNull(GameCanvas.canvas);

		// the host may pause or end the MIDlet while the splash runs, before any game canvas
		MrsM midlet = new MrsM();
		midlet.pauseApp();
		midlet.destroyApp(true);
	}
}
