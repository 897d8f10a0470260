/*
 * Carries one Borne to listeners, readable only through getLaBorne.
 */
package com.example.terredememoire;

public class BorneChangedEvent {
    private Borne laBorne;

    public Borne getLaBorne() {
        return laBorne;
    }

    public BorneChangedEvent(Borne laBorne) {
        this.laBorne = laBorne;
    }
}
