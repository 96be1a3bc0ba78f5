package com.meldavio.ly;

import java.lang.reflect.Field;

import standin.StandInServer;

/** Starts a fresh stand-in server for a test and points a fresh ApiClient at it. */
final class StandIn {
    private static StandInServer running;

    static StandInServer start() throws Exception {
        if (running != null) running.stop();
        running = StandInServer.start();
        System.setProperty("ly.server", running.url());
        Field instance = ApiClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return running;
    }
}
