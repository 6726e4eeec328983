package com.syvinor.shake.internal;

/**
 * What the user wrote on the wrap-up screen, and whether it was saved.
 */
public class ReportState {

    /**
     * The fields are public and mutable, and only email has a setter. The other fields change only
     * by direct assignment.
     */
    public boolean saved;
    public String description;
    public String email;

    public ReportState(boolean saved, String description, String email) {
        this.saved = saved;
        this.description = description;
        this.email = email;
    }

    public boolean isSaved() {
        return saved;
    }

    public String getDescription() {
        return description;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

}
