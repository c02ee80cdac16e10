package com.belvivio.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact from the device's address book (or an SMS conversation) with its phone numbers and emails, matched
 * against the Conclave users through the address book API.
 */
public class DeviceContact {

    private String name;
    private List<String> phones = new ArrayList<>();
    private List<String> emails = new ArrayList<>();

    public DeviceContact(String name) {
        this.name = name;
    }

    public void addPhone(String phone) {
        phones.add(phone);
    }

    public void addEmail(String email) {
        emails.add(email);
    }

    public String getName() {
        return name;
    }

    public List<String> getPhones() {
        return phones;
    }

    public List<String> getEmails() {
        return emails;
    }

    /**
     * @return the first phone number, else the first email, else ""
     */
    public String getIdentifier() {
        if (!phones.isEmpty())
            return phones.get(0);
        if (!emails.isEmpty())
            return emails.get(0);
        return "";
    }
}
