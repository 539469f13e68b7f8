/*
 * Mutable holder for one chat message, filled through setters. The getters return only the sender,
 * the text and the time, under names that differ from the fields; id and type can be written but
 * have no getter.
 */
package data.model;

/**
 * One chat message of an order; the sender is "customer" for the customer's own messages.
 */
public class ChatMessage {
    private int id;
    private String type;
    private String sender;
    private String message;
    /**
     * Boxed, so getTimestamp returns null until setCreatedAt has run; setCreatedAt takes a
     * primitive long and so never stores null.
     */
    private Long createdAt;

    public void setId(int id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getUserType() {
        return sender;
    }

    public String getText() {
        return message;
    }

    public Long getTimestamp() {
        return createdAt;
    }
}
