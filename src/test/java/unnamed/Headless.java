/*
 * Installs, once per JVM, a MicroEmulator device without a display so that MIDP Image, Graphics
 * and Font work inside plain tests. The synchronized check on done turns later calls into no-ops.
 * The EmulatorContext supplies a no-UI display component, a J2SE input method and font manager,
 * and a device display. That display loads named images through the context's own
 * getResourceAsStream, which resolves names against the test classpath.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: installs a display-less MicroEmulator device so Image, Graphics and Font work. */
public final class Headless {
    private static boolean done;

    public static synchronized void init() {
        if (done) {
            return;
        }
        // Lets AWT run without a screen, which the J2SE display and font classes rely on.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent dc = new NoUiDisplayComponent();
            private final InputMethod im = new J2SEInputMethod();
            // stock createImage(String) searches java.lang.Class's module when no MIDlet runs
            private final DeviceDisplay dd = new J2SEDeviceDisplay(this) {
                // Routes named images through the context's stream lookup below.
                public Image createImage(String name) throws IOException {
                    return createImage(getResourceAsStream(name));
                }
            };
            private final FontManager fm = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) {
                // Names without a leading slash are made absolute, so "hero.png" becomes
                // "/hero.png" and resolves from the classpath root, not from package unnamed.
                return Headless.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            }
            // Platform requests such as opening a URL are refused by returning false.
            public boolean platformRequest(String url) { return false; }
        };
        try {
            DeviceFactory.setDevice(DeviceImpl.create(ctx, Headless.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (IOException e) {
            // If creating the device fails, done stays false, so the next call tries again.
            throw new IllegalStateException(e);
        }
        done = true;
    }
}
