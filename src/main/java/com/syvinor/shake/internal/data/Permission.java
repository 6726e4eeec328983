/*
 * Pairs a permission name with its state, kept as the string "on" or "off", which Gson writes as
 * name and state. The enum State and the boolean helpers both turn their input into that stored
 * string.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Permission implements Serializable {

    public enum State {

        GRANTED("on"),
        NOT_GRANTED("off");

        public String value;

        State(String state) {
            this.value = state;
        }

        public String getValue() {
            return value;
        }

    }

    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("state")
    public String state;

    /**
     * Leaves state null until setGranted or setState is called.
     */
    public Permission(String name) {
        this.name = name;
    }

    public Permission(String name, State state) {
        this.name = name;
        this.state = state.getValue();
    }

    public Permission(String name, boolean granted) {
        this.name = name;
        setGranted(granted);
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    /**
     * Compares the stored string with "on"; "off" or any other text gives false, and a null state
     * throws NullPointerException.
     */
    public boolean isGranted() {
        return getState().equals(State.GRANTED.getValue());
    }

    /**
     * The boolean constructor goes through this method, so both routes store the same "on" or
     * "off" strings as the enum.
     */
    public void setGranted(boolean granted) {
        this.state = granted ? State.GRANTED.getValue() : State.NOT_GRANTED.getValue();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setState(State state) {
        this.state = state.getValue();
    }

}
