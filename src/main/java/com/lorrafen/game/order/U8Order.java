package com.lorrafen.game.order;

/**
 * An order made by the order server for a payment: its id and the extension it attached.
 */
public class U8Order {

    private final String order;
    private final String extension;

    public U8Order(String order, String extension) {
        this.order = order;
        this.extension = extension;
    }

    public String getOrder() {
        return order;
    }

    public String getExtension() {
        return extension;
    }
}
