/*
 * Runs a thread that, until stopTask clears running, calls the owner's initPhase with the current
 * GameScreen phase, repaints through GameScreen.repaintNow and waits, at most about every 300 ms;
 * idle turns false after each full pass, which GameScreen.isAuxIdle reports.
 */
package com.dalnevia.game;

final class BackgroundTask extends Thread {
    private final GameScreen owner;
    private volatile boolean running;
    private long lastTick;
    boolean idle;

    BackgroundTask(GameScreen screen) {
        this.owner = screen;
        this.running = true;
        this.idle = true;
    }

    public final void run() {
        running = true;
        lastTick = System.currentTimeMillis();
        
        while (running) {
            owner.initPhase(GameScreen.phase);
            GameScreen.repaintNow();
            
            try {
                // Subtracts the pass's work time from 300 ms, sleeping at least 3: a pass taking
                // 120 ms sleeps 180.
                Thread.sleep(Math.max(300 - (int) (System.currentTimeMillis() - lastTick), 3));
            } catch (Exception ignored) {}
            
            idle = false;
            lastTick = System.currentTimeMillis();
        }
    }

    public final void stopTask() {
        running = false;
    }
}
