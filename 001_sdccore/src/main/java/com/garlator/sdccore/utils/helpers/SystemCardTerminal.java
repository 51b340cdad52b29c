/*
 * Records a card terminal's name and whether a card is in it, together with a display text for
 * that flag that the constructor and setCardConnected keep in step.
 */
package com.garlator.sdccore.utils.helpers;

public class SystemCardTerminal {

    private String name;
    private boolean cardConnected;
    private String cardConnectedText;

    public SystemCardTerminal(String name, boolean cardConnected) {
        this.name = name;
        this.cardConnected = cardConnected;
        this.cardConnectedText = cardConnected ? "Da" : "Ne";
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public boolean isCardConnected() {
        return cardConnected;
    }
    /**
     * Writes the flag and then its text, so the text matches the new value.
     */
    public void setCardConnected(boolean cardConnected) {
        this.cardConnected = cardConnected;
        this.setCardConnectedText( cardConnected ? "Da" : "Ne");
    }
    public String getCardConnectedText() {
        return cardConnectedText;
    }
    /**
     * A direct call can leave text that disagrees with the flag until setCardConnected next runs.
     */
    public void setCardConnectedText(String cardConnectedText) {
        this.cardConnectedText = cardConnectedText;
    }
}
