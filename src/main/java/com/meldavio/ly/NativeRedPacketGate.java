/*
 * Claims the red packet attached to a post and then opens its detail screen. An already-claimed
 * packet opens the detail screen at once. Otherwise the packet id is added to a process-wide set,
 * the claim runs on a new background thread, and the result is handled on the UI thread. There the
 * id is removed, the post is marked claimed and its remaining count is updated. The id is also
 * removed when the result cannot be posted to the UI thread or the thread fails to start.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

final class NativeRedPacketGate {
    /**
     * Packet ids with a claim in progress, so a repeated tap on the same packet returns silently.
     * HashSet is not thread-safe, so every access synchronizes on the set.
     */
    private static final Set<Integer> IN_FLIGHT = new HashSet<Integer>();

    private NativeRedPacketGate() {
    }

    static void open(final Activity activity, final Models.Post post) {
        // An id of zero or below means the post has no packet.
        if (activity == null || post == null || post.packetId <= 0) {
            return;
        }
        if (post.packetClaimed) {
            openDetail(activity, post.packetId);
            return;
        }

        synchronized (IN_FLIGHT) {
            if (IN_FLIGHT.contains(post.packetId)) {
                return;
            }
            IN_FLIGHT.add(post.packetId);
        }

        try {
            Ui.toast(activity, "正在领取红包…");
        } catch (Throwable ignored) {
        }

        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ApiClient.Result<JSONObject> result;
                    try {
                        result = ApiClient.get(activity).claimRedPacket(post.packetId);
                    } catch (Throwable error) {
                        String message = error.getMessage();
                        if (message == null || message.trim().length() == 0) {
                            message = "红包领取失败，请稍后重试";
                        }
                        result = ApiClient.Result.fail(message);
                    }

                    try {
                        final ApiClient.Result<JSONObject> resolved = result;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The id is removed before the finishing check, so a claim whose
                                // activity has closed still frees the packet for later taps.
                                synchronized (IN_FLIGHT) {
                                    IN_FLIGHT.remove(post.packetId);
                                }

                                try {
                                    if (activity.isFinishing() || activity.isDestroyed()) {
                                        return;
                                    }
                                    if (resolved == null || !resolved.ok || resolved.data == null) {
                                        String message = resolved == null || resolved.message == null
                                                ? "红包领取失败"
                                                : resolved.message;
                                        Ui.toast(activity, message);
                                        return;
                                    }

                                    post.packetClaimed = true;
                                    // The server's remaining_count replaces the stored count,
                                    // falls back to it when missing, and is kept from going below
                                    // 0; for example, -1 becomes 0.
                                    post.packetRemainingCount = Math.max(
                                            0,
                                            resolved.data.optInt("remaining_count", post.packetRemainingCount));
                                    openDetail(activity, post.packetId);
                                } catch (Throwable ignored) {
                                }
                            }
                        });
                    } catch (Throwable ignored) {
                        // If the UI runnable could not be posted, the id is freed here instead.
                        synchronized (IN_FLIGHT) {
                            IN_FLIGHT.remove(post.packetId);
                        }
                    }
                }
            }, "ygz-red-packet-claim").start();
        } catch (Throwable error) {
            // The claim thread could not be started, so the id is freed and a failure text is
            // shown.
            synchronized (IN_FLIGHT) {
                IN_FLIGHT.remove(post.packetId);
            }
            try {
                Ui.toast(activity, "红包领取失败，请稍后重试");
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The detail activity class is looked up by name at run time. If the lookup or the launch
     * fails, a fallback text goes to Ui.toast instead.
     */
    private static void openDetail(Activity activity, int packetId) {
        try {
            Class<?> target = Class.forName("com.meldavio.ly.RedPacketDetailActivity");
            Intent intent = new Intent(activity, target);
            intent.putExtra("packet_id", packetId);
            activity.startActivity(intent);
        } catch (Throwable ignored) {
            try {
                Ui.toast(activity, "红包详情暂时无法打开");
            } catch (Throwable ignoredAgain) {
            }
        }
    }
}
