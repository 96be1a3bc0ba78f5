// STAND-IN: part of the forum server's stand-in (see StandInServer).
package standin;

final class BattleStandIn {
    private BattleStandIn() {}

    static void register(StandInServer s) {
    }
}
