/*
 * Listener registered on a socket for one event. Each call passes the type fixed at construction,
 * together with the event's arguments, to VerifyHandler.onSocketEvent.
 */
package com.payu.socketverification.socket;

import io.socket.emitter.Emitter;

/**
 * Hands each socket event of one type to the VerifyHandler
 */
public class SocketEmitterListener implements Emitter.Listener {
    private final VerifyHandler handler;
    private final VerifyHandler.EventType type;

    public SocketEmitterListener(VerifyHandler handler, VerifyHandler.EventType type) {
        this.handler = handler;
        this.type = type;
    }

    @Override
    public void call(Object... args) {
        handler.onSocketEvent(type, args);
    }
}
