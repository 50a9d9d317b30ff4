package com.cyleto.ry.event;

/**
 * EventBus payload: an action name, plus an int value or an object (a device, a class to open,
 * a title, a progress report or a connection flag).
 */
public class MessageEvent {
    private String action;
    private Object data;
    private int value;

    public MessageEvent(String action) {
        this.action = action;
    }

    public MessageEvent(String action, int value) {
        this.action = action;
        this.value = value;
    }

    public MessageEvent(String action, Object data) {
        this.action = action;
        this.data = data;
    }

    public String getAction() {
        return action;
    }

    public Object getData() {
        return data;
    }

    public int getValue() {
        return value;
    }

    /**
     * The screen class carried by an INTENT_ACTION event.
     */
    public Class<?> getTargetClass() {
        return (Class<?>) data;
    }
}
