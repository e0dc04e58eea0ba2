package com.renvorix.bolidproductcatalogue;

import host.Device;

import java.lang.reflect.Field;
import java.nio.file.Path;

/**
 * Robolectric keeps one class loader for every test, so the app's static state outlives a test,
 * where a device would start a new process. This clears what would leak into the next test.
 */
final class Fresh {
    static void process() throws Exception {
        set(Catalogueapp.class, null, "filesDirectory", null);
        set(Catalogueapp.class, null, "deviceId", null);
        set(CatalogueState.class, null, "currentCatalogue", null);
        set(CatalogueState.class, null, "fallbackItem", null);
        Field loader = CatalogueLoader.class.getDeclaredField("instance");
        loader.setAccessible(true);
        set(CatalogueLoader.class, loader.get(null), "errorShown", false);
        set(CatalogueLoader.class, loader.get(null), "loading", false);
        set(UpdaterService.class, null, "updateThread", null);
        ProductCatalog.favourites = null;
        Field listeners = NetworkStatusListener.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((java.util.List<?>) listeners.get(null)).clear();
    }

    /** A device with the sample catalogue installed, on the catalogue screen. */
    static Device withCatalogue() throws Exception {
        process();
        Device device = new Device();
        StandInServer.copy(StandInServer.STUBS.resolve("content"), Path.of(Catalogueapp.getFilesDirectory()));
        device.launch();
        return device;
    }

    /** A device that got the catalogue from the stand-in server with the first-run wizard. */
    static Device installed() throws Exception {
        StandInServer.start();
        process();
        Device device = new Device();
        device.launch();
        device.tap("bOK");
        device.tap("bOKwithSettings");
        device.tap("bAutoUp");
        return device;
    }

    private static void set(Class<?> cls, Object target, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
