/*
 * Sets MicroEmulator up once per JVM with no window, so that Image, Font, Display and RecordStore
 * calls in tests work. init builds an EmulatorContext whose display component draws nothing, loads
 * resources from the test classpath and refuses platform requests. It then gives a Common built on
 * that context an in-memory record store and the default device description, and registers it with
 * MIDletBridge.
 */
import java.io.InputStream;
import java.util.ArrayList;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test harness: sets MicroEmulator's default device up without a window, as its Headless start
 * does, so that Image, Font, Display and RecordStore work in tests. Records are kept in memory.
 */
public final class Emu
{
    private static Common common;

    public static synchronized void init()
    {
        // common doubles as the done flag; because init is synchronized, it is built only once,
        // and later calls return at once.
        if (common != null)
        {
            return;
        }
        EmulatorContext context = new EmulatorContext()
        {
            private DisplayComponent displayComponent = new NoUiDisplayComponent();
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent()
            {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod()
            {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay()
            {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager()
            {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name)
            {
                return Emu.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url)
            {
                // Every platform request is refused.
                return false;
            }
        };
        common = new Common(context);
        // Because setup runs once per JVM, records kept in memory persist across tests in the same
        // JVM but vanish when it exits.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        common.initParams(new ArrayList(), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        MIDletBridge.setMicroEmulator(common);
    }
}
