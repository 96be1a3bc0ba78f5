// STAND-IN: part of the forum server's stand-in (see StandInServer).
package standin;

final class EconomyStandIn {
    private EconomyStandIn() {}

    static void register(StandInServer s) {
    }
}
