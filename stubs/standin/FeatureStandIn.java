// STAND-IN: part of the forum server's stand-in (see StandInServer).
package standin;

final class FeatureStandIn {
    private FeatureStandIn() {}

    static void register(StandInServer s) {
    }
}
