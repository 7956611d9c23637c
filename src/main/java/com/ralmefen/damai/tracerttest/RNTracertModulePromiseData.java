package com.ralmefen.damai.tracerttest;

/**
 * Payload of TracertDataEvent and TracertErrorEvent, sent to JavaScript as JSON.
 */
public class RNTracertModulePromiseData {
    public String message;

    public void setMessage(String message) {
        this.message = message;
    }
}
