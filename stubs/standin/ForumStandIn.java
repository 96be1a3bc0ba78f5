// STAND-IN: part of the forum server's stand-in (see StandInServer).
package standin;

final class ForumStandIn {
    private ForumStandIn() {}

    static void register(StandInServer s) {
    }
}
