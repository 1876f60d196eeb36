package app.wire;

final class ReflectionHelper {
    // Starts pairing through the device's public createBond() and returns its answer
    static boolean createBond(Class<?> type, Object device) throws Exception {
        // Throws NoSuchMethodException when the type has no public no-argument createBond.
        return (Boolean) type.getMethod("createBond").invoke(device);
    }
}
