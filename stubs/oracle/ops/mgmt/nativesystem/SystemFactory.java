// Stand-in for the cluster management library: the platform's executable names.
package oracle.ops.mgmt.nativesystem;

public class SystemFactory {
    public static class NativeSystem {
        public String getExeName(String name) {
            return System.getProperty("os.name").startsWith("Windows") ? name + ".exe" : name;
        }
    }

    public NativeSystem CreateSystem() { return new NativeSystem(); }
}
