// Host-side stand-in: a device of the stand-in terminal that the start or a test plugs and unplugs.
package terminal;

public interface Device {
    void plug();

    void unplug();
}
